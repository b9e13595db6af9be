package com.galtavio.push;

/**
 * IMClientTest expects a timeout to take at least (CMD_TIME_OUT_COUNT - 1) seconds, so changing
 * this moves that bound.
 */
public class IMConstants {
	/**
	 * 发送后等待服务端应答的定时器次数(每次1秒), 超过则 SRC_TIMEOUT
	 * **/
	public static final int CMD_TIME_OUT_COUNT = 10;
}
