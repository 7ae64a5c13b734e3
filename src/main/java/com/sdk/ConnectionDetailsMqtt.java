/*
 * Adds MQTT client settings to the connection details: client id, credentials, device id,
 * keepalive and stream security. Keepalive starts at DEFAULT_KEEPALIVE and stream security at TLS;
 * toString appends these to the base description with the password masked.
 */
package com.sdk;

public class ConnectionDetailsMqtt extends ConnectionDetails {
	private String clientId;
	private String username;
	private String password;
	private String deviceId;
	private int keepAliveTime = DEFAULT_KEEPALIVE;
	private int streamSecurity = STREAM_SECURITY_TLS;

	public final static int STREAM_SECURITY_NONE = 0;
	public final static int STREAM_SECURITY_TLS = 1;
	public final static int DEFAULT_KEEPALIVE = 60;

	public String getDeviceId() {
		return deviceId;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public String getClientId() {
		return clientId;
	}

	public String getUserName() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public int getStreamSecurity() {
		return streamSecurity;
	}

	/**
	 * true selects STREAM_SECURITY_TLS, false STREAM_SECURITY_NONE.
	 */
	public void setStreamSecurity(boolean enableSSL) {
		this.streamSecurity = enableSSL ? STREAM_SECURITY_TLS : STREAM_SECURITY_NONE;
	}

	/**
	 * False for a null or empty password.
	 */
	public boolean isPasswordSet() {
		return null != password && !password.equalsIgnoreCase("");
	}

	public void setClientId(String clientIdInput) {
		clientId = clientIdInput;
	}

	public void setUserName(String uName) {
		username = uName;
	}

	public void setPassword(String passwordIn) {
		password = passwordIn;
	}

	/**
	 * Identifies the device associated with the MQTT client.
	 */
	public void setDeviceId(String deviceIdentifier) {
		this.deviceId = deviceIdentifier;
	}

	/**
	 * Sets the keepalive time.
	 */
	public void setKeepAliveTime(int time) {
		this.keepAliveTime = time;
	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append("\n");
		builder.append("- Client ID: "+clientId);
		builder.append("\n");
		builder.append("- Username: "+username);
		builder.append("\n");
		// The password is never printed, only a fixed mask.
		builder.append("- Password: ********");
		builder.append("\n");
		builder.append("- Device ID: "+deviceId);
		builder.append("\n");
		builder.append("- Keep Alive Time: "+keepAliveTime);
		builder.append("\n");
		builder.append("- Stream Security: "+(streamSecurity == STREAM_SECURITY_TLS ? "SSL" : "None"));
		return builder.toString();
	} 

}
