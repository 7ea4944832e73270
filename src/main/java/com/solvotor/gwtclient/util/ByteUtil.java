/*
 * Static helpers for the cloud-disk protocol: packing and unpacking little-endian numbers,
 * encoding text bodies, parsing listing lines into maps, and testing permission bits. A listing
 * goes through strConvert, then replenishStr on a row's auth value, then the if* tests on the
 * resulting 32-character bit string. Each test finds its character from the position of the flag's
 * single set bit.
 */
package com.solvotor.gwtclient.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Byte and text helpers of the cloud disk protocol (see DeskSocket).
 * Numbers travel little-endian: a frame is magic (4), length (4), type (2), then the body in
 * UTF-16LE. A listing is text, one row a line, each row attributes such as
 * name="a.txt",size=12,time=2024-01-02 10:20:30,auth=2147483663; auth is the unsigned decimal of
 * DeskSocket's spfs_auth_* rights and spfs_attr_isfolder / spfs_attr_ispriv bits.
 * **/
public class ByteUtil {

	/** int as 4 bytes, low byte first **/
	public static byte[] getBytes(int data) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Only the low 8 bits of each shifted value are kept, so the sign bit does no harm;
			// e.g. 0x01020304 gives 04 03 02 01.
			b[i] = (byte) (data >> (8 * i));
		}
		return b;
	}

	/** operation type as 2 bytes, low byte first **/
	public static byte[] getBytesType(int data) {
		// Only the low 16 bits are kept, and higher bits of data are dropped.
		byte[] b = new byte[2];
		b[0] = (byte) data;
		b[1] = (byte) (data >> 8);
		return b;
	}

	/** the first (up to) 4 bytes, low byte first **/
	public static int getInt(byte[] b) {
		int v = 0;
		for (int i = 0; i < 4 && i < b.length; i++) {
			// & 0xff stops negative bytes from sign-extending; with fewer than 4 bytes the high
			// bytes stay 0, e.g. the single byte 0x10 gives 16.
			v |= (b[i] & 0xff) << (8 * i);
		}
		return v;
	}

	/** the first (up to) 8 bytes, low byte first **/
	public static long getLong(byte[] b) {
		long v = 0;
		for (int i = 0; i < 8 && i < b.length; i++) {
			// The cast to long must come before the shift, because an int shift by 32 or more
			// wraps around.
			v |= (long) (b[i] & 0xff) << (8 * i);
		}
		return v;
	}

	/** text as the body of a frame: UTF-16LE **/
	public static byte[] srcLittleEndian(String s) {
		return s.getBytes(Charset.forName("UTF-16LE"));
	}

	/** null, blank or the text "null" **/
	public static boolean emptyStr(String s) {
		return s == null || s.trim().length() == 0 || s.equals("null");
	}

	/**
	 * Turns a listing into rows. Each row has name, auth, size and time ("" when the line lacks
	 * them) and path: the name below parent, joined with a backslash. Lines without a name are
	 * skipped.
	 */
	public static ArrayList<Map<String, String>> strConvert(String text, String parent) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		if (emptyStr(text)) {
			return list;
		}
		// Accepts both \r\n and \n line ends.
		for (String line : text.split("\r?\n")) {
			Map<String, String> row = new HashMap<String, String>();
			// Defaults for the three optional attributes, so callers get "" rather than null when
			// a line omits one of them.
			row.put(DeskSocket.spfs_attr_auth, "");
			row.put(DeskSocket.spfs_attr_filesize, "");
			row.put(DeskSocket.spfs_attr_filetime, "");
			int i = 0;
			while (i < line.length()) {
				int eq = line.indexOf('=', i);
				if (eq < 0) {
					break;
				}
				String key = line.substring(i, eq).trim();
				String value;
				// A quoted value runs to the next quote and may hold commas; e.g.
				// name="a,b.txt",size=3 gives a,b.txt and 3. A missing closing quote takes the
				// rest of the line.
				if (eq + 1 < line.length() && line.charAt(eq + 1) == '"') {
					int end = line.indexOf('"', eq + 2);
					if (end < 0) {
						end = line.length();
					}
					value = line.substring(eq + 2, end);
					i = line.indexOf(',', end);
				} else {
					// An unquoted value ends at the next comma, or at the line end, and is
					// trimmed.
					i = line.indexOf(',', eq);
					value = line.substring(eq + 1, i < 0 ? line.length() : i).trim();
				}
				// A repeated key keeps its last value.
				row.put(key, value);
				if (i < 0) {
					break;
				}
				i++;
			}
			String name = row.get(DeskSocket.spfs_attr_filename);
			if (emptyStr(name)) {
				continue;
			}
			// e.g. parent docs and name a.txt give docs\a.txt, and an empty parent gives only
			// a.txt.
			row.put("path", emptyStr(parent) ? name : parent + "\\" + name);
			list.add(row);
		}
		return list;
	}

	/** auth (unsigned or signed decimal) as 32 binary digits, highest bit first; 0 when unreadable **/
	public static String replenishStr(String auth) {
		long v = 0;
		try {
			// Masking keeps the low 32 bits, so -1 and 4294967295 both give 32 ones; null or
			// non-numeric text is caught and gives 32 zeros.
			v = Long.parseLong(auth.trim()) & 0xffffffffL;
		} catch (RuntimeException e) {
			v = 0;
		}
		StringBuilder s = new StringBuilder(Long.toBinaryString(v));
		while (s.length() < 32) {
			s.insert(0, '0');
		}
		return s.toString();
	}

	private static boolean bit(String bits, int flag) {
		// numberOfLeadingZeros is the index of the flag's top bit in a highest-first string; e.g.
		// flag 1 maps to index 31 and 0x80000000 to index 0.
		int index = Integer.numberOfLeadingZeros(flag);
		// Anything that is not a 32-character string, null included, answers false.
		return bits != null && bits.length() == 32 && bits.charAt(index) == '1';
	}

	public static boolean ifDir(String bits) {
		return bit(bits, DeskSocket.spfs_attr_isfolder);
	}

	/** a folder that is private **/
	public static boolean ifPrivateDir(String bits) {
		return ifDir(bits) && bit(bits, DeskSocket.spfs_attr_ispriv);
	}

	public static boolean ifRenameAuth(String bits) {
		return bit(bits, DeskSocket.spfs_auth_rename);
	}

	public static boolean ifDeleteAuth(String bits) {
		return bit(bits, DeskSocket.spfs_auth_delete);
	}

	public static boolean ifDOwnloadAuth(String bits) {
		return bit(bits, DeskSocket.spfs_auth_download);
	}

	public static boolean ifSendAuth(String bits) {
		return bit(bits, DeskSocket.spfs_auth_mail);
	}
}
