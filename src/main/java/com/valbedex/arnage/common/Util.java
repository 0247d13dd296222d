/*
 * Static helpers for building URL query strings, converting a Bundle to JSON, deleting file trees,
 * copying and reading streams, and reading configuration attributes from XML. addParameters relies
 * on encodeURIComponent to escape each key and value, and both getConfig variants read only
 * attributes in NAMESPACE.
 */
package com.valbedex.arnage.common;

import android.os.Bundle;
import android.util.AttributeSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class Util {
	
	public static final int BUF_SIZE = 65536;
	public final static String NAMESPACE = "http://schemas.android.com/apk/lib/com.valbedex.arnage";

	/**
	 * URLEncoder does form encoding, so the replacements turn + back into %20 and restore ! ' ( )
	 * ~, e.g. "a b(1)" gives "a+b%281%29" and then "a%20b(1)". A literal + in the input is already
	 * %2B and is unaffected.
	 */
	public static String encodeURIComponent(String s){
		
        String result = null;
        
        try {
                result = URLEncoder.encode(s, "UTF-8")
                                .replaceAll("\\+", "%20")
                                .replaceAll("\\%21", "!")
                                .replaceAll("\\%27", "'")
                                .replaceAll("\\%28", "(")
                                .replaceAll("\\%29", ")")
                                .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
                result = s;
        }

        return result;
	}
	/**
	 * Appends each non-null entry as key=value, starting with ? when the url has none and & after
	 * that, e.g. "path" with zone=5 and debug=1 gives "path?zone=5&debug=1" in key-set order.
	 * Entries with null values are skipped.
	 */
	static public String addParameters(String url, Bundle parameters) {
		
		if (parameters != null) {
			Set<String> keys = parameters.keySet();
			for (String key:keys) {
				Object value = parameters.get(key);
				if (value != null) {
					if (url.indexOf("?") == -1) {
						url += "?";
					}
					else {
						url += "&";
					}
					url += encodeURIComponent(key) + "=" + encodeURIComponent(value.toString());
				}
			}
		}
		return url;
	}
	public static JSONObject toJSON(Bundle bundle)throws JSONException {
		JSONObject json = new JSONObject();
		Set<String> keys = bundle.keySet();
		for (String key:keys) {
			json.put(key, bundle.get(key));
		}
		
		return json;
	}
	/**
	 * Children are deleted depth-first because File.delete removes only empty directories.
	 */
	static public void deleteTree(File file) {
		
		if (file.isDirectory()) {
			for(File child : file.listFiles()) {
				deleteTree(child);
			}
		}
		file.delete();
	}
	/**
	 * Both streams are closed in the finally block even when reading or writing fails, the output
	 * first.
	 */
	static public void copyStream(InputStream is , OutputStream os)throws IOException {
		
		try {
			
			byte[] buffer = new byte[BUF_SIZE];
			int size = 0;
			while ((size = is.read(buffer)) > 0) {
				os.write(buffer, 0, size);
			}
			
		} finally {
			
			os.close();
			is.close();
		}
	}
	/**
	 * Concatenates the UTF-8 text of all given streams in order and closes each after reading;
	 * read returns -1 at end of stream, which ends the inner loop.
	 */
	static public String getStreamAsString(InputStream... is)throws Exception {
		
		Reader reader = null;
		int n = 0;
		char[] cbuf = new char[BUF_SIZE];
		StringBuilder sb = new StringBuilder();
		
		for(InputStream _is:is) {
			reader = new InputStreamReader(_is, "UTF-8");
			try {
				do {
					
					n = reader.read(cbuf);
					if (n > 0) {
						sb.append(cbuf, 0, n);
					}
				}while(n >= 0);
				
			}finally {
				
				reader.close();
			}
		}
		return sb.toString();
	}
	/**
	 * Copies each attribute of the parser's current tag that lies in NAMESPACE into a Bundle as a
	 * string, keyed by its local name. Attributes in other namespaces are ignored.
	 */
	static public Bundle getConfig(XmlPullParser parser) {
		Bundle config = new Bundle();
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; ++i) {
			String namespace = parser.getAttributeNamespace(i);
			if ((namespace != null) && (namespace.equals(NAMESPACE))) {
				String value = parser.getAttributeValue(i);
				config.putString(parser.getAttributeName(i), value);
			}
		}
		return config;
	}
	/**
	 * Reads only the zone and debug attributes. A missing one is stored as a null string, and a
	 * null AttributeSet gives an empty Bundle.
	 */
	static public Bundle getConfig(AttributeSet attrs) {
		Bundle config = new Bundle();
		if (attrs != null) {
			String keys[] = {"zone", "debug"};
			for (String key:keys) {
				String value = attrs.getAttributeValue(NAMESPACE, key);
				config.putString(key, value);
			}
		}
		return config;
	}
}
