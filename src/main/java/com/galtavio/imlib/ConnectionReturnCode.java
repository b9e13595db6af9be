package com.galtavio.imlib;

/**
 * {@code ConnectionReturnCode} 服务器返回码.
 * 每次连接连服务器申请时，处理好返回码可以更好的使用让sdk
 * **/
public class ConnectionReturnCode {

	/**
	 * 版本号错误
	 * **/
	public static final int CRC_UNACCEPTABLE_PROTOCOL_VERSION = 3;
	/**
	 * 用户名非法
	 * ***/
	public static final int CRC_UID_INVALID = 4;
	/**
	 * 密码非法
	 * ***/
	public static final int CRC_TOKEN_INVALID = 5;
	/**
	 * 密码已经过期
	 * ***/
	public static final int CRC_TOKEN_HAS_EXPIRED = 6;
	/**
	 * app key 错误
	 * **/
	public static final int CRC_APP_KEY_INVALID = 7;
	/**
	 * 踢出当前用户，显示在其他设备登录了
	 * ***/
	public static final int CRC_KICKED = 10;
	/**
	 * 服务器不可用
	 * ***/
	public static final int CRC_SERVER_UNAVAILABLE = 99;

	/**
	 * 服务器内部错误
	 * ***/
	public static final int CRC_SERVER_INTERNAL_ERROR = 100;
}
