/*
 * Checks Datas, the entry point that feeds a DataLoader from a URL, a file, a string, bytes, a
 * stream, resources or assets and returns the loader's decoded result. It also covers writing a
 * loader's content back to a file, POST and PUT with a content loader and a result loader, and XML
 * reading through DOM, pull and SAX configurations. Other tests cover conversion between two
 * loaders through pipes, DataLoadingHandler passing callbacks to the main looper, and how
 * handleResponse treats 4xx and 5xx statuses. The network calls go to the stub server that
 * App.server() starts.
 */
package com.brimelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.Looper;

import com.brimelia.mcm.App;
import com.brimelia.util.data.DataLoadingHandler;
import com.brimelia.util.data.DataLoadingListener;
import com.brimelia.util.data.Datas;
import com.brimelia.util.data.loader.BitmapLoader;
import com.brimelia.util.data.loader.DataLoader;
import com.brimelia.util.data.loader.FileLoader;
import com.brimelia.util.data.loader.JSONArrayLoader;
import com.brimelia.util.data.loader.JSONObjectLoader;
import com.brimelia.util.data.loader.NameValuePairListLoader;
import com.brimelia.util.data.loader.SerializableLoader;
import com.brimelia.util.data.loader.StringLoader;
import com.brimelia.util.data.loader.XmlLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;

import stubserver.StubServer;

/** Datas and its loaders. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	/**
	 * Each test gets its own temporary directory, deleted afterwards, for the files written here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsFromUrlFileStringBytesAndWritesBack() throws Exception {
		StubServer server = App.server();
		// Served by the stub server; any non-empty products array passes.
		JSONObject current = Datas.loadFromUrl("http://catalog.example/catalogue/get_current", new JSONObjectLoader());
		assertTrue(current.getJSONArray("products").length() > 0);

		File file = tmp.newFile("current.json");
		Datas.writeToFile(file, new JSONObjectLoader(current), false, true);
		assertEquals(current.toString(), Datas.loadFromFile(file, new JSONObjectLoader()).toString());
		try {
			// Writing from a source file that does not exist must throw IOException and leave the
			// target as written before, which the reload below checks.
			Datas.writeToFile(file, new FileLoader(new File(tmp.getRoot(), "gone.json")), true, false);
			fail("appending a missing file must throw");
		} catch (IOException expected) {
		}
		assertEquals(current.toString(), Datas.loadFromFile(file, new JSONObjectLoader()).toString());

		File image = new File(tmp.getRoot(), "img.png");
		server.clearHits();
		// The first call downloads and stores the image; the second finds the file and reads it,
		// so the server sees a.png only once.
		Bitmap bitmap = Datas.loadFromFileOrDownload("http://images.example/a.png", image, new BitmapLoader());
		Datas.loadFromFileOrDownload("http://images.example/a.png", image, new FileLoader(new File(tmp.getRoot(), "copy")));
		assertEquals(96, bitmap.getWidth());
		assertEquals(1, server.hits("a.png").size());

		assertEquals(3, Datas.loadFromString("[1,2,3]", new JSONArrayLoader()).length());
		// The form string is URL-decoded pair by pair: the second pair's "12%2C50" becomes
		// "12,50".
		assertEquals("12,50", Datas.loadFromString("atelier=Lumen+Nord&prix=12%2C50", new NameValuePairListLoader()).get(1).getValue());
		// The bytes are ISO-8859-1, so é is one byte; the loader must be told that encoding for
		// the string and stream paths to give "café".
		byte[] latin = "caf\u00e9".getBytes("ISO-8859-1");
		assertEquals("caf\u00e9", Datas.loadFromByteArray(latin, 0, latin.length, new StringLoader().setEncoding("ISO-8859-1")));
		assertEquals("caf\u00e9", Datas.loadFromInputStream(new ByteArrayInputStream(latin), new StringLoader().setEncoding("ISO-8859-1")));
		assertEquals("Voulez-vous quitter l'application ?", Datas.loadFromResources(RuntimeEnvironment.getApplication().getResources(), R.string.exit, new StringLoader()));
		// Copies the font asset to a file; any length over 1000 bytes shows the copy is not empty.
		assertTrue(Datas.loadFromAssets(RuntimeEnvironment.getApplication().getAssets(), "HelveticaLTStd-Cond.otf",
				new FileLoader(new File(tmp.getRoot(), "font"))).length() > 1000);

		ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
		File ser = tmp.newFile("list.ser");
		// The list is written with the loader's own encoder and must read back equal through
		// Datas.loadFromFile.
		new SerializableLoader<>(list).encodeFile(ser, false);
		assertEquals(list, Datas.loadFromFile(ser, new SerializableLoader<ArrayList<String>>()));
	}

	@Test
	public void postsAndPutsThroughLoaders() throws Exception {
		StubServer server = App.server();
		server.clearHits();
		List<NameValuePair> form = new ArrayList<>();
		form.add(new BasicNameValuePair("url", "http://example.org/a"));
		form.add(new BasicNameValuePair("title", "Un titre"));
		form.add(new BasicNameValuePair("username", "lecteur@example.com"));
		form.add(new BasicNameValuePair("password", "instapass"));
		NameValuePairListLoader content = new NameValuePairListLoader();
		content.setResource(form);
		StringLoader result = new StringLoader();
		// postToUrl returns the result loader's body, "201" from the stub, and the loader also
		// keeps the HTTP status.
		assertEquals("201", Datas.postToUrl("https://www.instapaper.com/api/add", content, result));
		assertEquals(201, result.getStatusCode());
		// The stub records each accepted save as service, user, URL and title.
		assertEquals(Arrays.asList("instapaper lecteur@example.com http://example.org/a Un titre"), server.saved());

		org.json.JSONArray categories = Datas.putInUrl("http://catalog.example/catalogue/get_categories?type=product",
				new StringLoader("put body"), new JSONArrayLoader());
		assertNotNull(categories);
		// The stub keys PUT hits as method, URL and body, so this proves the "put body" string was
		// sent.
		assertEquals(1, server.hits("PUT http://catalog.example/catalogue/get_categories?type=product put body").size());
	}

	@Test
	public void readsXmlByDomSaxAndPull() throws Exception {
		String xml = "<list><item>a</item><item>b</item></list>";
		XmlLoader<Integer> dom = new XmlLoader<>();
		dom.setReadConfig(new XmlLoader.DOMReader<Integer>() {
			// Returns the count of item elements, 2 for this document.
			public Integer readDocument(Document document) { return document.getElementsByTagName("item").getLength(); }
			public void configureDocumentBuilderFactory(DocumentBuilderFactory factory) {}
			public void configureDocumentBuilder(DocumentBuilder builder) {}
		});
		byte[] bytes = xml.getBytes("UTF-8");
		assertEquals(Integer.valueOf(2), Datas.loadFromByteArray(bytes, 0, bytes.length, dom));

		XmlLoader<String> pull = new XmlLoader<>();
		pull.setReadConfig("UTF-8", new XmlLoader.PullParser<String>() {
			public String parse(XmlPullParser parser) throws org.xmlpull.v1.XmlPullParserException {
				StringBuilder text = new StringBuilder();
				try {
					// Concatenates every TEXT event, so "a" and "b" give "ab".
					for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
						if (e == XmlPullParser.TEXT)
							text.append(parser.getText());
				} catch (IOException ex) {
					// parse may throw only XmlPullParserException, so an IOException from next is
					// wrapped in one.
					throw new org.xmlpull.v1.XmlPullParserException(ex.toString());
				}
				return text.toString();
			}
			public void configureXmlPullParserFactory(org.xmlpull.v1.XmlPullParserFactory factory) {}
			public void configureXmlPullParser(XmlPullParser parser) {}
		});
		assertEquals("ab", Datas.loadFromString(xml, pull));

		final StringBuilder names = new StringBuilder();
		XmlLoader<String> sax = new XmlLoader<>();
		sax.setReadConfig("UTF-8", new XmlLoader.SAXHandler<String>() {
			public String getHandledResource() { return names.toString(); }
			public org.xml.sax.ContentHandler getContentHandler() {
				return new org.xml.sax.helpers.DefaultHandler() {
					// The local name is empty when the parser is not namespace aware, so qName is
					// used then; each start tag adds its name and a space.
					public void startElement(String uri, String local, String qName, org.xml.sax.Attributes a) { names.append(local.isEmpty() ? qName : local).append(' '); }
				};
			}
			public void configureSAXParserFactory(javax.xml.parsers.SAXParserFactory factory) {}
			public void configureSAXParser(javax.xml.parsers.SAXParser parser) {}
		});
		assertEquals("list item item ", Datas.read(new StringReader(xml), sax));
	}

	/**
	 * convert runs its sides on other threads through pipes; the timeout stops the test if a side
	 * never finishes.
	 */
	@Test(timeout = 20000)
	public void convertsBetweenLoadersThroughPipes() throws Exception {
		JSONObjectLoader streamed = new JSONObjectLoader();
		Datas.convert(new StringLoader("{\"a\":1}"), streamed, Datas.ConvertMethod.CONVERT_USING_STREAMS);
		JSONArrayLoader read = new JSONArrayLoader();
		Datas.convert(new StringLoader("[1,2]"), read, Datas.ConvertMethod.CONVERT_USING_WRITER_AND_READER);
		// Polls until both loaders have a resource, since convert may return before decoding is
		// done.
		while (streamed.getResource() == null || read.getResource() == null)
			Thread.sleep(20);
		assertEquals(1, streamed.getResource().getInt("a"));
		assertEquals(2, read.getResource().length());
		try {
			// The truncated JSON must fail, and the error must reach the caller of convert rather
			// than being lost on the other thread.
			Datas.convert(new StringLoader("{\"a\":"), new JSONObjectLoader(), Datas.ConvertMethod.CONVERT_USING_STREAMS);
			fail("a failed decode must reach the caller");
		} catch (IOException expected) {
		}
	}

	@Test
	public void handlerRelaysCallbacksToItsLooper() throws Exception {
		final List<String> heard = new ArrayList<>();
		final DataLoadingHandler<String> handler = new DataLoadingHandler<>(new DataLoadingListener<String>() {
			public void onResourceLoaded(DataLoader<String> loader) { heard.add((Looper.myLooper() == Looper.getMainLooper()) + " " + loader.getResource()); }
			public void onResourceLoadingError(DataLoader<String> loader, Exception e) { heard.add("error " + e.getMessage()); }
		});
		// The callbacks are fired on a worker thread; the listener must still hear them on the
		// main looper, which the "true" prefix shows.
		Thread worker = new Thread(() -> {
			handler.onResourceLoaded(new StringLoader("done"));
			handler.onResourceLoadingError(new StringLoader(), new IOException("down"));
		});
		worker.start();
		worker.join();
		// Waits for both relayed calls to arrive on the main looper.
		App.waitFor(() -> heard.size() == 2, 5000);
		assertEquals(Arrays.asList("true done", "error down"), heard);
	}

	@Test
	public void handleResponseKeepsResourceOn4xxAndThrowsOn5xx() throws Exception {
		// Started only for the 404 path below.
		App.server();
		JSONObject before = new JSONObject("{\"kept\":true}");
		JSONObjectLoader loader = new JSONObjectLoader(before);
		// On a 404 the loader keeps its previous resource, returns it and records the status.
		assertEquals(before, Datas.loadFromUrl("http://catalog.example/catalogue/nothing", loader));
		assertEquals(404, loader.getStatusCode());

		// A 503 response is built by hand and fed straight to handleResponse, without a network
		// call.
		BasicHttpResponse down = new BasicHttpResponse(HttpVersion.HTTP_1_1, 503, "Service Unavailable");
		down.setEntity(new StringEntity("{\"x\":1}"));
		try {
			loader.handleResponse(down);
			fail("5xx must throw");
		} catch (IOException e) {
			// The IOException's message must name the status.
			assertTrue(e.getMessage().contains("503"));
		}
		// The failed response must not replace the resource that was already loaded.
		assertEquals(before, loader.getResource());

		try {
			Datas.loadFromString("{\"a\":", new JSONObjectLoader());
			fail("malformed JSON must throw");
		} catch (IOException expected) {
		}
	}
}
