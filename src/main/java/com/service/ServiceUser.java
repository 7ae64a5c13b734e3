package com.service;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User record on the service, read through the attached connection.
 */
public class ServiceUser {
    private final String username;
    private String password;
    private final ServiceConnection serviceConnectionContext;

    public ServiceUser(String username, ServiceConnection serviceConnectionContext) {
        this.username = username;
        this.serviceConnectionContext = serviceConnectionContext;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Reads the user from the server and returns its client id.
     */
    public String getClientId() throws ServiceException, ServerException {
        String endPointUrl = ServiceConnection.getHomeUrl() + "user/username/" + username;

        try {
            URL url = new URL(endPointUrl);
            JSONObject json = new JSONObject(serviceConnectionContext.get(url, true));
            return json.getString("clientId");
        } catch (MalformedURLException | JSONException e) {
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }
    }
}
