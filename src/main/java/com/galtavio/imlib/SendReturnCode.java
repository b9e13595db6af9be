package com.galtavio.imlib;

/**
 * {@code SendReturnCode} 发送消息服务器返回码.
 * 调用发送消息接口时，返回结果码. 
 * **/
public class SendReturnCode {

	/**
	 * 消息发送成功
	 * ***/
	public static final int SRC_SUCCESS = 20;
	/**
	 *消息发送超时
	 * ***/
	public static final int SRC_TIMEOUT = 21;
	/**
	 *cmd非法
	 * ***/
	public static final int SRC_CMD_INVALID = 22;
	/**
	 *不合理的Session
	 * ***/
	public static final int SRC_SESSION_INVALID = 23;
	/**
	 * 不合理的SessionId
	 * ***/
	public static final int SRC_SESSION_ID_INVALID = 24;
	/**
	 * Session Mts非法
	 * ***/
	public static final int SRC_SESSION_MTS_INVALID = 25;
	/**
	 * 服务端不存在该session
	 * ***/
	public static final int SRC_SESSION_ON_SERVER_NOT_EXIST = 26;
	/**
	 * 客户端的session mts 已经过期
	 * ***/
	public static final int SRC_SESSION_MTS_ON_CLIENT_HAS_EXPIRED = 27;
	/**
	 * 服务器的session mts 已经过期
	 * ***/
	public static final int SRC_SESSION_MTS_ON_SERVER_HAS_EXPIRED = 28;
	/**
	 * 不合理的Session Members
	 * ***/
	public static final int SRC_SESSION_MEMBERS_INVALID = 29;

}
