package com.galtavio.imlib;

/**
 * {@code IMSession} 会话参数.
 * 发送消息和更新成员时指明会话: id 与 mts
 * **/
public class IMSession {

	/**
	 * Empty by default, so an unset id or mts reads as empty, never null.
	 */
	private String id = "";
	private String mts = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMts() {
		return mts;
	}

	public void setMts(String mts) {
		this.mts = mts;
	}
}
