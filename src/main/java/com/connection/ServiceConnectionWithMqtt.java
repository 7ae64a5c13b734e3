/*
 * Extends the service connection with the MQTT broker host, port, SSL flag and client id, and
 * turns them into ConnectionDetailsMqtt objects and Device instances. The two Environment
 * constructors differ only in where the client id comes from. The first takes it directly, and the
 * second looks it up through the user service over this connection, which is why it can throw.
 * getConnectionDetailsInstance combines these fields with the username and the current JWT, and
 * getRemoteDeviceInstance wraps that result in a Device.
 */
package com.connection;

import com.sdk.ConnectionDetails;
import com.sdk.ConnectionDetailsMqtt;
import com.sdk.Device;
import com.service.ServerException;
import com.service.ServiceConnection;
import com.service.ServiceException;
import com.service.ServiceUser;

public class ServiceConnectionWithMqtt extends ServiceConnection{
	private  String clientId;
	private String mqttHost; 
	private  int mqttPort; 
	private  boolean mqtt_SSL; 
	
	public ServiceConnectionWithMqtt(String username, String password,String clientId, Environment environment) {
		setUsername(username);
		setPassword(password);
		setHomeUrl(environment.getHomeUrl());
		this.mqttHost=environment.getMqttHost();
		this.mqttPort=environment.getMqttPort();
		this.mqtt_SSL=environment.isMqtt_SSL();
		this.clientId=clientId;
	}
	
	public ServiceConnectionWithMqtt(String username, String password,Environment environment) 
			throws ServerException, ServiceException 
	{
		setUsername(username);
		setPassword(password);
		setHomeUrl(environment.getHomeUrl());
		this.mqttHost=environment.getMqttHost();
		this.mqttPort=environment.getMqttPort();
		this.mqtt_SSL=environment.isMqtt_SSL();
		
		
		// By this point username, password and home URL are set, so the user service can
		// authenticate through this partly built connection.
		ServiceUser user=new ServiceUser(username, this);
		this.clientId=user.getClientId();
	}
	
	/**
	 * Leaves client id, host and port unset; call setEnvironment and setClientId before
	 * getConnectionDetailsInstance, or the details carry nulls and port 0.
	 */
	public ServiceConnectionWithMqtt() {
		
	}
	
	public ConnectionDetailsMqtt getConnectionDetailsInstance(String deviceId) 
			throws ServerException, ServiceException
	{
		ConnectionDetailsMqtt details=new ConnectionDetailsMqtt();
		details.setClientId(clientId);
		details.setDeviceId(deviceId);
		details.setUserName(getUsername());
		// The MQTT password is the JWT, taken from getCurrentJwtOrRenew on every call.
		details.setPassword(getCurrentJwtOrRenew().getJWTToken());
		details.setPort(mqttPort);
		details.setBearer(ConnectionDetails.BEARER_MQTT_OVER_ETHERNET);
		details.setHostName(mqttHost);
		details.setStreamSecurity(mqtt_SSL);
		return details;
		
	}
	
	public Device getRemoteDeviceInstance(String deviceId) 
			throws ServerException, ServiceException
	{
		Device dev = new Device(deviceId);
		dev.setConnectionDetails(getConnectionDetailsInstance(deviceId));
		return dev;
		
	}
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getMqttHost() {
		return mqttHost;
	}

	public void setMqttHost(String mqttHost) {
		this.mqttHost = mqttHost;
	}

	public int getMqttPort() {
		return mqttPort;
	}

	public void setMqttPort(int mqttPort) {
		this.mqttPort = mqttPort;
	}

	public boolean isMqtt_SSL() {
		return mqtt_SSL;
	}

	public void setMqtt_SSL(boolean mqtt_SSL) {
		this.mqtt_SSL = mqtt_SSL;
	}
	
	
	/**
	 * Copies the same four values as the constructors but leaves the client id as it was.
	 */
	public void setEnvironment(Environment environment) {
		setHomeUrl(environment.getHomeUrl());
		this.mqttHost=environment.getMqttHost();
		this.mqttPort=environment.getMqttPort();
		this.mqtt_SSL=environment.isMqtt_SSL();
		
	}
}
