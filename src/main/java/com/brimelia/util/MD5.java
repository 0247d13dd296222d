/*
 * Stateless; its one static call forwards to LoaderCache.getCacheKey.
 */
package com.brimelia.util;

import com.brimelia.util.image.LoaderCache;

/**
 * Hex MD5 digests of strings.
 */
public class MD5 {

	/**
	 * The 32-char hex MD5 of the string, as LoaderCache keys its images.
	 */
	public static String getHashString(String s) {
		return LoaderCache.getCacheKey(s);
	}
}
