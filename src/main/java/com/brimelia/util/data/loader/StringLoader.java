/*
 * Holds a plain string unchanged: decodeString stores the text as given, toString returns it, and
 * inflate loads a string resource by ID. Byte conversion uses the parent's encoding.
 */
package com.brimelia.util.data.loader;

import android.content.res.Resources;

import java.io.IOException;

public class StringLoader extends StringEncodedDataLoader<String> {

	public StringLoader() {}
	
	public StringLoader(String string) {
		super(string);
	}

	@Override
	public StringLoader setEncoding(String encoding) {
		super.setEncoding(encoding);
		return this;
	}
	
	@Override
	public String mimeType() {
		return "text/plain";
	}

	@Override
	public void decodeString(String string) throws IOException {
		mResource = string;
	}
	
	@Override
	public void inflate(Resources resources, int itemId) throws IOException {
		mResource = resources.getString(itemId);
	}

	@Override
	public String toString() {
		return mResource;
	}

}
