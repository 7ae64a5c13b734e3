/*
 * Holds one permission entry that links a user to a device, with the user's role on it, a status
 * and a store-on-server flag. An instance is filled either by the setters or by the JSON
 * constructor, which reads every field from fixed keys in one pass. toJsonString writes those same
 * keys back, and toJsonObject parses that string, so the two key sets must stay in step. The
 * status and role checks compare the stored strings against constants on Permission.
 */
package com.service;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionOverview implements Cloneable {

	// ------ ATTRIBUTES ------

	private String username;
	private String nick;
	private String deviceId;
	private String status;
	private String roleOnDevice;
	private String userId;
	private String deviceName;
	private String imageFileName;
	private boolean storeKeyOnServer;

	// ---- PRIVATE METHODS ----
	private void fromJsonToPermission(JSONObject json) throws JSONException {

		// Every key is required: a missing key makes getString or getBoolean throw JSONException,
		// and the fields after it are not read.
		username = json.getString("username");
		nick = json.getString("nick");
		deviceName = json.getString("device-name");
		imageFileName = json.getString("image-filename");
		status = json.getString("status");
		roleOnDevice = json.getString("role-on-device");
		deviceId = json.getString("deviceId");
		userId = json.getString("userId");
		// getBoolean also accepts the strings "true" and "false", which is what lets the quoted
		// value written by toJsonString be read back.
		storeKeyOnServer = json.getBoolean("store-on-server");

	}

	// quotes and escapes a value for JSON, a null value becomes "null"
	private static String quote(String value) {
		return JSONObject.quote(String.valueOf(value));
	}

	// ------ CONSTRUCTOR (S) -------

	public PermissionOverview() {
		super();
	}

	/**
	 * Parse errors are logged and passed on, so no partly filled object is made.
	 */
	public PermissionOverview(JSONObject json) {
		super();
		// from JSON Object To PermissionOverview
		try {
			fromJsonToPermission(json);

		}

		catch (JSONException e) {
			ServiceLogger.console(e.getMessage());
			// JSONException is unchecked here, so rethrowing it needs no throws clause;
			// PermissionOverviewList catches it when it builds entries.
			throw e;
		}
	}

	// ----- SETTER (S) ------
	public void setUsername(String username){
		this.username = username;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setRoleOnDevice(String role) {
		this.roleOnDevice = role;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public void setStoreOnServer(boolean storeOnServer) {
		this.storeKeyOnServer = storeOnServer;
	}

	// ------- GETTER(S) -------
	public String getNick() {
		return nick;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public String getUsername() {
		return username;
	}

	public String getStatus() {
		return status;
	}

	public String getRoleOnDevice() {
		return roleOnDevice;
	}

	public String getUserId() {
		return userId;
	}

	public boolean getStoreOnServer() {
		return storeKeyOnServer;
	}

	// ------- (JSON) SERVICE METHODS ------
	public String toJsonString() {

		// Text fields go through quote, so a null field is written as the JSON string "null"
		// rather than JSON null, and reads back as that text. The flag alone is written as a
		// quoted string, for example "store-on-server": "true".
		return "{ " + 
				"\"username\": " + quote(this.username) + ", " +
				"\"nick\": " + quote(this.nick) + ",  " +
				"\"deviceId\": " + quote(this.deviceId) + ",  " + 
				"\"store-on-server\": \"" + this.storeKeyOnServer + "\",  " +
				"\"device-name\": " + quote(this.deviceName) + ",  " +
				"\"image-filename\": " + quote(this.imageFileName) + ",  " +
				"\"status\": " + quote(this.status) + ",  " +
				"\"role-on-device\": " + quote(this.roleOnDevice) + ",  " +
				"\"userId\": " + quote(this.userId) + "} ";

	}

	public JSONObject toJsonObject() throws JSONException {
		// Builds the object by parsing toJsonString, so it holds exactly the keys that method
		// writes, with the flag as a string value.
		JSONObject json = new JSONObject(this.toJsonString());
		return json;
	}
	
	// ---- UTILS -----
	public boolean isNew(){
		boolean out = false;
		// status must be set before any of these status checks, because compareTo on a null status
		// throws NullPointerException.
		if(0 ==	this.status.compareTo(Permission.PERMISSION_STATUS_NEW)){
			out = true;
		}
		
		return out;
	}

	public boolean isImport(){
		boolean out = false;
		if(0 == this.status.compareTo(Permission.PERMISSION_STATUS_IMPORT)){
			out = true;
		}
		
		return out;
	}
	
	public boolean isDeleted(){
		boolean out = false;
		if(0 == this.status.compareTo(Permission.PERMISSION_STATUS_DELETED)){
			out = true;
		}
		
		return out;
	}
	
	public boolean isDisabled(){
		boolean out = false;
		if(0 == this.status.compareTo(Permission.PERMISSION_STATUS_DISABLED)){
			out = true;
		}
		
		return out;
	}
	
	public boolean isEnabled(){
		boolean out = false;
		if(0 == this.status.compareTo(Permission.PERMISSION_STATUS_ENABLED)){
			out = true;
		}
		
		return out;
	}
	
	public boolean isInvalid(){
		boolean out = false;
		if(0 == this.status.compareTo(Permission.PERMISSION_STATUS_INVALID)){
			out = true;
		}
		
		return out;
	}
	
	
	public boolean isSuperA(){
		boolean out = false;
		// roleOnDevice must be non-null for the role checks, as compareTo on null throws
		// NullPointerException.
		if(0 == this.roleOnDevice.compareTo(Permission.DEVICE_SUPERA)){
			out = true;
		}
		
		return out;
	}
	
	public boolean isUser(){
		boolean out = false;
		if(0 == this.roleOnDevice.compareTo(Permission.DEVICE_USER)){
			out = true;
		}
		
		return out;
	}
	
	public boolean isAdmin(){
		boolean out = false;
		// A SuperA role counts as admin too, so isAdmin is true whenever isSuperA is, while isUser
		// matches its one role only.
		if(0 == this.roleOnDevice.compareTo(Permission.DEVICE_SUPERA) ||
		   0 == this.roleOnDevice.compareTo(Permission.DEVICE_ADMINISTRATOR)){
			out = true;
		}
		
		return out;
	}
	// ---- OVERRIDE ----

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies the fields one by one; as they are Strings and a boolean, the copy
		// can be changed through its setters without touching the source.
		return super.clone();
	}

}
