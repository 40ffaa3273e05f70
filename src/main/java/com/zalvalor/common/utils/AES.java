package com.zalvalor.common.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with the app's fixed key. The platform server decrypts with the same KEY and
 * TRANSFORMATION.
 */
public class AES {
	public static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	//placeholder 16-byte key
	public static final byte[] KEY = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	//the bytes encrypted with KEY, as lower-case hex text
	public String encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] encrypted = cipher.doFinal(data);
			StringBuilder builder = new StringBuilder();
			for (byte b : encrypted) {
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
