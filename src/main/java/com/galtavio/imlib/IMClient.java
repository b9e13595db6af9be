package com.galtavio.imlib;

import android.content.Context;

import com.galtavio.push.YunConnection;

/**
 * {@code IMClient} 连接服务器时管理者.
 * 客户端连接服务器,发送,接收消息的入口
 * **/
public class IMClient {

	// 应用上下文
	private static Context _context;

	/**
	 * Each instance keeps the credentials it was built with; connect always uses these values.
	 */
	private String appKey = "", token = "", userId = "";

	private YunConnection yunConnection;

	/**
	 * 构造方法
	 * 
	 * @param appKey
	 *            应用key
	 * @param token
	 *            密码
	 * @param userId
	 *            用户名
	 */
	public IMClient(String appKey, String token, String userId) {
		this.appKey = appKey;
		this.token = token;
		this.userId = userId;
		// Takes the static context as it is now, so init must run before any IMClient is built.
		// Without it the context is null, and connect reports status 3.
		yunConnection = new YunConnection(_context);
	}

	/**
	 * sdk初始化
	 * 
	 * @param context
	 *            应用上下文
	 */
	public static void init(Context context) {
		// Only IMClient instances built after this call see the new context.
		_context = context;
	}

	/**
	 * 连接服务端
	 * 
	 * @param connectionStatusChanged
	 *            连接状态变化的回调
	 * @param messageReceiveListener
	 *            接收服务端推送消息的回调
	 */
	public void connect(
			final onConnectionStatusChanged connectionStatusChanged,
			final OnMessageReceiveListener messageReceiveListener) {
		yunConnection.connect(appKey, token, userId, connectionStatusChanged,
				messageReceiveListener);
	}

	/**
	 * 发送消息
	 * 
	 * @param imSession
	 *            Session 相关参数
	 * @param message
	 *            消息内容.
	 * @param sendCallback
	 *            发送消息结果回调
	 * **/
	public void sendMessage(final IMSession imSession, final String message,
			final SendCallback sendCallback) {
		// Validation failures call sendCallback at once, on the calling thread. Otherwise the
		// result arrives later from the connection.
		yunConnection.sendMessage(imSession, message, sendCallback);
	}

	/**
	 * 更新群组成员信息
	 * 
	 * @param imSession
	 *            Session 相关参数
	 * @param members
	 *            群组所包含的成员信息,多成员用逗号隔开
	 * @param sendCallback
	 *            发送消息结果回调
	 * **/
	public void updateSession(final IMSession imSession, final String members,
			final SendCallback sendCallback) {
		// members goes unquoted into the JSON "members" field, so it must already be a valid JSON
		// value.
		yunConnection.updateSession(imSession, members, sendCallback);
	}

	public void disConnect() {
		// Afterwards sends report SRC_TIMEOUT until connect runs again.
		yunConnection.disConnect();
	}

	public interface onConnectionStatusChanged {
		/**
		 * 连接服务器状态改变时
		 * 
		 * @param status
		 *            连接状态：
		 *            0：正在连接;1：已经连接;2：断开连接;3:网络不可用;100:连接失败;101:重连中
		 *            ;110:重连成功;111:重连失败
		 * @param returnCode
		 *            自定义返回码
		 * **/
		public void onChanged(int status, int returnCode);
	}

	/**
	 * {@code OnMessageReceiveListener} 消息接受.
	 * 服务端主动推送的消息将通过该接口回调.
	 * **/
	public interface OnMessageReceiveListener {
		/**
		 * Callers in this package pass the whole JSON payload as cmd and an empty y2wMessageId.
		 */
		public void onMessage(String cmd, IMSession session, String message,
				String y2wMessageId);
	}

	public abstract static class SendCallback {
		/**
		 * 消息发送处理结果返回
		 * 
		 * @param returnCode
		 *            发送消息的结果码
		 * @param session
		 *            Session 相关参数
		 * @param message
		 *            消息内容.
		 * **/
		public abstract void onReturnCode(int returnCode, IMSession session,
				String message);
	}

}
