/*
 * Holds one pending send in YunConnection's sendQueueHashMap, keyed by its message id. It keeps
 * the session, the message and the callback so that a timeout or a server echo can be matched back
 * to the caller.
 */
package com.galtavio.push;

import com.galtavio.imlib.IMClient.SendCallback;
import com.galtavio.imlib.IMSession;

public class SendQueue {
	private IMSession imSession;
	private String message;
	private SendCallback sendCallback;
	/**
	 * Timer ticks seen so far. It starts at 0 and rises by one each second until it equals
	 * IMConstants.CMD_TIME_OUT_COUNT.
	 */
	private int count;
	private String type;
	public IMSession getImSession() {
		return imSession;
	}
	public void setImSession(IMSession imSession) {
		this.imSession = imSession;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public SendCallback getSendCallback() {
		return sendCallback;
	}
	public void setSendCallback(SendCallback sendCallback) {
		this.sendCallback = sendCallback;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}  
}
