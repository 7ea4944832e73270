/*
 * Talks to a file server over one TCP connection, sending each request as a packet of the magic
 * number, a total-length field, a type code and a comma-separated key=value attribute text, then
 * reading a short binary reply. The socket and both pairs of stream wrappers are static, so every
 * instance shares one connection; setConnection opens it and each request method closes it through
 * disconnect before returning. A request therefore needs its own setConnection call first. Replies
 * are turned into strings: a decimal status, a decoded UTF-16 listing, or a "done:finished" pair
 * for downloads.
 */
package com.solvotor.gwtclient.util;

import com.solvotor.gwtclient.GwtClient.FileServerMainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

/**
 * Cloud Disk Socket Client
 * 连接服务器api
 * **/
public class DeskSocket {
	byte[] packet;
	/**
	 * Static, so each constructor call overwrites them for all instances, and setConnection uses
	 * whichever values were set last.
	 */
	public static String host;
	public static int port;
	/**
	 * Shared by every instance; setConnection fills these and disconnect resets them to null.
	 */
	public static Socket socket;
	public static DataInputStream in;
	public static DataOutputStream out;
	public static BufferedInputStream datain;
	public static BufferedOutputStream dataout;
	/**
	 * Read by downloadFile before each read; clearing it through setDownFlag stops the transfer at
	 * its next pass. Nothing in this class sets it back to true, so later downloads stay stopped
	 * until a caller does.
	 */
	public boolean downFlag = true;
	/**
	 * Its listAdapter receives the total size and the per-pass progress text during downloadFile.
	 */
	public FileServerMainActivity fileServerMainActivity;
	
	


	public boolean isDownFlag() {
		return downFlag;
	}

	public void setDownFlag(boolean downFlag) {
		this.downFlag = downFlag;
	}

	// -------------------value----------------
	public static final int spfs_protocol_magic = 0x73667073;
	/**
	 * Request type codes; each response code in the list below is the matching request code plus
	 * 0x8000.
	 */
	public static final int spfs_opreq_list = 0x0000;
	public static final int spfs_opreq_delete = 0x0001;
	public static final int spfs_opreq_rename = 0x0002;
	public static final int spfs_opreq_upload = 0x0003;
	public static final int spfs_opreq_download = 0x0004;
	public static final int spfs_opreq_newfldr = 0x0005;
	public static final int spfs_opreq_mailto = 0x0006;
	public static final int spfs_opreq_getusrs = 0x0007;
	public static final int spfs_oprsp_list = 0x8000;
	public static final int spfs_oprsp_delete = 0x8001;
	public static final int spfs_oprsp_rename = 0x8002;
	public static final int spfs_oprsp_upload = 0x8003;
	public static final int spfs_oprsp_download = 0x8004;
	public static final int spfs_oprsp_newfldr = 0x8005;
	public static final int spfs_oprsp_mailto = 0x8006;
	public static final int spfs_oprsp_getusrs = 0x8007;
	/**
	 * Distinct single bits, so several permissions can be combined with | and tested with &.
	 */
	public static final int spfs_auth_delete = 0x1;
	public static final int spfs_auth_rename = 0x2;
	public static final int spfs_auth_upload = 0x4;
	public static final int spfs_auth_download = 0x8;
	public static final int spfs_auth_mail = 0x10;
	/**
	 * Keys written into the attribute text of requests; file names are wrapped in double quotes,
	 * other values are not.
	 */
	public static final String spfs_attr_usr = "usr";
	public static final String spfs_attr_root = "root";
	public static final String spfs_attr_priv = "priv";
	public static final String spfs_attr_filename = "name";
	public static final String spfs_attr_newname = "nameex";
	public static final String spfs_attr_filesize = "size";
	public static final String spfs_attr_filetime = "time";
	public static final String spfs_attr_auth = "auth";
	/**
	 * 0x80000000 is the sign bit, so as an int this flag is negative (Integer.MIN_VALUE).
	 */
	public static final int spfs_attr_ispriv = 0x40000000;
	public static final int spfs_attr_isfolder = 0x80000000;

	/**
	 * Only stores the settings; no connection is made until setConnection.
	 */
	public DeskSocket(String host, int port,FileServerMainActivity fileServerMainActivity) {
		this.host = host;
		this.port = port;
		this.fileServerMainActivity=fileServerMainActivity;
	}

	// 建立连接...
	public int setConnection() {
		// Returns 0 on success, 1 when the host name can't be resolved and 2 on any other I/O
		// failure. Both stream pairs wrap the same socket streams, and each request method uses
		// only one pair, because bytes buffered by one wrapper are not visible to the other.
		int i = 0;
		try {
			socket = new Socket(host, port);
			in = new DataInputStream(new BufferedInputStream(socket
					.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket
					.getOutputStream()));
			datain = new BufferedInputStream(socket.getInputStream());
			dataout = new BufferedOutputStream(socket.getOutputStream());
		} catch (UnknownHostException e) {
			i = 1;
			e.printStackTrace();
		} catch (IOException e) {
			i = 2;
			e.printStackTrace();
		}
		return i;
	}

	// 包长...
	public int packSize(byte[] b) {
		// Bytes 4 to 7 of a packet hold its total length, the same place the request methods put
		// len after the four-byte magic.
		byte[] c = new byte[4];
		System.arraycopy(b, 4, c, 0, 4);
		return ByteUtil.getInt(c);
	}

	// 列目录..
	public String listFile(String user, String root, String priv, String filename)
			 throws UnsupportedEncodingException {
		String reply = "";
		byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
		String s1 = spfs_attr_usr + "=" + user + "," + spfs_attr_root + "="
				+ root + "," + spfs_attr_priv + "=" + priv + ","
				+ spfs_attr_filename + "=\"" + filename + "\"";
        System.out.println(s1);
        byte[] object = ByteUtil.srcLittleEndian(s1);
		byte[] type = ByteUtil.getBytesType(spfs_opreq_list);
		// The length counts the whole packet including its own four bytes: a 40-byte body with a
		// 2-byte type gives 40 + 4 + 2 + 4 = 50.
		byte[] len = ByteUtil.getBytes(object.length + head.length
				+ type.length + 4);
		byte[] send = conactByte(head, len, type, object);
		try {
			out.write(send);
			out.flush();
			// The first 10 bytes are the reply header; the body starts at offset 10, which is what
			// getHeader strips.
			byte[] size = new byte[10];
			in.read(size, 0, size.length);

			int length =packSize(size);
			
			// A total length of 11 or less is taken as an empty listing and nothing more is read.
			if (length>11){
			byte[] recevice = readPacket(in, size, length);
			
			// getHeader drops the header and spliBytes swaps each byte pair and adds an FE FF
			// mark, so the UTF-16 decoder reads the body as big-endian text.
			reply=new String(spliBytes(getHeader(recevice)),"UTF-16");
			System.out.println("========="+reply);
			}else{
				reply="";
			}
			// The connection is closed after every request, so the next call must reconnect first.
			disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println( "\ufffd\ufffd\u0221\ufffd\ucce3");
			disconnect();
		}
		return reply;
	}

	// 删除文件....
	public String deleteFile(String user, String root, String priv, String filename)
			 throws UnsupportedEncodingException {
		String reply = "";
		byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
		String s1 = spfs_attr_usr + "=" + user + "," + spfs_attr_root + "="
				+ root + "," + spfs_attr_priv + "=" + priv + ","
				+ spfs_attr_filename + "=\"" + filename + "\""; 
	
		byte[] object = ByteUtil.srcLittleEndian(s1);
		byte[] type = ByteUtil.getBytesType(spfs_opreq_delete);
		byte[] len = ByteUtil.getBytes(object.length + head.length
				+ type.length + 4);
		byte[] send = conactByte(head, len, type, object);
		try {
			dataout.write(send);
			dataout.flush();
			// The reply is one 10-byte header plus a single status byte; getHeader pads that byte
			// with three zeros before ByteUtil.getInt reads it, and the number is returned as a
			// decimal string.
			byte[] size = new byte[11];
			datain.read(size, 0, size.length);
			byte[] recevice = new byte[11];
			System.arraycopy(size, 0, recevice, 0, size.length);
			reply = String.valueOf(ByteUtil.getInt(getHeader(recevice)));
			disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
		}
		
		return reply;
	}

	// 重命名...
	public String renFile(String user, String root, String priv, String filename,
			String newname) throws UnsupportedEncodingException {
		String reply = "";
		byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
		// Same exchange as deleteFile, with the new name added as a quoted nameex attribute.
		String s1 = spfs_attr_usr + "=" +user + "," + spfs_attr_root + "="
				+ root + "," + spfs_attr_priv + "=" + priv + ","
				+ spfs_attr_filename + "=\"" + filename + "\","
				+ spfs_attr_newname + "=\"" + newname + "\"";

		byte[] object = ByteUtil.srcLittleEndian(s1);
		byte[] type = ByteUtil.getBytesType(spfs_opreq_rename);
		byte[] len = ByteUtil.getBytes(object.length + head.length
				+ type.length + 4);
		byte[] send = conactByte(head, len, type, object);
		try {
			dataout.write(send);
			dataout.flush();
			byte[] size = new byte[11];
			datain.read(size, 0, size.length);
			byte[] recevice = new byte[11];
			System.arraycopy(size, 0, recevice, 0, size.length);
			reply = String.valueOf(ByteUtil.getInt(getHeader(recevice)));
			disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
		}
		return reply;
	}

	
	// 上传文件...
		public String uploadFile(String user, String root, String priv, String filename,
				String filePath) throws UnsupportedEncodingException {
			// A missing file has File.length 0, and opening it below throws, which lands in the
			// catch and returns an empty reply.
			String reply = "";
			File file = new File(filePath);
			// The name is checked before any bytes are sent, so a blank name leaves the connection
			// untouched.
			if (null == filename || filename.equals("")) {
				throw new NullPointerException("\ufffd\ufffd\u0427\ufffd\ufffd\ufffd\u013c\ufffd\u00b7\ufffd\ufffd");
			}
			long filesize = file.length();
			byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
			String s1 = spfs_attr_usr + "=" + user + "," + spfs_attr_root + "="
					+ root + "," + spfs_attr_priv + "=" + priv + ","
					+ spfs_attr_filename + "=\"" + filename + "\"," + spfs_attr_filesize
					+ "=" + filesize;
			
			System.out.println("========="+s1);
			
			byte[] object = ByteUtil.srcLittleEndian(s1);
			byte[] type = ByteUtil.getBytesType(spfs_opreq_upload);
			byte[] len = ByteUtil.getBytes(object.length + head.length
					+ type.length + 4);
			byte[] send = conactByte(head, len, type, object);
			BufferedInputStream fstream = null;
			try {
				dataout.write(send);
				dataout.flush();
				fstream = new BufferedInputStream(
						new FileInputStream(file));
				byte[] sendByte = new byte[1024];
				int sum = 0;
				int temp = 0;
				// Copies the file in 1 KB pieces after the request packet; the loop ends at end of
				// file or once exactly filesize bytes have gone out.
				do {
					temp = fstream.read(sendByte, 0, sendByte.length);
					// end of file reached
					if (temp < 0)
						break;
					sum += temp;
					dataout.write(sendByte, 0, temp);
					dataout.flush();					
				} while (sum != filesize);
				fstream.close();
				// Half-closes the output so the server sees the end of the upload while the input
				// stays open for the status reply.
				socket.shutdownOutput(); 
				byte[] size = new byte[11];
				datain.read(size, 0, size.length);
				
				byte[] recevice = new byte[11];
				System.arraycopy(size, 0, recevice, 0, size.length);
				reply = String.valueOf(ByteUtil.getInt(getHeader(recevice)));
				
				disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (fstream != null)
						fstream.close();
				} catch (IOException e1) {
				}
				disconnect();
			}
			return reply;
		}
	// 下载文件...
	public String downloadFile(String user, String root, String priv, String filename,
			String filePath) throws UnsupportedEncodingException {
		String reply = "";
		// Returns "0:1" for a finished small file, "1:1" for a finished large one, and a ":0"
		// ending when stopped through downFlag or on any I/O error.
		byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
		String s1 = spfs_attr_usr + "=" +user + "," + spfs_attr_root + "="
				+ root + "," + spfs_attr_priv + "=" + priv + ","
				+ spfs_attr_filename + "=\"" + filename + "\"";
		byte[] object = ByteUtil.srcLittleEndian(s1);
		byte[] type = ByteUtil.getBytesType(spfs_opreq_download);
		byte[] len = ByteUtil.getBytes(object.length + head.length
				+ type.length + 4);
		byte[] send = conactByte(head, len, type, object);
		BufferedOutputStream fos = null;
		try {
			dataout.write(send);
			dataout.flush();
			// The reply starts with the 10-byte header followed by an 8-byte file size at offset
			// 10, and the file bytes come after it.
			byte[] size = new byte[18];
			datain.read(size, 0, size.length);
			byte[] recevice = new byte[8];
			System.arraycopy(size, 10, recevice, 0, 8);
			int nIdx = 0;
			long filesize = ByteUtil.getLong(recevice);
			if (filesize < 0) {
				throw new IOException("Invalid file size: " + filesize);
			}
			// Files under 4096 bytes are gathered in memory and written only if not stopped;
			// larger ones stream to disk in 4 KB pieces as they arrive.
			if (filesize < 1024 * 4 ) {
				recevice = new byte[(int) filesize];
				fileServerMainActivity.listAdapter.setPlanBig(filesize);
				while (nIdx < filesize) {
					if (!downFlag) {
						break;
					}
					int nReadLen = datain.read(recevice, nIdx,
							(int) (filesize - nIdx));
					if (nReadLen <= 0)
						throw new IOException("Connection closed at " + nIdx + " of " + filesize + " bytes");
					nIdx += nReadLen;
					
					
					
					// The display unit is chosen from the total size: under 1 MB the progress is
					// shown in KB, so 3000 of 3000 bytes gives 3000/1024 = "2.93".
					double f = (filesize / 1.0 / 1024 / 1024);
					DecimalFormat df = new DecimalFormat("0.00");
					String result = null;
					if (f > 1024) {
									
						f = (nIdx / 1.0 / 1024 / 1024 / 84);
					} else if (f < 1) {
						f = (nIdx / 1.0 / 1024);
						
					} else {
						f = (nIdx / 1.0 / 1024 / 1024); 
						
					}
					result = df.format(f);	
					// This branch reports the bytes read in this pass, while the large-file branch
					// reports its pass counter t.
					fileServerMainActivity.listAdapter.setProPlanBig(nReadLen,result);	
				}
				// When stopped, nothing is written to disk, but the reply still starts with "0:".
				if (!downFlag) {
				} else {
					File file = new File(filePath);
					fos = new BufferedOutputStream(
							new FileOutputStream(file));
					fos.write(recevice);
					fos.flush();
					fos.close();
				}
				reply = "0:";
				
			} else {
				long sum = 0;
				int temp = 0;
				int t=0;
				fileServerMainActivity.listAdapter.setPlanBig(filesize);
				File file = new File(filePath);
				fos = new BufferedOutputStream(
						new FileOutputStream(file));
				recevice = new byte[1024 * 4];
				do {
					// On a stop, the progress is reported with an empty text and the file is
					// closed, leaving whatever part was already written on disk.
					if (!downFlag) {						
						fileServerMainActivity.listAdapter.setProPlanBig(t,"");	
						fos.close();
						break;
					}
					temp = datain.read(recevice, 0, recevice.length);
					if (temp < 0)
						throw new IOException("Connection closed at " + sum + " of " + filesize + " bytes");
					if (temp > 0) {
						sum += temp;
						fos.write(recevice, 0, temp);
						fos.flush();
					}
					
					t++;
					
					double f = (filesize / 1.0 / 1024 / 1024);
					DecimalFormat df = new DecimalFormat("0.00");
					String result = null;
					
					// Over 1024 MB the progress is in GB: 2 GB total with 1 073 741 824 bytes
					// received shows "1.00".
					if (f > 1024) {
									
						f = (sum / 1.0 / 1024 / 1024 / 1024);
					} else if (f < 1) {
						f = (sum / 1.0 / 1024);
						
					} else {
						f = (sum / 1.0 / 1024 / 1024); 
						
					}
					result = df.format(f);					
					fileServerMainActivity.listAdapter.setProPlanBig(t,result);						
				} while (sum != filesize);
				fos.close();
				
				if (!downFlag) {
					reply = "0:";
				} else {
					reply = "1:";
				}
			}
			// The suffix records whether downFlag was still set when the transfer ended.
			if (!downFlag) {
				reply += "0";
			} else {
				reply += "1";
			}
			disconnect();
		
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e1) {
			}
			disconnect();
			// Any I/O failure, including an early end of the stream, yields "0:0" whatever was set
			// before.
			reply = "0:0";
		}
		
		return reply;
	}

	// 新建文件夹...
	public String createDirFile(String user, String root, String priv, String filename,
			String newname)  throws UnsupportedEncodingException {
		String reply = "";
		byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
		// Same exchange as renFile but with the new-folder type code; newname goes in the nameex
		// attribute.
		String s1 = spfs_attr_usr + "=" +user + "," + spfs_attr_root + "="
				+ root + "," + spfs_attr_priv + "=" + priv + ","
				+ spfs_attr_filename + "=\"" + filename + "\","
				+ spfs_attr_newname + "=\"" + newname + "\"";

		byte[] object = ByteUtil.srcLittleEndian(s1);
		byte[] type = ByteUtil.getBytesType(spfs_opreq_newfldr);
		byte[] len = ByteUtil.getBytes(object.length + head.length
				+ type.length + 4);
		byte[] send = conactByte(head, len, type, object);
		try {
			dataout.write(send);
			dataout.flush();
			byte[] size = new byte[11];
			datain.read(size, 0, size.length);
			byte[] recevice = new byte[11];
			System.arraycopy(size, 0, recevice, 0, size.length);
			 reply = String.valueOf(ByteUtil.getInt(getHeader(recevice)));
			disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
		}
		return  reply;
}
	
	// 获取包头....
	public byte[] getHeader(byte[] b) {
		// Drops the first 10 header bytes and expects the input to have at least 10. If fewer than
		// 4 remain, they are zero-padded to 4 bytes so ByteUtil.getInt always has a full int: an
		// 11-byte reply ending in 0x05 becomes {05, 00, 00, 00}.
		byte[] a = new byte[b.length - 10];
		System.arraycopy(b, 10, a, 0, b.length - 10);
		byte[]b1=new byte[4];
		if (a.length<4){
			System.arraycopy(a, 0, b1, 0, a.length);
			for (int i = a.length; i < 4; i++) {
				b1[i]=0;
			}
			return b1;
		}
		else return a;

	}

	// 拆解字节
	public byte[] spliBytes(byte[] b) {
		// Swaps each byte pair of the input in place, so the caller's array is changed, and leaves
		// an odd last byte where it is. It then prefixes FE FF: {41, 00} becomes {FE, FF, 00, 41},
		// which decodes as "A". Empty input stays empty with no mark.
		byte[] bs;
		if (b.length > 0) {
			bs = new byte[b.length + 2];
			bs[0] = (byte) 0xfe;
			bs[1] = (byte) 0xff;
			for (int i = 0; i < b.length - 1; i = i + 2) {
				byte temp = b[i];
				b[i] = b[i + 1];
				b[i + 1] = temp;
			}
			System.arraycopy(b, 0, bs, 2, b.length);

		} else {
			bs = new byte[0];
		}
		return bs;
	}

	// 发送文件
	public String sendFile(String user, String root, String priv, String filename,
			String newname) throws UnsupportedEncodingException {
		String reply = "";
		byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
		// Uses the mailto type code and the same single-status reply as deleteFile.
		String s1 = spfs_attr_usr + "=" + user + "," + spfs_attr_root + "="
				+ root + "," + spfs_attr_priv + "=" + priv + ","
				+ spfs_attr_filename + "=\"" + filename + "\","
				+ spfs_attr_newname + "=\"" + newname + "\"";

		byte[] object = ByteUtil.srcLittleEndian(s1);
		byte[] type = ByteUtil.getBytesType(spfs_opreq_mailto);
		byte[] len = ByteUtil.getBytes(object.length + head.length
				+ type.length + 4);
		byte[] send = conactByte(head, len, type, object);
		try {
			dataout.write(send);
			dataout.flush();
			byte[] size = new byte[11];
			datain.read(size, 0, size.length);
			byte[] recevice = new byte[11];
			System.arraycopy(size, 0, recevice, 0, size.length);
			reply = String.valueOf(ByteUtil.getInt(getHeader(recevice)));
			disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
		}
		return reply;
	}

	// 获取可以转发的列表
	public String cutlistFile(String user, String root, String priv, String filename,
			String newuser)		 throws UnsupportedEncodingException {
		String reply = "";
		byte[] head = ByteUtil.getBytes(spfs_protocol_magic);
		// Sends newuser under the nameex key; the reply is read and decoded just like listFile but
		// through datain.
		String s1 = spfs_attr_usr + "=" + user + "," + spfs_attr_root + "="
				+ root + "," + spfs_attr_priv + "=" + priv + ","
				+ spfs_attr_filename + "=\"" + filename + "\","
				+ spfs_attr_newname + "=\"" + newuser + "\"";

		byte[] object = ByteUtil.srcLittleEndian(s1);
		byte[] type = ByteUtil.getBytesType(spfs_opreq_getusrs);
		byte[] len = ByteUtil.getBytes(object.length + head.length
				+ type.length + 4);
		byte[] send = conactByte(head, len, type, object);

		try {
			dataout.write(send);
			dataout.flush();
			byte[] size = new byte[10];
			datain.read(size, 0, size.length);
			int length = packSize(size);
			if (length>11){
			byte[] recevice = readPacket(datain, size, length);
			reply = new String(spliBytes(getHeader(recevice)),"UTF-16");
		}else{
			reply="";
		}
			disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
		}
		return reply;
	}

	// 读取完整数据包(按实际收到的数据增长缓冲区)
	private byte[] readPacket(InputStream input, byte[] size, int length) throws IOException {
		// Starts from the header bytes already read and asks for no more than the bytes still
		// missing, so it never reads past the packet. It stops early when the stream ends, and
		// then returns fewer than length bytes.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(size, 0, size.length);
		byte[] chunk = new byte[1024 * 4];
		int nIdx = size.length;
		while (nIdx < length) {
			int nReadLen = input.read(chunk, 0, Math.min(chunk.length, length - nIdx));
			if (nReadLen <= 0)
				break;
			buffer.write(chunk, 0, nReadLen);
			nIdx += nReadLen;
		}
		return buffer.toByteArray();
	}

	// 本地字节数组连接函数
	public byte[] conactByte(byte[] head, byte[] len, byte[] type, byte[] object) {
		// Lays out head, len, type and body in that order; with an empty head, only type and body
		// are joined and len is dropped as well.
		byte[] send;
		if (head.length > 0) {
			send = new byte[head.length + len.length + type.length+ object.length];
			System.arraycopy(head, 0, send, 0, head.length);
			System.arraycopy(len, 0, send, head.length, len.length);
			System.arraycopy(type, 0, send, head.length + len.length,
					type.length);
			System.arraycopy(object, 0, send, head.length + len.length
					+ type.length, object.length);
		} else {
			send = new byte[type.length + object.length];
			System.arraycopy(type, 0, send, 0, type.length);
			System.arraycopy(object, 0, send, type.length, object.length);
		}
		return send;
	}
	
	// 关闭连接..
	public void disconnect() {
		// Does nothing when no socket is open, so repeat calls are harmless. The finally block
		// resets all fields even if a close throws, and because they are static, this ends the
		// connection for every instance.
		if (socket != null) {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
				if (datain != null) {
					datain.close();
				}
				if (dataout != null) {
					dataout.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			} finally {
				in = null;
				out = null;
				datain = null;
				dataout = null;
				socket = null;
			}
		}
	}
}
