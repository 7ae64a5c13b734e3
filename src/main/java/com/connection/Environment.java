/*
 * Immutable bundle of the service home URL and the MQTT broker host, port and SSL flag, which
 * ServiceConnectionWithMqtt copies to configure both connections.
 */
package com.connection;

public class Environment {
	private final String homeUrl ;
	private final String mqttHost; 
	private final int mqttPort; 
	private final boolean mqtt_SSL; 
	
	public Environment(String homeUrl,String mqttHost,int mqttPort,boolean mqtt_SSL) {
		super();
		this.homeUrl = homeUrl;
		this.mqttHost = mqttHost;
		this.mqttPort = mqttPort;
		this.mqtt_SSL = mqtt_SSL;
	}

	public String getHomeUrl() {
		return homeUrl;
	}

	public String getMqttHost() {
		return mqttHost;
	}

	public int getMqttPort() {
		return mqttPort;
	}

	public boolean isMqtt_SSL() {
		return mqtt_SSL;
	} 
}
