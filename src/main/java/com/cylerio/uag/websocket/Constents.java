/*
 * Shared tuning values for local port binding and buffer sizes, kept as non-final public statics.
 */
package com.cylerio.uag.websocket;

public class Constents {
	/*
	 * RDP服务器端口转发到本地的时候，本地绑定端口大于此端口号
	 */
	public static int MIN_PORT_NUMBER = 7654;
	
	/*
	 * 用于IO操作的buffer
	 */
	public static int SOCKET_BUFFER_SIZE = 120;
	
	/*
	 * 接受或发送数据时，最大累计的数据量
	 */
	public static int WS_BUFFER_SIZE = 6144;
}
