/*
 * Extends the MQTT connection details so that the MQTT password is a JWT issued by a service.
 * setJwtAndClId turns the username and password into an authentication key, uses that key to get a
 * JWT and a client id, and then stores the username, JWT and client id as the MQTT credentials.
 * setServerHomeUrl has to be called before setJwtAndClId, because the URL is only applied inside
 * that method. renew works only after setJwtAndClId has created serviceConnection.
 */
package com.connection;

import com.sdk.ConnectionDetailsMqtt;
import com.service.Password;
import com.service.ServerException;
import com.service.ServiceConnection;
import com.service.ServiceException;
import com.service.ServiceUser;

public class ConnectionDetailsMqttWithService extends ConnectionDetailsMqtt {
	private String serverHomeUrl;
	
	ServiceConnection serviceConnection;
	ServiceUser serviceUser =null;

	public ConnectionDetailsMqttWithService()
	{
		serverHomeUrl="";
	}
	
	/**
	 * Set JWT and ClientID using username and password 
	 */
	public void setJwtAndClId(String username,String password) 
			throws ServerException, ServiceException
	{
		Password passwObj = new Password(password,username);
		
		/* getting JWT by using device's username and password */
		serviceConnection=new ServiceConnection();
		serviceConnection.setUsername(username);
		serviceConnection.setPassword(passwObj.getAuthenticationKey());
		// Called through the class rather than the instance, so the URL is set as class-level
		// state of ServiceConnection, not only for this connection.
		ServiceConnection.setHomeUrl(serverHomeUrl);
		String jwt=serviceConnection.getJWT().getJWTToken();
		
		/* getting ClientID from the user service */
		serviceUser=new ServiceUser(username,serviceConnection);
		serviceUser.setPassword(passwObj.getAuthenticationKey());
		String clientId=serviceUser.getClientId();
			
		/* application-level Management */
		this.setUserName(username);
		this.setPassword(jwt);
		this.setClientId(clientId);
	}
	
	@Override
	public void renew() 
			throws ServerException, ServiceException { 
		this.setPassword(serviceConnection.getJWT().getJWTToken());
	}
	
	public void setServerHomeUrl(String url){
		serverHomeUrl = url;
	}
	
	@Override
	public String toString(){
		final StringBuilder sb=new StringBuilder();
		
		sb.append(super.toString());
		sb.append("\n");
		sb.append("- Server Home URL: "+this.serverHomeUrl);
		
		return sb.toString();
	}
	
}
