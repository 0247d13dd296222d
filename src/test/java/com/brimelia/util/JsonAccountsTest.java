/*
 * Covers the JsonData stream classes, JsonUtils and the Instapaper and Read It Later accounts.
 * Item reads itself from a JsonReader and writes itself to a JsonWriter; the list and map loaders
 * use it to build Items from JSON text and to turn a list back into text. JsonUtils moves a whole
 * JSONObject between the stream classes and org.json. Each account test logs in and saves against
 * the stub server, first with good then with wrong credentials. It waits for each answer before
 * making the next call, so the answers list keeps the call order. It then writes the account to
 * JSON and reads it back.
 */
package com.brimelia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.brimelia.mcm.App;
import com.brimelia.util.data.Datas;
import com.brimelia.util.json.JsonData;
import com.brimelia.util.json.JsonDataListLoader;
import com.brimelia.util.json.JsonDataMapLoader;
import com.brimelia.util.json.JsonReader;
import com.brimelia.util.json.JsonToken;
import com.brimelia.util.json.JsonUtils;
import com.brimelia.util.json.JsonWriter;
import com.brimelia.util.provider.instapaper.InstaPaperUser;
import com.brimelia.util.provider.instapaper.LoginResponse;
import com.brimelia.util.provider.instapaper.SaveResponse;
import com.brimelia.util.provider.readitlater.ReadItLaterResponse;
import com.brimelia.util.provider.readitlater.ReadItLaterUser;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** JSON streams, Instapaper, Read It Later. */
@RunWith(RobolectricTestRunner.class)
public class JsonAccountsTest {

	/**
	 * Only name and done are read; any other key is skipped.
	 */
	public static class Item extends JsonData {
		String name;
		boolean done;

		public void readFromJson(JsonReader in) throws IOException {
			in.beginObject();
			while (in.hasNext()) {
				String key = in.nextName();
				if (key.equals("name"))
					name = in.nextString();
				else if (key.equals("done"))
					done = in.nextBoolean();
				else
					in.skipValue();
			}
			in.endObject();
		}

		public void writeToJson(JsonWriter out) throws IOException {
			// done is written as the string "yes" or "no", not as a JSON boolean, as the toString
			// assertion below expects.
			out.beginObject().name("name").value(name).name("done").value(done ? "yes" : "no").endObject();
		}
	}

	@Test
	public void jsonDataLoadersAndJsonUtilsRoundTrip() throws Exception {
		List<Item> items = Datas.loadFromString("[{\"name\":\"a\",\"done\":true,\"x\":[1,{}]},{\"name\":\"b\",\"done\":false}]",
				new JsonDataListLoader<Item>(null, Item::new));
		assertEquals(2, items.size());
		assertEquals("a", items.get(0).name);
		assertTrue(items.get(0).done);
		Map<String, Item> map = Datas.loadFromString("{\"k\":{\"name\":\"c\"}}", new JsonDataMapLoader<Item>(null, Item::new));
		assertEquals("c", map.get("k").name);
		// toString on a loader that holds items serializes them with each Item's writeToJson.
		assertEquals("[{\"name\":\"a\",\"done\":\"yes\"},{\"name\":\"b\",\"done\":\"no\"}]",
				new JsonDataListLoader<Item>(items).toString());

		// Nested arrays, booleans and null inside the stream are rebuilt as org.json values.
		JSONObject read = JsonUtils.extractJSONObject(new JsonReader(new StringReader("{\"s\":\"t\",\"n\":[1,[true],{\"z\":null}]}")));
		assertEquals("t", read.getString("s"));
		// getString turns the number 1 into "1".
		assertEquals("1", read.getJSONArray("n").getString(0));
		StringWriter written = new StringWriter();
		JsonWriter writer = new JsonWriter(written);
		JsonUtils.insertJSONObject(writer, read);
		// Closing the writer completes the output before it is parsed again.
		writer.close();
		assertTrue(new JSONObject(written.toString()).getJSONArray("n").getJSONArray(1).getBoolean(0));

		try {
			// The missing colon must end the read with an IOException.
			JsonUtils.extractJSONObject(new JsonReader(new StringReader("{\"s\" \"t\"}")));
			fail("malformed JSON must throw");
		} catch (IOException expected) {
		}
		JsonReader reader = new JsonReader(new StringReader("[\"x\"]"));
		reader.beginArray();
		// After beginArray the reader sits on the first element and peek reports its type.
		assertEquals(JsonToken.STRING, reader.peek());
	}

	@Test
	public void instapaperLoginSaveAndBadCredentials() throws Exception {
		StubServer server = App.server();
		server.clearHits();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InstaPaperUser user = new InstaPaperUser("lecteur@example.com", "instapass");
		final List<Object> answers = new ArrayList<>();
		// Each answer comes back through the callback; answers::add keeps them in order.
		user.login(activity, "...", answers::add);
		// Each wait keeps the next call from starting before this answer arrives.
		App.waitFor(() -> answers.size() == 1, 10000);
		user.save(activity, "...", "Un titre", "http://example.org/p", answers::add);
		App.waitFor(() -> answers.size() == 2, 10000);
		new InstaPaperUser("lecteur@example.com", "wrong").login(activity, "...", answers::add);
		App.waitFor(() -> answers.size() == 3, 10000);
		new InstaPaperUser("lecteur@example.com", "wrong").save(activity, "...", "t", "http://example.org/q", answers::add);
		App.waitFor(() -> answers.size() == 4, 10000);
		assertEquals(Arrays.asList(LoginResponse.OK, SaveResponse.SUCCESS, LoginResponse.WRONG_CREDENTIALS,
				SaveResponse.WRONG_CREDENTIALS), answers);
		// Only the save with good credentials reaches the stub's saved list.
		assertEquals(Arrays.asList("instapaper lecteur@example.com http://example.org/p Un titre"), server.saved());

		// The user is written to JSON and read back into a new object, which must keep its
		// username and password.
		String json = JsonUtils.writeJsonToString(user::writeToJson);
		final InstaPaperUser[] back = new InstaPaperUser[1];
		JsonUtils.readJsonFromString(json, in -> back[0] = InstaPaperUser.readFromJson(in));
		assertEquals("lecteur@example.com instapass", back[0].getUsername() + " " + back[0].getPassword());
	}

	@Test
	public void readItLaterLoginSaveAndBadCredentials() throws Exception {
		StubServer server = App.server();
		server.clearHits();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The first argument is the API key; the username and password follow.
		ReadItLaterUser user = new ReadItLaterUser("ril-stub-key", "lecteur", "rilpass");
		final List<Object> answers = new ArrayList<>();
		user.login(activity, "...", answers::add);
		App.waitFor(() -> answers.size() == 1, 10000);
		user.save(activity, "...", "Titre", "http://example.org/r", answers::add);
		App.waitFor(() -> answers.size() == 2, 10000);
		new ReadItLaterUser("ril-stub-key", "lecteur", "wrong").login(activity, "...", answers::add);
		App.waitFor(() -> answers.size() == 3, 10000);
		new ReadItLaterUser("ril-stub-key", "lecteur", "wrong").save(activity, "...", "t", "http://example.org/s", answers::add);
		App.waitFor(() -> answers.size() == 4, 10000);
		// Both the login and the save report OK; only the wrong password gives WRONG_CREDENTIALS.
		assertEquals(Arrays.asList(ReadItLaterResponse.OK, ReadItLaterResponse.OK, ReadItLaterResponse.WRONG_CREDENTIALS,
				ReadItLaterResponse.WRONG_CREDENTIALS), answers);
		// The stub records the service, the user, the URL and the title for each accepted save.
		assertEquals(Arrays.asList("readitlater lecteur http://example.org/r Titre"), server.saved());

		String json = JsonUtils.writeJsonToString(user::writeToJson);
		final ReadItLaterUser[] back = new ReadItLaterUser[1];
		JsonUtils.readJsonFromString(json, in -> back[0] = ReadItLaterUser.readFromJson(in));
		assertEquals("lecteur rilpass", back[0].getUsername() + " " + back[0].getPassword());
	}
}
