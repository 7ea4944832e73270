package com.solvotor.gwtclient.gateway;

// Stand-in for the RAPAGENT.xgi web gateway (a server that can't be had): an HTTP or HTTPS server on
// 127.0.0.1 whose users and applications come from a settings file (gateway.properties beside this
// file). It answers CMD=GETAppList, CMD=GETApplication and CMD=GetClientExeVer as the gateway's
// callers (EditActivity, splash, setlogin) read them.
//
// HTTPS uses a certificate made for this machine (CN=localhost, 127.0.0.1) by keytool, kept in the
// folder named by the setting gateway.dir (default: <tmp>/gwtclient-gateway); that folder's trust.jks
// holds the certificate, and a client trusts it with -Djavax.net.ssl.trustStore=<that file>.
//
// By hand: java -cp <classes> com.solvotor.gwtclient.gateway.GatewayServer [settings] [port] [https]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer implements HttpHandler {

	/** The settings file kept in stubs/, relative to the project folder. */
	public static final String SETTINGS = "stubs/com/solvotor/gwtclient/gateway/gateway.properties";

	// The protocol's key (EnDeCryptClass reads with the same): encoded bytes are XORed with it.
	private static final int KEY = 0x5A;
	private static final char[] STOREPASS = "changeit".toCharArray();

	private final Properties FSettings = new Properties();
	private final AtomicInteger FSession = new AtomicInteger(1000);
	private HttpServer FServer;

	/** Starts the gateway on 127.0.0.1:port (0: any free port), over HTTPS when https. */
	public static GatewayServer start(File settings, int port, boolean https) throws Exception {
		GatewayServer gateway = new GatewayServer();
		InputStream in = new FileInputStream(settings);
		gateway.FSettings.load(in);
		in.close();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (https) {
			HttpsServer server = HttpsServer.create(address, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			gateway.FServer = server;
		} else {
			gateway.FServer = HttpServer.create(address, 0);
		}
		gateway.FServer.createContext("/", gateway);
		gateway.FServer.start();
		return gateway;
	}

	public int port() {
		return FServer.getAddress().getPort();
	}

	/** The folder of the certificate: the setting gateway.dir, else <tmp>/gwtclient-gateway. */
	public static File certDir() {
		return new File(System.getProperty("gateway.dir",
				new File(System.getProperty("java.io.tmpdir"), "gwtclient-gateway").getPath()));
	}

	/** The trust store (JKS, no password needed) holding this machine's gateway certificate. */
	public static File trustStore() throws Exception {
		makeCertificate();
		return new File(certDir(), "trust.jks");
	}

	// Makes the key pair and its certificate once (keytool), and the trust store beside them.
	private static synchronized void makeCertificate() throws Exception {
		File dir = certDir();
		File keys = new File(dir, "gateway.p12");
		File trust = new File(dir, "trust.jks");
		if (keys.isFile() && trust.isFile()) {
			return;
		}
		dir.mkdirs();
		keys.delete();
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
				"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("gateway", load(keys).getCertificate("gateway"));
		File tmp = new File(dir, "trust.jks.tmp");
		OutputStream out = new FileOutputStream(tmp);
		trustStore.store(out, STOREPASS);
		out.close();
		tmp.renameTo(trust);
	}

	private static KeyStore load(File keys) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keys);
		ks.load(in, STOREPASS);
		in.close();
		return ks;
	}

	private static SSLContext sslContext() throws Exception {
		makeCertificate();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(new File(certDir(), "gateway.p12")), STOREPASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String answer;
		int status = 200;
		if (!exchange.getRequestURI().getPath().equalsIgnoreCase("/RAPAGENT.xgi")) {
			status = 404;
			answer = "not found";
		} else {
			answer = answer(query(exchange.getRequestURI().getRawQuery()));
		}
		byte[] body = answer.getBytes("GB2312");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=GB2312");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), "GB2312"));
				}
			}
		}
		return q;
	}

	private String answer(Map<String, String> q) throws IOException {
		String cmd = String.valueOf(q.get("cmd"));
		if (cmd.equalsIgnoreCase("GetClientExeVer")) {
			return "[result]\nVersion=" + FSettings.getProperty("version") + "\n";
		}
		String user = q.get("user");
		if (!cmd.equalsIgnoreCase("GETAppList") && !cmd.equalsIgnoreCase("GETApplication")
				|| !signedIn(user, q.get("pwd"), q.get("authtype"))) {
			return "[result]\nresult=2\n";
		}
		List<String> apps = list("user." + user + ".apps");
		StringBuilder sb = new StringBuilder("[result]\nresult=0\n");
		if (cmd.equalsIgnoreCase("GETAppList")) {
			sb.append("[AppList_NULL]\n");
			for (int i = 0; i < apps.size(); i++) {
				sb.append("APP").append(i).append('=').append(apps.get(i)).append('\n');
			}
			for (String app : apps) {
				sb.append('[').append(app).append("]\napp_id=").append(app(app, "id"))
						.append("\nname=").append(app(app, "name")).append('\n');
			}
			return sb.append("[DirList]\nDIR0=DIR_Null\n").toString();
		}
		for (String app : apps) {
			if (app(app, "id").equals(q.get("appid"))) {
				return sb.append("[Server]\nServer_address=").append(FSettings.getProperty("server"))
						.append("\nLogin_user=").append(hex(user))
						.append("\nLogin_password=").append(hex(FSettings.getProperty("user." + user + ".password")))
						.append("\nLogin_domain=").append(hex(FSettings.getProperty("user." + user + ".domain", "")))
						.append("\nRapShellPath=").append(Base64.getEncoder().encodeToString(xor(app(app, "path").getBytes(StandardCharsets.UTF_8))))
						.append("\nServerIPType=0\n[Farm]\nSessionID=").append(FSession.incrementAndGet())
						.append('\n').toString();
			}
		}
		return "[result]\nresult=2\n";
	}

	// PWD is the MD5 of the password (AuthType 0) or its bytes in hex (AuthType 6).
	private boolean signedIn(String user, String pwd, String authType) throws IOException {
		String password = user == null ? null : FSettings.getProperty("user." + user + ".password");
		if (password == null || !list("users").contains(user) || pwd == null) {
			return false;
		}
		if ("6".equals(authType)) {
			return pwd.equalsIgnoreCase(toHex(password.getBytes()));
		}
		try {
			return pwd.equalsIgnoreCase(toHex(MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private String app(String app, String key) {
		return FSettings.getProperty("app." + app + "." + key, "");
	}

	private List<String> list(String key) {
		return Arrays.asList(FSettings.getProperty(key, "").split("\\s*,\\s*"));
	}

	private static byte[] xor(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = (byte) (b[i] ^ KEY);
		}
		return r;
	}

	// The inverse of EnDeCryptClass.getDeCrityStr: GB2312 bytes XORed with the key, in hex.
	private static String hex(String s) throws IOException {
		return toHex(xor(s.getBytes("GB2312")));
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		File settings = new File(args.length > 0 ? args[0] : SETTINGS);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		boolean https = args.length > 2 && args[2].equalsIgnoreCase("https");
		GatewayServer gateway = start(settings, port, https);
		System.out.println("gateway on " + (https ? "https" : "http") + "://127.0.0.1:"
				+ gateway.port() + "/RAPAGENT.xgi, users and applications from " + settings);
		if (https) {
			System.out.println("trust it with -Djavax.net.ssl.trustStore=" + trustStore());
		}
	}
}
