/*
 * Wraps an MQTT callback connection for the IM client. connect checks the token, the uid and the
 * network, asks IMHttpUtil for the server address, then mQttConnect builds the MQTT client and
 * connects, reporting each status through onConnectionStatusChanged. publish wraps the payload in
 * a JSON command and files it in sendQueueHashMap under a fresh UUID. A one-second timer, opened
 * and closed through IMHandler, ages each entry until it times out, unless an incoming publish
 * carrying that id removes it first. After the first successful connect, a connectivity receiver
 * calls reConnect when the network returns after a loss.
 */
package com.galtavio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.galtavio.imlib.ConnectionReturnCode;
import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMClient.OnMessageReceiveListener;
import com.galtavio.imlib.IMClient.onConnectionStatusChanged;
import com.galtavio.imlib.IMSession;
import com.galtavio.imlib.SendReturnCode;
import com.galtavio.message.IMMessage;
import com.galtavio.utils.IMHttpUtil;
import com.galtavio.utils.IMStringUtil;
import com.galtavio.utils.Json;
import com.galtavio.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;

/**
 * {@code YunConnection} 通讯封装类.
 * 将mqtt 等功能封装在此处
 * **/
public class YunConnection {

	private String TAG = YunConnection.class.getSimpleName();
	// mqtt connection 参数
	private String mqttHostPort = "";
	/**
	 * Created lazily in mQttConnect. disConnect sets it to null so that the next connect starts
	 * from a new client.
	 */
	private MQTT mqtt = null;
	/**
	 * Generated once by getClientId and then reused, so every reconnect keeps the same base id.
	 */
	private String clientId = "";
	// app 上下文
	private Context context = null;
	// 当前连接控制
	private String appKey = "", token = "", uid = "";
	// 内部
	public CallbackConnection connection;
	// 监听
	private OnMessageReceiveListener messageReceiveListener = null;
	/**
	 * Set by mQttConnect and called by the callbacks and the listener without a null check, so a
	 * connect call must have run first.
	 */
	private onConnectionStatusChanged connectionStatusChanged = null;
	// 网络状态监听广播
	private NetWorkBroadCastReceiver mConnectivityChanged;
	// 链接状态
	private boolean connected = false;
	/**
	 * Set when the receiver sees no active network and cleared on a successful connect. A regained
	 * network reconnects only while it is true.
	 */
	private boolean allowReconnect = false;
	// 重连次数
	private int reconnectingTimes = 0;
	// 待发送队列
	private ConcurrentHashMap<String, SendQueue> sendQueueHashMap = new ConcurrentHashMap<String, SendQueue>();

	// 待请求服务器队列 Timer
	private java.util.Timer sendQueueTimer;
	private TimerTask sendQueueTask;
	
	/**
	 * Created with Handler's default constructor, so it is bound to the Looper of the thread that
	 * constructs this object. Timer open and close requests run on that thread.
	 */
	private IMHandler imHandler;

	/**
	 * 构造方法
	 * @param context 应用上下文
	 */
	public YunConnection(Context context) {
		this.context = context;
		imHandler = new IMHandler();
	}

	/**
	 * {@code NetWorkBroadCastReceiver} 网络连接变化广播接受者
	 **/
	public class NetWorkBroadCastReceiver extends BroadcastReceiver {

		/**
		 * A broadcast with a connected network reconnects only if an earlier broadcast saw the
		 * network down. Broadcasts that arrive while the network stays up do nothing.
		 */
		public void onReceive(Context _context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) _context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			try {
				if (info != null && info.isConnected()) {
					LogUtil.getInstance().log(TAG,
							"networkInfo=" + info.getTypeName(), null);
					if (allowReconnect) {
						// 网络恢复后需要重连
						reConnect();
					}
				} else {
					allowReconnect = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * mqtt connect call back
	 */
	final Callback connectCallBack = new Callback() {
		// Clears the reconnect flag and the retry count. registerNetWorkReceiver does nothing if a
		// receiver is already registered, so repeated successes register it only once.
		public void onSuccess(Object value) {
			allowReconnect = false;
			registerNetWorkReceiver();
			connected = true;
			reconnectingTimes = 0;
			// 1: 已经连接
			connectionStatusChanged.onChanged(1, 0);
			LogUtil.getInstance().log(TAG, "connection connected", null);
		}

		// Exactly one status 100 is reported: throwableDeal reports it when there is a throwable,
		// and the null check below reports it when there is none.
		public void onFailure(Throwable value) {
			connected = false;
			reconnectingTimes = 1;

			throwableDeal(value);

			// 100: 连接失败
			if (value == null)
				connectionStatusChanged.onChanged(100, 0);
			LogUtil.getInstance().log(TAG, "connection onFailure", value);
		}

	};

	final Callback disConnectCallBack = new Callback() {
		@Override
		public void onSuccess(Object value) {
			LogUtil.getInstance().log(TAG, "disConnect:连接断开", null);
		}

		@Override
		public void onFailure(Throwable value) {

		}
	};

	/**
	 * 根据连接异常，给出返回码
	 * 
	 * @param throwable 连接异常
	 */
	private void throwableDeal(Throwable throwable) {
		// String.valueOf turns a null message into "null" instead of throwing. For example, a
		// message containing CONNECTION_REFUSED_NOT_AUTHORIZED reports (100, CRC_TOKEN_INVALID),
		// and any text that matches neither pattern reports (100, CRC_SERVER_INTERNAL_ERROR).
		if (throwable != null) {
			if (String.valueOf(throwable.getMessage()).contains(
					"CONNECTION_REFUSED_NOT_AUTHORIZED")) {
				connectionStatusChanged.onChanged(100,
						ConnectionReturnCode.CRC_TOKEN_INVALID);
			} else if (String.valueOf(throwable.getMessage()).contains(
					"CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD")) {
				connectionStatusChanged.onChanged(100,
						ConnectionReturnCode.CRC_UID_INVALID);
			} else {
				connectionStatusChanged.onChanged(100,
						ConnectionReturnCode.CRC_SERVER_INTERNAL_ERROR);
			}

		}
	}

	/**
	 * mqtt connect listener
	 */
	final Listener connectListener = new Listener() {

		public void onConnected() {
			LogUtil.getInstance().log(TAG, "connected", null);
		}

		public void onDisconnected() {
			// A dropped link is reported as status 100 with return code 0. No reconnect is started
			// here.
			connectionStatusChanged.onChanged(100, 0);
			LogUtil.getInstance().log(TAG, "disconnected 连接已断开", null);
		}

		// The branch depends on a plain substring test on the whole body. A body with an id that
		// is no longer queued, because it timed out or came from elsewhere, is only logged. A body
		// without an id is either a kick, which disconnects and reports code 10, or is passed to
		// the listener with an empty session.
		public void onPublish(UTF8Buffer topic, Buffer payload, Runnable onComplete) {
			String messageBody = payload.utf8().toString();
			Json mJson = new Json(messageBody);
			String code=mJson.getStr("returnCode");

			if (messageBody.contains("y2wMessageId")) {
				String y2wMessageId = mJson.getStr("y2wMessageId");
				// is my self message
				SendQueue sendQueue = sendQueueHashMap.get(y2wMessageId);
				if (sendQueue != null) {
					// me send
					removeQueue(y2wMessageId);

					messageReceiveListener.onMessage(messageBody,
							sendQueue.getImSession(), sendQueue.getMessage(),
							"");
				}
			}else{
				if (!IMStringUtil.isEmpty(code)&& Integer.parseInt(code)==ConnectionReturnCode.CRC_KICKED) {
					disConnect();
					connectionStatusChanged.onChanged(100, ConnectionReturnCode.CRC_KICKED);
				}else{
					// 其它服务端推送的消息也回调给调用者
					messageReceiveListener.onMessage(messageBody, new IMSession(), "", "");
				}

			}
			LogUtil.getInstance().log(TAG, "Buffer " + messageBody, null);
			// Acknowledges the message to the MQTT library. It is reached only if the handling
			// above did not throw.
			onComplete.run();
		}

		public void onFailure(Throwable value) {
			LogUtil.getInstance().log(TAG, "onFailure", value);
		}
	};

	/**
	 * 获取mqtt connection client id
	 */
	private String getClientId() {
		// The first call stores "1"+UUID and returns "0"+that value; later calls return "1"+the
		// same value. So the prefix tells a first connection apart from a repeat one.
		String type = "";
		if (IMStringUtil.isEmpty(clientId)) {
			type = "0";
			clientId = 1 + UUID.randomUUID().toString();
		} else {
			type = "1";
		}

		return type + clientId;
	}

	/**
	 * 建立mqtt connect
	 * 
	 * @param appKey
	 *            key
	 * @param token
	 *            密码
	 * @param uid
	 *            用户名
	 * @param connectionStatusChanged
	 *            连接监听
	 * @param messageReceiveListener
	 *            消息到来监听
	 */
	private void mQttConnect(String appKey, String token, String uid, 
			onConnectionStatusChanged connectionStatusChanged,
			OnMessageReceiveListener messageReceiveListener) {

		// Stores the credentials and listeners so reConnect can replay them. Any previous
		// connection is disconnected before the field is replaced, and the listener is attached
		// before connect so that no early events are missed. Exceptions are only printed, and no
		// status is reported for them.
		try {

			this.appKey = appKey;
			this.token = token;
			this.uid = uid;

			this.connectionStatusChanged = connectionStatusChanged;
			this.messageReceiveListener = messageReceiveListener;

			if (mqtt == null) {
				mqtt = new MQTT();
				// Clean session is set only when the client is first built, and it persists while
				// mqtt is non-null.
				mqtt.setCleanSession(true);
			}
			mqtt.setHost(mqttHostPort);
			mqtt.setClientId(getClientId());
			mqtt.setUserName(uid);
			mqtt.setPassword(token);

			if (connection != null)
				connection.disconnect(disConnectCallBack);
			connection = mqtt.callbackConnection();

			connection.listener(connectListener);
			// 0: 正在连接
			connectionStatusChanged.onChanged(0, 0);
			connection.connect(connectCallBack);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册网络状态改变监听
	 */
	private void registerNetWorkReceiver() {
		// The null check keeps the receiver from being registered twice.
		if (mConnectivityChanged == null) {
			mConnectivityChanged = new NetWorkBroadCastReceiver();
			if (context != null)
				context.registerReceiver(mConnectivityChanged, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * 销毁监听
	 */
	private void unregisterNetWorkReceiver() {
		if (context != null && mConnectivityChanged != null)
			context.unregisterReceiver(mConnectivityChanged);

		// Cleared even when there is no context, so the next successful connect registers a
		// receiver again.
		mConnectivityChanged = null;
	}

	/**
	 * 连接服务器
	 * @param appKey
	 *            应用key
	 * @param token
	 *            密码
	 * @param uid
	 *            用户名
	 * @param connectionStatusChanged
	 *            连接状态变化的回调
	 * @param messageReceiveListener
	 *            接收服务端推送消息的回调
	 */
	public synchronized void connect(final String appKey, final String token,
			final String uid,
			final onConnectionStatusChanged connectionStatusChanged,
			final OnMessageReceiveListener messageReceiveListener) {

		// The checks run in order and each returns early: an empty token reports (100,
		// CRC_TOKEN_INVALID), an empty uid reports (100, CRC_UID_INVALID), and no network reports
		// (3, 0). appKey is not checked.
		if (IMStringUtil.isEmpty(token)) {
			connectionStatusChanged.onChanged(100,
					ConnectionReturnCode.CRC_TOKEN_INVALID);
			return;
		}
		if (IMStringUtil.isEmpty(uid)) {
			connectionStatusChanged.onChanged(100,
					ConnectionReturnCode.CRC_UID_INVALID);
			return;
		}
		if (!isNetWorkAble()) {
			// 3: 网络不可用
			connectionStatusChanged.onChanged(3, 0);
			return;
		}

		IMHttpUtil.getImUrl("", new ImUrlResult() {

			@Override
			public void OnSuccess(String result) {
				Json json = new Json(result);
				String url = json.getStr("url");
				mqttHostPort = "tcp://" + url + ":1883";

				mQttConnect(appKey, token, uid, connectionStatusChanged,
						messageReceiveListener);
			}

			@Override
			public void OnError(String error) {
				connectionStatusChanged.onChanged(100,
						ConnectionReturnCode.CRC_SERVER_UNAVAILABLE);
			}

		});

	}

	/**
	 * 接收网络状态变化是,需要重新连接
	 */
	public synchronized void reConnect() {
		// Replays the arguments stored by the last mQttConnect, so the validations and the address
		// lookup run again.
		connect(appKey, token, uid, connectionStatusChanged,
				messageReceiveListener);
	}

	/**
	 * 发送消息
	 * @param session
	 *            Session 相关参数
	 * @param message
	 *            消息内容.
	 * @param sendCallback
	 *            发送消息结果回调
	 * **/
	public void sendMessage(final IMSession session, final String message,
			final IMClient.SendCallback sendCallback) {
		publish(session, message, sendCallback,
				CmdType.sendMessage.toString());
	}

	/**
	 * 更新群组成员信息
	 * @param session
	 *            Session 相关参数
	 * @param message
	 *            群组所包含的成员信息
	 * @param sendCallback
	 *            发送消息结果回调
	 * **/
	public void updateSession(final IMSession session, final String message,
			final IMClient.SendCallback sendCallback) {
		publish(session, message, sendCallback,
				CmdType.updateSession.toString());
	}

	/**
	 * mqtt 发布消息
	 * @param session
	 *            Session 相关参数
	 * @param message
	 *            消息内容.
	 * @param callback
	 *            发送消息结果回调
	 * @param type
	 *            命令类型
	 * **/
	private void publish(final IMSession session, final String message,
			final IMClient.SendCallback callback, final String type) {
		// Invalid input is reported through the callback and not queued. A missing connection is
		// reported at once as SRC_TIMEOUT.
		if (session == null) {
			callback.onReturnCode(SendReturnCode.SRC_SESSION_INVALID, session,
					message);
			return;
		}

		if (IMStringUtil.isEmpty(session.getId())) {
			callback.onReturnCode(SendReturnCode.SRC_SESSION_ID_INVALID,
					session, message);
			return;
		}
		if (IMStringUtil.isEmpty(session.getMts())) {
			callback.onReturnCode(SendReturnCode.SRC_SESSION_MTS_INVALID,
					session, message);
			return;
		}
		if (connection == null) {
			callback.onReturnCode(SendReturnCode.SRC_TIMEOUT, session, message);
			return;
		}
		// A fresh UUID for every publish keys the queue entry and is embedded in the payload, so
		// the server echo can be matched back.
		String y2wMessageId = UUID.randomUUID().toString();
		String sendMsg = null;
		if (CmdType.sendMessage.toString().equals(type))
			sendMsg = IMMessage
				.buildMessage(y2wMessageId, session.getMts(), message);
		else if (CmdType.updateSession.toString().equals(type))
			sendMsg = IMMessage
				.buildUpdateSession(y2wMessageId, session.getMts(), message);
		// Queued before publishing so that an echo arriving quickly still finds its entry.
		// SRC_SUCCESS below does not remove the entry, so a caller can still receive SRC_TIMEOUT
		// later if no echo arrives.
		addQueue(y2wMessageId, session, message, callback);
		// The topic is per session, for example "y2w/session/42" for id "42". The payload is sent
		// at most once and is not retained.
		connection.publish("y2w/session/" + session.getId(), sendMsg.getBytes(),
				QoS.AT_MOST_ONCE, false, new Callback() {

					public void onSuccess(Object v) {
						LogUtil.getInstance().log(TAG, "publish onSuccess", null);
						callback.onReturnCode(SendReturnCode.SRC_SUCCESS,
								session, message);
					}

					public void onFailure(Throwable value) {
						LogUtil.getInstance().log(TAG, "publish onFailure", value);
						callback.onReturnCode(SendReturnCode.SRC_TIMEOUT,
								session, message);
					}
				});
	}

	/**
	 * 向消息队列中添加数据
	 * @param y2wMessageId
	 *            消息id
	 * @param session
	 *            Session 相关参数
	 * @param message
	 *            消息内容.
	 * @param sendCallback
	 *            发送消息结果回调
	 * **/
	private void addQueue(String y2wMessageId, IMSession session,
			String message, IMClient.SendCallback sendCallback) {
		// A new entry starts at count 0, and an existing key is overwritten. The open request is
		// sent for every add, but it has no effect while the timer is already running.
		SendQueue model = new SendQueue();
		model.setImSession(session);
		model.setMessage(message);
		model.setSendCallback(sendCallback);
		model.setCount(0);
		// 放入待发送队列
		if (sendQueueHashMap.containsKey(y2wMessageId)) {
			sendQueueHashMap.remove(y2wMessageId);
			sendQueueHashMap.put(y2wMessageId, model);
		} else {
			sendQueueHashMap.put(y2wMessageId, model);
		}
		// 开启超时检测定时器
		imHandlerSend(1);
	}

	/**
	 * 从消息队列中取消数据
	 * @param y2wMessageId
	 *            消息id
	 * **/
	private void removeQueue(String y2wMessageId) {
		// Used when an echo arrives, so the timeout sweep no longer reports that message.
		SendQueue sendQueue = sendQueueHashMap.get(y2wMessageId);
		if (sendQueue != null) {
			sendQueueHashMap.remove(y2wMessageId);
		}
	}

	/**
	 * 断开服务器链接
	 * **/
	public void disConnect() {
		// Clearing mqtt forces a fresh client on the next connect, and unregistering stops network
		// changes from triggering reconnects. Pending queue entries and the timer are left
		// running, so those entries can still time out.
		mqtt = null;
		unregisterNetWorkReceiver();
		if (connection != null) {
			connection.disconnect(disConnectCallBack);
			connection = null;
		}
	}

	/**
	 *  Handler: 1 开启定时器, 2 关闭定时器, 3 重连
	 */
	public class IMHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 1 opens the queue timer, 2 closes it and 3 reconnects. Any other value is
			// ignored.
			switch (msg.what) {
			case 1:
				sendQueueTimerOpen();
				break;
			case 2:
				sendQueueTimerClose();
				break;
			case 3:
				reConnect();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * A daemon timer runs sendListDeal immediately and then every 1000 ms on its own thread. The
	 * null check keeps a single timer running.
	 */
	private void sendQueueTimerOpen() {
		try {
			if (sendQueueTimer == null) {
				sendQueueTimer = new java.util.Timer(true);
				sendQueueTask = new TimerTask() {

					@Override
					public void run() {
						sendListDeal();
					}
				};
				sendQueueTimer.schedule(sendQueueTask, 0, 1000L);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Nulling the fields lets the next open request start a new timer.
	 */
	private void sendQueueTimerClose() {
		try {
			if (sendQueueTimer != null) {
				sendQueueTimer.cancel();
				sendQueueTimer = null;
				sendQueueTask = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each tick either adds one to an entry's count or, once the count equals CMD_TIME_OUT_COUNT,
	 * reports SRC_TIMEOUT and marks the entry for removal. With a limit of N, an entry added at
	 * count 0 times out on the (N+1)th tick after it is added. Keys are removed after the loop,
	 * and an empty map asks the handler to stop the timer.
	 */
	private void sendListDeal() {
		try {
			if (sendQueueHashMap.size() > 0) {
				List<String> keyList = new ArrayList<String>();
				for (Map.Entry<String, SendQueue> entry : sendQueueHashMap
						.entrySet()) {
					SendQueue sq = entry.getValue();
					if (sq.getCount() == IMConstants.CMD_TIME_OUT_COUNT) {
						keyList.add(entry.getKey());
						// 发送回调
						sq.getSendCallback().onReturnCode(
								SendReturnCode.SRC_TIMEOUT, sq.getImSession(),
								sq.getMessage());
					} else {
						sq.setCount(sq.getCount() + 1);
					}
				}
				for (String key : keyList) {
					sendQueueHashMap.remove(key);
				}
			} else
				imHandlerSend(2);
		} catch (Exception e) {
		}

	}

	/**
	 * Routes timer control through the handler's thread and not the calling thread.
	 */
	private void imHandlerSend(int type) {
		if (imHandler != null)
			imHandler.sendEmptyMessage(type);
	}
	/**
	 * 判定网络是否良好
	 * **/
	public boolean isNetWorkAble() {
		// Returns false without a context. Otherwise it reports whether the active network exists
		// and is connected.
		boolean netState = false;
		if (context == null)
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			netState = true;
		}
		return netState;
	}

	
	
	/**
	 * Receives the result of IMHttpUtil.getImUrl. connect reads a "url" field from the success
	 * text.
	 */
	public static interface ImUrlResult {
		public void OnSuccess(String message);

		public void OnError(String error);
	}
	
	/**
	 * publish compares against these names with toString to choose the IMMessage builder.
	 */
	enum CmdType {
		sendMessage,
		updateSession
	}
}
