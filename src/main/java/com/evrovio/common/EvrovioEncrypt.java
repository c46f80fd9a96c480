/*
 * Callers make a new instance for each payload and pass the returned string on as a query or form
 * value.
 */
package com.evrovio.common;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request payloads for the web proxy. AES/CBC/PKCS5Padding under the key shared with the
 * proxy; a random 16-byte IV goes before the cipher text and the whole is URL-safe Base64 without
 * padding or line breaks, so the proxy reverses it with the same key.
 */
public class EvrovioEncrypt {

	/** The 128-bit key shared with the web proxy. */
	public static final String SHARED_KEY = "GalloGatewayKey1";

	private final SecureRandom random = new SecureRandom();

	public String encrypt(String plainText) throws Exception {
		byte[] iv = new byte[16];
		// A fresh IV on every call makes two equal plain texts encrypt to different outputs.
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SHARED_KEY.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
		// PKCS5 pads up to the next whole 16-byte block, so 5 bytes of text give 16 bytes of
		// cipher text and 16 bytes give 32.
		byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
		byte[] message = new byte[iv.length + cipherText.length];
		System.arraycopy(iv, 0, message, 0, iv.length);
		System.arraycopy(cipherText, 0, message, iv.length, cipherText.length);
		// With 5 bytes of text the message is 16 + 16 = 32 bytes, which encodes to 43 characters
		// because padding is dropped.
		return Base64.encodeToString(message, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
