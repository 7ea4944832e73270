/*
 * WebSocket client that sends binary frames as a 0x80 start byte, then a big-endian length in
 * 7-bit groups, then the payload. Closing the socket also closes its LocalHttpTunnel.
 */
package com.cylerio.uag.websocket;

import org.jwebsocket.client.java.BaseWebSocket;
import org.jwebsocket.kit.WebSocketException;

public class EnhancedWebSocket extends BaseWebSocket {
	private LocalHttpTunnel tunnel = null;

	public EnhancedWebSocket(LocalHttpTunnel tunnel) {
		super();
		this.tunnel = tunnel;
	}

	public void sendBinary(byte[] aData, int aDataLen) throws WebSocketException {
		if (!connected)
			throw new WebSocketException("error while sending binary data: not connected");

		int numLengthBytes;

		// each length byte carries 7 bits
		if (aDataLen > 16383)
			numLengthBytes = 3;
		else if (aDataLen > 127)
			numLengthBytes = 2;
		else
			numLengthBytes = 1;

		//
		// write frame start byte
		//
		output.write(0x80);

		//
		// write length of the packed data
		switch (numLengthBytes) {
		// Cases fall through on purpose, so the higher groups go first and every group but the
		// last has bit 0x80 set: 300 bytes write 0x82, then 0x2C.
		case 3:
			output.write(((aDataLen >> 14) | 0x80));
		case 2:
			output.write(((aDataLen >> 7) & 0x7F | 0x80));
		case 1:
			output.write((aDataLen & 0x7F));
			break;
		default:
		}

		//
		// write data
		//
		output.write(aData, 0, aDataLen);
		output.flush();
	}

	@Override
	public synchronized void close() throws WebSocketException {
		super.close();
		// Nulling tunnel keeps a second close from closing it again.
		if (tunnel != null) {
			tunnel.closeTunnel(null);
			tunnel = null;
		}
	}
}
