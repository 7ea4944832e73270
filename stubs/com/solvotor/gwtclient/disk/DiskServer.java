package com.solvotor.gwtclient.disk;

// Stand-in for the cloud-disk (spfs) service that util.DeskSocket speaks to (a server that can't be
// had): a TCP server on 127.0.0.1 over a folder per user, set up by disk.properties beside this file.
// It answers list, delete, rename, upload, download, new folder, mail-to and the user list, framed
// as DeskSocket writes and reads them: magic, length, type (little-endian), then a UTF-16LE body of
// attributes (usr=..,root=..,priv=..,name="..",nameex="..",size=..). A request's type is a request
// code (0-7), a reply's that code | 0x8000; any other type is refused. Replies: a 10-byte header,
// then one result byte (1 done, 0 refused), or a listing (one row a line:
// name="..",size=..,time=..,auth=..; the user list names the other users), or for
// a download the 8-byte size and the file. A path inside a root uses backslashes; "." and ".." are
// refused. One request per connection. On disk, a character the file system's name encoding can't
// hold (and '%') is kept as %xxxx, so names read back as sent whatever the machine's locale.
//
// By hand: java -cp <classes> com.solvotor.gwtclient.disk.DiskServer [settings] [port]

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DiskServer {

	/** The settings file kept in stubs/, relative to the project folder. */
	public static final String SETTINGS = "stubs/com/solvotor/gwtclient/disk/disk.properties";

	static final int MAGIC = 0x73667073;
	static final int LIST = 0, DELETE = 1, RENAME = 2, UPLOAD = 3, DOWNLOAD = 4, NEWFOLDER = 5, MAILTO = 6, GETUSERS = 7;
	static final int AUTH_DELETE = 0x1, AUTH_RENAME = 0x2, AUTH_UPLOAD = 0x4, AUTH_DOWNLOAD = 0x8, AUTH_MAIL = 0x10;
	static final int ISPRIV = 0x40000000, ISFOLDER = 0x80000000;

	private final Properties FSettings;
	private final File FHome;
	private final ServerSocket FServer;
	private final List<Socket> FClients = new ArrayList<Socket>();

	/** Starts on 127.0.0.1:port (0: any free port) with these settings. */
	public DiskServer(Properties settings, int port) throws IOException {
		FSettings = settings;
		FHome = new File(settings.getProperty("home", "disk-home"));
		FHome.mkdirs();
		FServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "disk-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public static Properties load(File file) throws IOException {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		return settings;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = load(new File(args.length > 0 ? args[0] : SETTINGS));
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.parseInt(settings.getProperty("port", "0"));
		DiskServer server = new DiskServer(settings, port);
		System.out.println("disk service on 127.0.0.1:" + server.getPort() + ", folders under "
				+ server.FHome.getAbsolutePath());
		Thread.currentThread().join();
	}

	public int getPort() {
		return FServer.getLocalPort();
	}

	/** The folder of one user's root. */
	public File rootFolder(String user, String root) {
		return new File(new File(FHome, toDisk(user)), toDisk(root));
	}

	/** A name as kept on disk. */
	static String toDisk(String name) {
		Charset names = Charset.forName(System.getProperty("sun.jnu.encoding", Charset.defaultCharset().name()));
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (c == '%' || !names.newEncoder().canEncode(c)) {
				sb.append(String.format("%%%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A name as sent, from its name on disk. */
	static String fromDisk(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == '%' && i + 5 <= name.length() && name.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
				sb.append((char) Integer.parseInt(name.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				sb.append(name.charAt(i));
			}
		}
		return sb.toString();
	}

	public void close() throws IOException {
		FServer.close();
		synchronized (FClients) {
			for (Socket s : FClients) {
				s.close();
			}
		}
	}

	private void accept() {
		while (!FServer.isClosed()) {
			try {
				final Socket s = FServer.accept();
				synchronized (FClients) {
					FClients.add(s);
				}
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							serve(s);
						} catch (IOException e) {
							// the client went away
						} finally {
							try {
								s.close();
							} catch (IOException e) {
							}
							synchronized (FClients) {
								FClients.remove(s);
							}
						}
					}
				}, "disk-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		OutputStream out = s.getOutputStream();
		byte[] head = new byte[10];
		in.readFully(head);
		int length = le(head, 4, 4);
		int type = le(head, 8, 2);
		if (le(head, 0, 4) != MAGIC || length < 10 || length > 1 << 20) {
			return;
		}
		byte[] body = new byte[length - 10];
		in.readFully(body);
		Map<String, String> a = attributes(new String(body, StandardCharsets.UTF_16LE));
		String user = a.get("usr");
		String root = a.get("root");
		String name = a.get("name");
		String newname = a.get("nameex");
		switch (type) {
			case LIST:
				out.write(text(LIST, list(user, root, name)));
				break;
			case DELETE: {
				File f = target(user, root, name, AUTH_DELETE);
				out.write(result(DELETE, f != null && !f.equals(rootFile(user, root)) && delete(f)));
				break;
			}
			case RENAME: {
				File f = target(user, root, name, AUTH_RENAME);
				boolean ok = f != null && !f.equals(rootFile(user, root)) && f.exists() && plainName(newname);
				out.write(result(RENAME, ok && !new File(f.getParentFile(), toDisk(newname)).exists()
						&& f.renameTo(new File(f.getParentFile(), toDisk(newname)))));
				break;
			}
			case UPLOAD:
				out.write(result(UPLOAD, upload(in, target(user, root, name, AUTH_UPLOAD), a.get("size"))));
				break;
			case DOWNLOAD:
				download(out, target(user, root, name, AUTH_DOWNLOAD));
				break;
			case NEWFOLDER: {
				File f = target(user, root, name, AUTH_UPLOAD);
				out.write(result(NEWFOLDER, f != null && f.isDirectory() && plainName(newname) && new File(f, toDisk(newname)).mkdir()));
				break;
			}
			case MAILTO:
				out.write(result(MAILTO, mail(target(user, root, name, AUTH_MAIL), newname, user)));
				break;
			case GETUSERS:
				out.write(text(GETUSERS, users(user)));
				break;
			default:
				out.write(result(type, false));
		}
		out.flush();
	}

	/** Attributes key=value, comma separated; a value in quotes may hold commas. */
	static Map<String, String> attributes(String s) {
		Map<String, String> a = new HashMap<String, String>();
		int i = 0;
		while (i < s.length()) {
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String key = s.substring(i, eq).trim();
			int end;
			if (eq + 1 < s.length() && s.charAt(eq + 1) == '"') {
				int close = s.indexOf('"', eq + 2);
				close = close < 0 ? s.length() : close;
				a.put(key, s.substring(eq + 2, close));
				end = s.indexOf(',', close);
			} else {
				end = s.indexOf(',', eq);
				a.put(key, s.substring(eq + 1, end < 0 ? s.length() : end).trim());
			}
			if (end < 0) {
				break;
			}
			i = end + 1;
		}
		return a;
	}

	private List<String> roots() {
		return csv(FSettings.getProperty("roots", ""));
	}

	private static List<String> csv(String s) {
		List<String> list = new ArrayList<String>();
		for (String p : s.split(",")) {
			if (p.trim().length() > 0) {
				list.add(p.trim());
			}
		}
		return list;
	}

	private int rights(String root) {
		int r = 0;
		for (String p : csv(FSettings.getProperty("rights." + root, ""))) {
			r |= p.equals("delete") ? AUTH_DELETE : p.equals("rename") ? AUTH_RENAME : p.equals("upload") ? AUTH_UPLOAD
					: p.equals("download") ? AUTH_DOWNLOAD : p.equals("mail") ? AUTH_MAIL : 0;
		}
		if (csv(FSettings.getProperty("private", "")).contains(root)) {
			r |= ISPRIV;
		}
		return r;
	}

	private static boolean plainName(String n) {
		return n != null && n.length() > 0 && !n.equals(".") && !n.equals("..") && n.indexOf('/') < 0
				&& n.indexOf('\\') < 0 && n.indexOf('\0') < 0;
	}

	/** The folder of a known root of a valid user, made when missing; null otherwise. */
	private File rootFile(String user, String root) {
		if (!plainName(user) || root == null || !roots().contains(root)) {
			return null;
		}
		File f = rootFolder(user, root);
		f.mkdirs();
		return f;
	}

	/** The file that path (backslashes, below root) names, when the root grants the right. */
	private File target(String user, String root, String path, int right) throws IOException {
		File f = rootFile(user, root);
		if (f == null || (right != 0 && (rights(root) & right) == 0) || path == null) {
			return null;
		}
		File base = f;
		for (String part : path.split("\\\\")) {
			if (part.length() == 0) {
				continue;
			}
			if (!plainName(part)) {
				return null;
			}
			f = new File(f, toDisk(part));
		}
		String canonical = f.getCanonicalPath();
		String b = base.getCanonicalPath();
		return canonical.equals(b) || canonical.startsWith(b + File.separator) ? f : null;
	}

	private String list(String user, String root, String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (root == null || root.length() == 0) {
			if (!plainName(user)) {
				return "";
			}
			for (String r : roots()) {
				row(sb, rootFile(user, r), ISFOLDER | rights(r));
			}
			return sb.toString();
		}
		File dir = target(user, root, path, 0);
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return "";
		}
		Arrays.sort(files);
		int rights = rights(root);
		for (File f : files) {
			row(sb, f, f.isDirectory() ? ISFOLDER | rights : rights);
		}
		return sb.toString();
	}

	private static void row(StringBuilder sb, File f, int auth) {
		if (sb.length() > 0) {
			sb.append("\r\n");
		}
		sb.append("name=\"").append(fromDisk(f.getName())).append("\",size=").append(f.isDirectory() ? 0 : f.length())
				.append(",time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())))
				.append(",auth=").append(Integer.toUnsignedString(auth));
	}

	private String users(String user) {
		StringBuilder sb = new StringBuilder();
		String[] names = FHome.list();
		if (names != null) {
			Arrays.sort(names);
			for (String n : names) {
				if (!fromDisk(n).equals(user) && new File(FHome, n).isDirectory()) {
					row(sb, new File(FHome, n), ISFOLDER);
				}
			}
		}
		return sb.toString();
	}

	private static boolean delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		return f.delete();
	}

	/** Reads size bytes after the request; keeps them at f when f is allowed. */
	private static boolean upload(InputStream in, File f, String sizeText) throws IOException {
		long size;
		try {
			size = Long.parseLong(sizeText);
		} catch (RuntimeException e) {
			return false;
		}
		boolean ok = f != null && f.getParentFile().isDirectory() && !f.isDirectory() && size >= 0;
		OutputStream file = ok ? new FileOutputStream(f) : new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long left = size;
		try {
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				if (ok) {
					file.write(buf, 0, n);
				}
				left -= n;
			}
		} finally {
			file.close();
		}
		if (ok && left > 0) {
			f.delete();
		}
		return ok && left == 0;
	}

	/** Header, 8-byte size (-1 when refused), then the file. */
	private static void download(OutputStream out, File f) throws IOException {
		boolean ok = f != null && f.isFile();
		long size = ok ? f.length() : -1;
		byte[] head = header(DOWNLOAD, 18, 18);
		for (int i = 0; i < 8; i++) {
			head[10 + i] = (byte) (size >> (8 * i));
		}
		out.write(head);
		out.flush();
		if (ok) {
			Files.copy(f.toPath(), out);
		}
	}

	/** Copies the file into the first private root of the other user. */
	private boolean mail(File f, String to, String user) throws IOException {
		if (f == null || !f.isFile() || !plainName(to) || to.equals(user) || !new File(FHome, toDisk(to)).isDirectory()) {
			return false;
		}
		for (String r : roots()) {
			if ((rights(r) & ISPRIV) != 0) {
				File copy = new File(rootFile(to, r), f.getName());
				if (copy.exists()) {
					return false;
				}
				Files.copy(f.toPath(), copy.toPath());
				return true;
			}
		}
		return false;
	}

	static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			v |= (b[off + i] & 0xff) << (8 * i);
		}
		return v;
	}

	private static byte[] header(int type, int length, int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (MAGIC >> (8 * i));
			b[4 + i] = (byte) (length >> (8 * i));
		}
		b[8] = (byte) (type | 0x8000);
		b[9] = (byte) ((type | 0x8000) >> 8);
		return b;
	}

	private static byte[] result(int type, boolean ok) {
		byte[] b = header(type, 11, 11);
		b[10] = (byte) (ok ? 1 : 0);
		return b;
	}

	/** A reply holding text; an empty text is the bare header. */
	private static byte[] text(int type, String text) {
		byte[] body = text.getBytes(StandardCharsets.UTF_16LE);
		byte[] b = header(type, 10 + body.length, 10 + body.length);
		System.arraycopy(body, 0, b, 10, body.length);
		return b;
	}
}
