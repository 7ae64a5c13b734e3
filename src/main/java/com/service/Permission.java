package com.service;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Permission {

    private int id; // Resource ID inside data base
    private String username; // Username who own the permission
    private String nick; // Nick provide by the resource administrator
    private String deviceId; // Device ID linked to the username
    private String status; // Permission status (string 2 character format)
    private String roleOnDevice; // Device role of the user on the permission
    private String userId; // User Id of the resource owner
    private ServiceKeyStore keyStore; // Authentication key for device

    private ServiceConnection serviceConnectionContext; // Connection endpoint binded to the resource

    // Values of roleOnDevice attribute: Device types
    public static final String DEVICE_ADMINISTRATOR     = "ADM";    // Device administrator
    public static final String DEVICE_USER              = "USR";    // Device user
    public static final String DEVICE_SUPERA            = "SUP";    // Device super administration

    // status attribute values: Permission status
    public static final String PERMISSION_STATUS_NEW        = "NW";     // Permission Not enabled yet
    public static final String PERMISSION_STATUS_ENABLED    = "EN";     // Key enabled
    public static final String PERMISSION_STATUS_DISABLED   = "DI";     // Key disabled
    public static final String PERMISSION_STATUS_IMPORT     = "IM";     // Key import from external device
    public static final String PERMISSION_STATUS_DELETED    = "DL";     // Deleted key (cannot be used)
    public static final String PERMISSION_STATUS_INVALID    = "IN";     // Permission invalid

    /**
     * Function to fill JSON data of a permission into attributes of the actual
     * object.
     *
     * @param js        JSON object containing the permission data
     * @throws org.json.JSONException Throws an exception if there is an error
     *                                in the JSON format
     */
    private void fromJsonToPermission(JSONObject js) throws JSONException {
        this.username = js.getString("username");
        this.nick = js.getString("nick");
        this.id = js.getInt("idx");
        this.status = js.getString("status");
        this.roleOnDevice = js.getString("role-on-device");
        this.deviceId = js.getString("deviceId");
        this.userId = js.getString("userId");

        if (!js.isNull("keyStore")) {
            JSONObject keyStoreJson = (JSONObject) js.get("keyStore");
            this.keyStore = new ServiceKeyStore(keyStoreJson);
        }
    }

    /**
     * This method checks if all required attributes for the permission are
     * properly filled
     *
     * @return True if all permission attributes contains valid data, false
     *         otherwise
     */
    private boolean isComplete() {
        boolean out = false;

        if ((userId != null) && (username != null) && (roleOnDevice != null) && (status != null) && (deviceId != null)) {
            out = true;
        }

        return out;
    }

    /**
     * This method creates an empty permission object and associates it to the
     * cloud service connection context. It may be used to create a new
     * permission, but the rest of the object attributes must be filled
     * individually.
     *
     * @see Permission(String username, String deviceId, boolean getKeyStore,
     * ServiceConnection serviceConnectionContext)
     *
     * @param serviceConnectionContext server connection context
     */
    public Permission(ServiceConnection serviceConnectionContext) {
        this.serviceConnectionContext = serviceConnectionContext;
    }

    /**
     * This method is used to obtain the data of an existing permission from the
     * server using the proforma parameters. It gets the permission object ID
     * and, if requested, the related keyStore.
     *
     * @param username          Device user name
     * @param deviceId          Device identifier
     * @param getKeyStore       true is the related keyStore should be added to
     *                          the permission object
     * @param serviceConnectionContext server connection data
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     */
    public Permission(String username, String deviceId, boolean getKeyStore, ServiceConnection serviceConnectionContext)
            throws ServerException, ServiceException {
        if (null != serviceConnectionContext) {
            this.serviceConnectionContext = serviceConnectionContext;

            String endPointUrl = ServiceConnection.getHomeUrl() + "permission/username/"
                    + username + "/deviceId/" + deviceId
                    + "/getKeyStore/" + getKeyStore;
            try {
                URL url = new URL(endPointUrl);
                String jsonString = serviceConnectionContext.get(url, true);
                JSONObject json = new JSONObject(jsonString);

                fromJsonToPermission(json);
            } catch (MalformedURLException ex) {
                ServiceLogger.console(ex.getMessage());
                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
            } catch (JSONException ex) {
                ServiceLogger.console(ex.getMessage());
                throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
            }
        }
    }

    /**
     * This method creates a new permission object filling all attributes using
     * the JSON object received as a parameter. This kind of permission objects
     * are not assigned to a server connection context and, therefore, cannot be
     * used to add, modify, delete or control on the server.
     *
     * @param js JSON object containig all the permission data to fill into the
     *           permission object
     *
     * @see Permission(JSONObject js, ServiceConnection serviceConnectionContext)
     */
    public Permission(JSONObject js)         {
        try {
            fromJsonToPermission(js);
        } catch (JSONException ex) {
            ServiceLogger.console(ex.getMessage());
            throw ex;
        }
    }

    /**
     * This method creates a new permission object filling all attributes using
     * the JSON object received as a parameter and assigning a connection
     * context to the resource. The assignation of than connection context
     * allows to use it to communicate with the server to create, modify, delete
     * or control the resource.
     *
     * @param js                      JSON object containig all the permission
     *                                data to fill into the permission object
     * @param serviceConnectionContext server connection context
     */
    public Permission(JSONObject js, ServiceConnection serviceConnectionContext) {
        this(js);

        this.serviceConnectionContext = serviceConnectionContext;
    }

    /**
     * The method adds a new permission to the device using the device initial
     * key as authentication data.
     *
     * @param deviceInitialKey  device initial key used in the request path
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public void assign(String deviceInitialKey) throws ServiceException, ServerException {

        if (!isComplete()) {
            // Could not assign device permission
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission/auth/" + deviceInitialKey;

        try {
            URL url = new URL(endPointUrl);
            this.serviceConnectionContext.post(url, this.toJsonObject(), true);
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }
    }
    
    /**
     * The method adds a new permission to the device using the authentication
     * data of the permission administrator.
     *
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public void assign() throws ServiceException, ServerException {

        if (!isComplete()) {
            // Could not assign device permission
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission/";

        try {
            URL url = new URL(endPointUrl);
            this.serviceConnectionContext.post(url, this.toJsonObject(), true);
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }
    }

    /**
     * The method sends the properties of the permission to the server to
     * modify it.
     *
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public void update() throws ServiceException, ServerException {

        if (!this.isComplete()) {
            // Could not update device permission
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission/";

        try {
            URL url = new URL(endPointUrl);
            this.serviceConnectionContext.put(url, this.toJsonObject(), true);
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

    }

    // Setters for permission attributes
    // 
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

    public void setKeyStore(ServiceKeyStore keyStore) {
        this.keyStore = keyStore;
        this.keyStore.setIdx(this.id);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setConnectionContext(ServiceConnection serviceConnectionContext) {
        this.serviceConnectionContext = serviceConnectionContext;
    }

    // Getters for permission attributes
    // 
    public String getDeviceId() {
        return this.deviceId;
    }

    public ServiceKeyStore getKeyStore() {
        return this.keyStore;
    }

    public String getUsername() {
        return this.username;
    }

    public String getNick() {
        return this.nick;
    }

    public String getStatus() {
        return this.status;
    }

    public String getRoleOnDevice() {
        return this.roleOnDevice;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * The method requests a new JSON Web Token (JWT) for the device using the
     * given authentication data.
     *
     * @param authenticationData authentication data string used in the
     *                           request path
     * @return             JWT string
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public String getJwt(String authenticationData) throws ServiceException, ServerException {

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission/deviceId/"
                + this.deviceId + "/auth/" + authenticationData + "/jwt";

        String jwtString = "";
        try {
            URL url = new URL(endPointUrl);
            jwtString = this.serviceConnectionContext.get(url, true);
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

        return jwtString;
    }

    /**
     * The method deletes the permission of the username on the device.
     *
     * @return Number of deleted permissions returned by the server.
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public int delete() throws ServiceException, ServerException {

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission/username/"
                + username + "/deviceId/" + deviceId;
        int count = 0;
        try {
            URL url = new URL(endPointUrl);
            String out = this.serviceConnectionContext.delete(url, true);
            count = Integer.parseInt(out);
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

        return count;
    }

    /**
     * This method creates a string with the JSON format describing the
     * permission.
     *
     *
     * @return A string with the JSON formated permission
     */
    public String toJsonString() {
        // Each text is quoted and escaped; an unset one is written as "".
        String out = "{ \"idx\": " + this.id
                + ",  \"username\": " + JSONObject.quote(this.username)
                + ",  \"nick\": " + JSONObject.quote(this.nick)
                + ",  \"role-on-device\": " + JSONObject.quote(this.roleOnDevice)
                + ",  \"status\": " + JSONObject.quote(this.status)
                + ",  \"deviceId\": " + JSONObject.quote(this.deviceId)
                + ",  \"userId\": " + JSONObject.quote(this.userId)
                + ",  \"keyStore\": ";

        if (null != this.keyStore) {
            out += this.keyStore.toJSONString();
        } else {
            out += "null";
        }

        out += "}";
        return out;
    }

    /**
     * This method creates a JSON Object with the data of the permission object
     *
     *
     * @return A JSON Object
     * @throws JSONException if the JSON String has an error in its format
     */
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(this.toJsonString());
    }
    
    // Methods to get permission status (tow character status description)
    // 
    public boolean isNew() {
        boolean out = false;
        if (0 == this.status.compareTo(PERMISSION_STATUS_NEW)) {
            out = true;
        }

        return out;
    }

    public boolean isImport() {
        boolean out = false;
        if (0 == this.status.compareTo(PERMISSION_STATUS_IMPORT)) {
            out = true;
        }

        return out;
    }

    public boolean isDeleted() {
        boolean out = false;
        if (0 == this.status.compareTo(PERMISSION_STATUS_DELETED)) {
            out = true;
        }

        return out;
    }

    public boolean isDisabled() {
        boolean out = false;
        if (0 == this.status.compareTo(PERMISSION_STATUS_DISABLED)) {
            out = true;
        }

        return out;
    }

    public boolean isEnabled() {
        boolean out = false;
        if (0 == this.status.compareTo(PERMISSION_STATUS_ENABLED)) {
            out = true;
        }

        return out;
    }

    public boolean isInvalid() {
        boolean out = false;
        if (0 == this.status.compareTo(PERMISSION_STATUS_INVALID)) {
            out = true;
        }
        return out;
    }
}
