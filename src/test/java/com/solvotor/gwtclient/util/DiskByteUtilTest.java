/*
 * Checks ByteUtil's parsing and framing against DeskSocket's constants. Auth values are padded to
 * a 32-character bit string before any bit test. Listings become one map per row, with a path
 * under a given prefix. Frames are little-endian and read back by DeskSocket's packSize, getHeader
 * and spliBytes.
 */
package com.solvotor.gwtclient.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** The cloud-disk protocol's rules: auth bits, listings and frames as DeskSocket reads them. */
public class DiskByteUtilTest {

	private static final String NONE = "00000000000000000000000000000000";

	@Test
	public void authBitsAreReadFromThePaddedAuth() {
		int folder = DeskSocket.spfs_attr_isfolder | DeskSocket.spfs_attr_ispriv | DeskSocket.spfs_auth_delete
				| DeskSocket.spfs_auth_download;
		// the service may print the 32 bits unsigned or signed
		for (String auth : new String[] { Integer.toUnsignedString(folder), String.valueOf(folder) }) {
			String bits = ByteUtil.replenishStr(auth);
			assertEquals(32, bits.length());
			assertTrue(ByteUtil.ifDir(bits) && ByteUtil.ifPrivateDir(bits));
			assertTrue(ByteUtil.ifDeleteAuth(bits) && ByteUtil.ifDOwnloadAuth(bits));
			assertFalse(ByteUtil.ifRenameAuth(bits) || ByteUtil.ifSendAuth(bits));
		}
		// a private file is no private folder
		String file = ByteUtil.replenishStr(String.valueOf(DeskSocket.spfs_attr_ispriv | DeskSocket.spfs_auth_rename
				| DeskSocket.spfs_auth_mail));
		assertFalse(ByteUtil.ifDir(file) || ByteUtil.ifPrivateDir(file) || ByteUtil.ifDeleteAuth(file));
		assertTrue(ByteUtil.ifRenameAuth(file) && ByteUtil.ifSendAuth(file));
		// the new-folder marks "0" and "1" and unreadable values carry no folder bit
		for (String auth : new String[] { null, "", "x7", "0" }) {
			assertEquals(NONE, ByteUtil.replenishStr(auth));
		}
		assertFalse(ByteUtil.ifDir(ByteUtil.replenishStr("1")));
		// bits are only read from the padded form
		assertFalse(ByteUtil.ifDeleteAuth("1"));
	}

	@Test
	public void strConvertTurnsAListingIntoRows() {
		// Blank lines are skipped and a line without a name (size=3,auth=1) gives no row. A quoted
		// name keeps its commas and equals signs.
		String listing = "name=\"a,b=c.txt\",size=12,time=2024-01-02 10:20:30,auth=15\r\n\r\nsize=3,auth=1\n"
				+ "name=Docs,auth=2147483648";
		List<Map<String, String>> rows = ByteUtil.strConvert(listing, "Mine");
		assertEquals(2, rows.size());
		Map<String, String> file = rows.get(0);
		assertEquals("a,b=c.txt", file.get("name"));
		assertEquals("12", file.get("size"));
		assertEquals("2024-01-02 10:20:30", file.get("time"));
		// The path is the prefix, a backslash and the name; with an empty prefix it is the name
		// alone, as the last check shows.
		assertEquals("Mine\\a,b=c.txt", file.get("path"));
		assertTrue(ByteUtil.ifDeleteAuth(ByteUtil.replenishStr(file.get("auth"))));
		Map<String, String> dir = rows.get(1);
		assertEquals("", dir.get("size"));
		assertEquals("Mine\\Docs", dir.get("path"));
		assertTrue(ByteUtil.ifDir(ByteUtil.replenishStr(dir.get("auth"))));
		// an empty reply (and the text "null" of a missing one) has no rows
		assertTrue(ByteUtil.strConvert("", "").isEmpty() && ByteUtil.strConvert("null", "").isEmpty());
		assertEquals("x", ByteUtil.strConvert("name=x", "").get(0).get("path"));
	}

	@Test
	public void framesAreLittleEndianAndDeskSocketReadsThemBack() throws Exception {
		assertArrayEquals("spfs".getBytes("US-ASCII"), ByteUtil.getBytes(DeskSocket.spfs_protocol_magic));
		// Little-endian 6 then 0x80 is 0x8006, the low byte first.
		assertArrayEquals(new byte[] { 6, (byte) 0x80 }, ByteUtil.getBytesType(DeskSocket.spfs_oprsp_mailto));
		assertEquals(-2, ByteUtil.getInt(ByteUtil.getBytes(-2)));
		// Read least significant byte first: 5 + (1 << 40).
		assertEquals((1L << 40) + 5, ByteUtil.getLong(new byte[] { 5, 0, 0, 0, 0, 1, 0, 0 }));
		// a refused download's size
		assertEquals(-1L, ByteUtil.getLong(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 }));

		DeskSocket ds = new DeskSocket("127.0.0.1", 1, null);
		String text = "name=\"\u62a5\u544a \u00fc.txt\",auth=8";
		// A frame of magic, length field 1234, list reply type and UTF-16 body. packSize returns
		// the length field as written, not the frame's real size.
		byte[] reply = ds.conactByte(ByteUtil.getBytes(DeskSocket.spfs_protocol_magic), ByteUtil.getBytes(1234),
				ByteUtil.getBytesType(DeskSocket.spfs_oprsp_list), ByteUtil.srcLittleEndian(text));
		assertEquals(1234, ds.packSize(reply));
		// getHeader strips the header, and the bytes spliBytes gives decode as UTF-16 back to the
		// same text, non-ASCII characters included.
		assertEquals(text, new String(ds.spliBytes(ds.getHeader(reply)), "UTF-16"));
		// an 11-byte result reply
		byte[] result = new byte[11];
		result[10] = 1;
		// In an 11-byte result reply, getHeader leaves the result byte from offset 10, read here
		// as 1.
		assertEquals(1, ByteUtil.getInt(ds.getHeader(result)));
		assertTrue(ByteUtil.emptyStr(null) && ByteUtil.emptyStr(" ") && !ByteUtil.emptyStr("a"));
	}
}
