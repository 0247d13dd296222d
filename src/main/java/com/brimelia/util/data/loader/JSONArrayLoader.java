/*
 * Holds a JSONArray parsed from text; each decodeString call replaces the held array with a newly
 * parsed one.
 */
package com.brimelia.util.data.loader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayLoader extends BaseJSONLoader<JSONArray> {

	public JSONArrayLoader() {
	}

	public JSONArrayLoader(JSONArray json) {
		super(json);
	}

	@Override
	public JSONArrayLoader setEncoding(String encoding) {
		super.setEncoding(encoding);
		return this;
	}

	@Override
	public void decodeString(String content) throws IOException {
		try {
			mResource = new JSONArray(content);
		} catch (JSONException e) {
			// JSON syntax errors surface as IOException carrying only the parser's message.
			throw new IOException(e.getMessage());
		}
	}

}
