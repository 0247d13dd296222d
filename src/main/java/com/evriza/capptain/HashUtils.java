/*
 * Static helper with no instances; hash is its only operation.
 */
package com.evriza.capptain;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests sent to the Capptain servers.
 */
public final class HashUtils {

	private HashUtils() {
	}

	/**
	 * The lower-case hex SHA-1 of the string's UTF-8 bytes.
	 */
	public static String hash(String value) {
		byte[] digest;
		try {
			// Every Java platform must provide SHA-1, so the checked exception is only wrapped.
			digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder();
		// %02x on a byte gives two digits even for negatives, so -1 becomes ff and the result is
		// always 40 characters.
		for (byte b : digest)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
