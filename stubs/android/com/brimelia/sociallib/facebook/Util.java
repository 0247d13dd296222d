/*
 * Stand-in for the Facebook SDK's Util.parseJson (a sign-in service, not rebuilt here): reads an
 * answer of the Facebook stand-in. Error objects are handed back for the callers to read.
 */
package com.brimelia.sociallib.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * A bare "true" (a like, a logout) becomes {"value":true}; a bare "false" is a failed request.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false"))
			throw new FacebookError("request failed");
		if (response.equals("true"))
			return new JSONObject().put("value", true);
		// Error answers pass through here, where the SDK's parseJson throws FacebookError.
		return new JSONObject(response);
	}
}
