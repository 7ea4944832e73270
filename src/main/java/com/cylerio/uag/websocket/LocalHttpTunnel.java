/*
 * Keeps one local client socket and closes it at most once. closeTunnel is synchronized, so when
 * two threads close together only the first reaches close(). The reference is then cleared, and an
 * IOException from close is ignored.
 */
package com.cylerio.uag.websocket;

import java.io.IOException;
import java.net.Socket;

/**
 * The local end of a tunnel: the socket of a local client (bound above Constents.MIN_PORT_NUMBER)
 * whose traffic goes through an EnhancedWebSocket. closeTunnel ends it; later calls do nothing.
 */
public class LocalHttpTunnel {
	private Socket localSocket;

	public LocalHttpTunnel(Socket localSocket) {
		this.localSocket = localSocket;
	}

	/** aCause is the error that ends the tunnel, or null when it is closed on purpose. */
	public synchronized void closeTunnel(Exception aCause) {
		if (localSocket == null)
			return;
		try {
			localSocket.close();
		} catch (IOException e) {
		}
		localSocket = null;
	}
}
