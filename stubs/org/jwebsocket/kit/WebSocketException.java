/*
 * Stand-in for the jWebSocket library's WebSocketException, which no registry here serves: the
 * checked error of a web socket that is not connected or fails.
 */
package org.jwebsocket.kit;

public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String aMessage) {
		super(aMessage);
	}
}
