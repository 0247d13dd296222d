/*
 * Holds a JSONObject parsed from text; every decodeString call replaces the held object with a
 * freshly parsed one.
 */
package com.brimelia.util.data.loader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectLoader extends BaseJSONLoader<JSONObject> {

	public JSONObjectLoader() {
	}

	public JSONObjectLoader(JSONObject json) {
		super(json);
	}

	@Override
	public JSONObjectLoader setEncoding(String encoding) {
		super.setEncoding(encoding);
		return this;
	}

	@Override
	public void decodeString(String content) throws IOException {
		try {
			mResource = new JSONObject(content);
		} catch (JSONException e) {
			// JSON syntax errors surface as IOException carrying only the parser's message.
			throw new IOException(e.getMessage());
		}
	}

}
