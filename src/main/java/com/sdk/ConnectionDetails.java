/*
 * Serializable holder for a port, host name and bearer code, whose toString prints these with a
 * readable bearer name.
 */
package com.sdk;

import com.service.ServerException;
import com.service.ServiceException;

import java.io.Serializable;

public class ConnectionDetails implements Serializable {
	private int portNumber;
	private String hostName;
	private String bearer;
	private int mode;

	/**
	 * Bearer codes are two-digit strings, matched by the switch in toString.
	 */
	public static final String BEARER_ETHERNET = "01";
	public static final String BEARER_WIFI = "02";
	public static final String BEARER_RS485 = "03";
	public static final String BEARER_MQTT_OVER_ETHERNET = "04";

	public String getBearer() {
		return bearer;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return portNumber;
	}

	public void setBearer(String bearerIn) {
		bearer = bearerIn;
	}

	public void setHostName(String host) {
		hostName = host;
	}

	public void setPort(int port) {
		portNumber = port;
	}
	
	public void renew() throws ServerException, ServiceException {
		
	}
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder(); 
		builder.append("-------------------------------------"); 
		builder.append("\n");
		builder.append("- Port number "+portNumber); 
		builder.append("\n");
		builder.append("- Host name: "+hostName);
		builder.append("\n");
		builder.append("- Connection mode "+mode);
		builder.append("\n");
		String bearerName;
		// String.valueOf turns a null bearer into "null", so it reaches the default case instead
		// of throwing in the switch.
		switch (String.valueOf(bearer)) {
			case ConnectionDetails.BEARER_ETHERNET:
				bearerName = "Ethernet";
				break;
			case ConnectionDetails.BEARER_WIFI:
				bearerName = "WiFi";
				break;
			case ConnectionDetails.BEARER_RS485:
				bearerName = "Serial";
				break;
			case ConnectionDetails.BEARER_MQTT_OVER_ETHERNET:
				bearerName = "MQTT";
				break;
			default:
				bearerName = "undefined";
				break;
		}
		builder.append("- Bearer: "+bearerName);
		return builder.toString();
	}
}
