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
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getDeCrityStr(String s) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getDeCrityStrRap(String s) {
		throw new UnsupportedOperationException("TODO");
	}

	public static byte[] decode(char[] data) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String crypt(byte[] data) {
		throw new UnsupportedOperationException("TODO");
	}
}
