/*
 * Builds the JSON command strings that YunConnection publishes over MQTT. Each builder
 * concatenates text directly: only y2wMessageId is wrapped in quotes, so mts, message and members
 * must already be valid JSON values.
 */
package com.galtavio.message;

import java.io.Serializable;

public class IMMessage implements Serializable{
	/**
	 * 构建发送消息的结构
	 * **/
	public static String buildMessage(String y2wMessageId,String mts,String encryptMessage) {
		StringBuilder yunMessage = new StringBuilder();
		yunMessage.append("{");
		
		yunMessage.append("\"cmd\":\"sendMessage\",");
		yunMessage.append("\"y2wMessageId\":\"" + y2wMessageId + "\",");
		yunMessage.append("\"mts\":" + mts + ",");
		yunMessage.append("\"message\":" + encryptMessage );
		
		yunMessage.append("}");
		return yunMessage.toString();
	}
	/**
	 * 修改 session
	 * **/
	public static String buildUpdateSession(String y2wMessageId,String mts,String members) {
		StringBuilder yunMessage = new StringBuilder();
		yunMessage.append("{");
		
		yunMessage.append("\"cmd\":\"updateSession\",");
		yunMessage.append("\"y2wMessageId\":\"" + y2wMessageId + "\",");
		yunMessage.append("\"mts\":" + mts + ",");
		yunMessage.append("\"members\":" + members);
		
		yunMessage.append("}");
		return yunMessage.toString();
	}
}
