/*
 * Hashes a string with MD5 over its UTF-8 bytes and writes the 16-byte digest as 32 lowercase hex
 * digits.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lowercase hex MD5 of a string's UTF-8 bytes.
 */
public class MD5HashUtil {

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking turns the signed byte into 0..255, so a byte of -1 prints as ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
