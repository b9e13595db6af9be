package com.galtavio.push;

public class IMConfig{
	/**
	 * Same port 1883 that connect appends to the looked-up host.
	 */
	public static final String Mqtt_HOST_PORT = "tcp://203.0.113.10:1883";
	/**
	 * IM 服务器地址查询服务, 应用在 connect 之前可以修改
	 * **/
	public static String ImUrl_HOST = "http://203.0.113.10/";
}
