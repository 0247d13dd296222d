/*
 * Converts between URL-encoded form text such as "a=1&b=2" and a list of name/value pairs. Parsing
 * and formatting use the loader's encoding, or ISO-8859-1 when none is set. The list can also
 * become a form-encoded HTTP entity.
 */
package com.brimelia.util.data.loader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;

public class NameValuePairListLoader extends StringEncodedDataLoader<List<NameValuePair>> {

	@Override
	public String mimeType() {
		return URLEncodedUtils.CONTENT_TYPE;
	}

	@Override
	public void decodeString(String content) throws IOException {
		// A new list is created on every call, so decoding replaces the earlier pairs instead of
		// appending to them.
		mResource = new ArrayList<NameValuePair>();
		URLEncodedUtils.parse(mResource, new Scanner(content),
				getEncoding() != null ? getEncoding() : "ISO-8859-1");
	}

	@Override
	public String toString() {
		return URLEncodedUtils.format(mResource,
				getEncoding() != null ? getEncoding() : "ISO-8859-1");
	}

	@Override
	public UrlEncodedFormEntity buildHttpEntity() throws IOException {
		String enc = getEncoding();
		// With no encoding set, UrlEncodedFormEntity picks its own default charset.
		return enc == null ? new UrlEncodedFormEntity(mResource) : new UrlEncodedFormEntity(mResource, enc);
	}

}
