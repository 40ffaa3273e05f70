/*
 * Hashes text with MD5 and returns it as hex.
 */
package com.zalvalor.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	//MD5 of the UTF-8 bytes as 32 lower-case hex digits
	public static String GetMD5Code(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (byte b : hash) {
				// The mask makes the byte 0 to 255, so -1 becomes 255 and is written ff; two
				// digits per byte give 32.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
