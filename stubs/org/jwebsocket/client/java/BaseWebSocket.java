/*
 * Stand-in for the jWebSocket Java client's BaseWebSocket, which no registry here serves. It holds
 * what EnhancedWebSocket uses (connected, output, close()) and open(), which connects it: a TCP
 * socket to the ws:// address and the HTTP Upgrade handshake, which the server answers with 101.
 */
package org.jwebsocket.client.java;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;

import org.jwebsocket.kit.WebSocketException;

public class BaseWebSocket {
	protected volatile boolean connected = false;
	protected PrintStream output = null;
	private Socket socket = null;

	public BaseWebSocket() {
	}

	/** Connects to aURIString (ws://host:port/path) and completes the handshake. */
	public synchronized void open(String aURIString) throws WebSocketException {
		String head = "";
		try {
			URI uri = new URI(aURIString);
			int port = uri.getPort() != -1 ? uri.getPort() : 80;
			String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
			socket = new Socket(uri.getHost(), port);
			output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()), false, "ISO-8859-1");
			output.print("GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + port
					+ "\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nOrigin: http://" + uri.getHost() + "\r\n\r\n");
			output.flush();
			// the answer's head, read byte by byte so that nothing after it is taken
			InputStream input = socket.getInputStream();
			int b;
			while (!head.endsWith("\r\n\r\n") && (b = input.read()) != -1)
				head += (char) b;
		} catch (Exception e) {
			drop();
			throw new WebSocketException("error while connecting: " + e);
		}
		if (!head.matches("(?s)HTTP/1\\.[01] 101 .*\r\n\r\n")) {
			drop();
			throw new WebSocketException("handshake refused: " + head.split("\r\n")[0]);
		}
		// Only the reply's head is read here, and no reader is started, so nothing the server
		// sends after the handshake is ever read. This differs from jWebSocket, whose open starts
		// a receiver thread that passes incoming frames to its listeners.
		connected = true;
	}

	public synchronized void close() throws WebSocketException {
		connected = false;
		if (socket != null && !drop())
			throw new WebSocketException("error while closing");
	}

	private boolean drop() {
		try {
			if (socket != null)
				socket.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			socket = null;
		}
	}
}
