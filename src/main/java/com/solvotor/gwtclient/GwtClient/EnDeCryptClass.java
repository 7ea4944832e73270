/*
 * Turns gateway and cloud-link strings into text by hex and Base64 decoding, an XOR with one fixed
 * byte, and MD5 hashing. AppListActivity chains decode and then crypt for RapShellPath, and uses
 * getDeCrityStr for the login fields.
 */
package com.solvotor.gwtclient.GwtClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The encodings of the gateway's and the cloud link's protocol. */
public class EnDeCryptClass {

	/** MD5 of the UTF-8 bytes, as 32 lowercase hex digits. */
	public String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 makes BigInteger read the digest as non-negative, and %032x pads with
			// zeros, so a digest that starts with a zero byte still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// The gateway's key: each byte of an encoded value is XORed with it.
	private static final int GATEWAY_KEY = 0x5A;

	/** A gateway value (Login_user, Login_password, Login_domain): hex digits of GB2312 bytes XORed with the key. */
	public String getDeCrityStr(String s) throws java.io.UnsupportedEncodingException {
		// Each pair of hex digits makes one byte; with an odd length the last digit is ignored,
		// e.g. 4A4 yields one byte.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16) ^ GATEWAY_KEY);
		}
		return new String(b, "GB2312");
	}

	/**
	 * The host of a cloud start link: the hex digits (either case, so the host stays a plain,
	 * case-insensitive name) of the UTF-8 text "id,guid,appid,x". Empty when the host isn't such hex.
	 */
	public static String getDeCrityStrRap(String s) throws java.io.UnsupportedEncodingException {
		// Checking the length and the hex pattern first keeps parseInt from throwing, so inputs
		// such as 4g or abc return an empty string.
		if (s == null || s.length() % 2 != 0 || !s.matches("[0-9a-fA-F]*")) {
			return "";
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(b, "UTF-8");
	}

	/** Base64 characters (RapShellPath) to their bytes. */
	public static byte[] decode(char[] data) {
		return java.util.Base64.getMimeDecoder().decode(new String(data));
	}

	/** XORs the bytes with the gateway's key (its own inverse) and reads them as UTF-8. */
	public static String crypt(byte[] data) {
		byte[] b = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			b[i] = (byte) (data[i] ^ GATEWAY_KEY);
		}
		return new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}
}
