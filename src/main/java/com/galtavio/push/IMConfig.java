package com.galtavio.push;

public class IMConfig{
	public static final String Mqtt_HOST_PORT = "tcp://203.0.113.10:1883";
}
