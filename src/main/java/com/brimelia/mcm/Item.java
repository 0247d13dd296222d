/*
 * Holds the id and name that every catalogue item shares; the JSON constructor fills them through
 * parseJsonItem.
 */
package com.brimelia.mcm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every catalogue item: its id and name. Subclasses serialize both themselves.
 */
public class Item {

	protected long mId;
	protected String mName = "";

	public Item() {
	}

	public Item(JSONObject jsonMessage) {
		parseJsonItem(jsonMessage);
	}

	/**
	 * Reads "id" and "name" when present.
	 */
	public void parseJsonItem(JSONObject jsonMessage) {
		// Missing keys keep 0 and "". An "id" of the wrong type throws before "name" is read, and
		// the exception is only printed.
		try {
			if (jsonMessage.has("id"))
				mId = jsonMessage.getLong("id");
			if (jsonMessage.has("name"))
				mName = jsonMessage.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
