package com.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permission list class
 */
public class PermissionList {

    private ArrayList<Permission> items;
    private int count;
    private ServiceConnection serviceConnectionContext;

    public static final String DEVICE_ANY_ADMINISTRATOR = "ANY_ADM";
    public static final String ANY = "ANY";
    
    
    /**
     * This method creates an empty permission list object.
     * 
     * @see PermissionList(String roleOnDevice, String status, ServiceConnection serviceConnectionContext) 
     * 
     */
    public PermissionList() {
        this.items = new ArrayList<>();
    }
    
    /**
     * This method is used to obtain the list of permissions of the actual
     * user filtering by device role and permission status.
     * 
     * @param roleOnDevice      Device role to filter the list
     * @param status            Permission status to filter the list
     * @param serviceConnectionContext Connection endpoint definition for the resource
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public PermissionList(String roleOnDevice, String status, ServiceConnection serviceConnectionContext) 
    throws ServiceException, ServerException {
        this.serviceConnectionContext = serviceConnectionContext;
        this.items = new ArrayList<>();

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission//roleOnDevice/"
                + roleOnDevice + "/status/" + status;

        endPointUrl += "/offset/0/limit/65535";

        try {
            URL url = new URL(endPointUrl);
            String jsonString = serviceConnectionContext.get(url, true);

            JSONObject json = new JSONObject(jsonString);
            this.count = json.getInt("total_count");
            String itemsJson = json.getString("items");

            JSONArray itemsArray = new JSONArray(itemsJson);
            int count = itemsArray.length();

            for (int i = 0; i < count; i++) {
                JSONObject itemJson = itemsArray.getJSONObject(i);

                this.items.add (new Permission(itemJson, serviceConnectionContext));
            }
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }
    }

    /**
     * This method is used to obtain the list of all permissions owned by the 
     * actual user and filtering using the parameter values.
     * 
     * @param status            Status value of the returned permissions
     * @param keyType           Type of the returned permission keys
     * @param algo              Algorithm of the returned permission keys
     * @param serviceConnectionContext Connection endpoint definition for the resource
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public PermissionList(String status, String keyType, String algo, ServiceConnection serviceConnectionContext) 
    throws ServiceException, ServerException {
        this.serviceConnectionContext = serviceConnectionContext;
        this.items = new ArrayList<>();

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission/status/"
                + status + "/keyType/" + keyType + "/algo/" + algo;

        endPointUrl += "/offset/0/limit/65535";

        try {
            URL url = new URL(endPointUrl);
            String jsonString = serviceConnectionContext.get(url, true);

            JSONObject json = new JSONObject(jsonString);
            this.count = json.getInt("total_count");
            String itemsJson = json.getString("items");

            JSONArray itemsArray = new JSONArray(itemsJson);
            int count = itemsArray.length();

            for (int i = 0; i < count; i++) {
                JSONObject itemJson = itemsArray.getJSONObject(i);

                this.items.add (new Permission(itemJson, serviceConnectionContext));
            }
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }
    }
    
    public ArrayList<Permission> getItems() {
        return this.items;
    }
    
    public int getTotalCount() {
        return this.count;
    }
    
    /**
     * The method deletes the permission of the username on the device.
     * 
     * @param username              User owner of the permission
     * @param deviceId              Device identifier of the permission
     * @param serviceConnectionContext The server request service connection context.
     * @return                      the number of deleted permissions returned
     *                              by the server
     * @throws ServiceException Throws an exception if there is an error in the
     *                          service parameters
     * @throws ServerException  Throws an exception if there is a network
     *                          connection error or the server does not response
     *                          properly
     */
    public static int delete(String username, String deviceId, ServiceConnection serviceConnectionContext)
    throws ServiceException, ServerException {

        String endPointUrl = ServiceConnection.getHomeUrl() + "permission/"
                + username + "/deviceId/" + deviceId;
        
        int count = 0;
        try {
            URL url = new URL(endPointUrl);
            
            String out = serviceConnectionContext.delete(url, true);
            
            count = Integer.parseInt(out);
        } catch (MalformedURLException ex) {
            ServiceLogger.console(ex.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

        return count;
    }
    
    /**
     * This method creates a JSON Object with the list data.
     * 
     * 
     * @return A JSON Object
     * @throws JSONException if the JSON String has an error in its format
     */
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(this.toJsonString());
    }
    
    /**
     * This method creates a string with the JSON format describing the
     * permission list.
     * The object data are packed using the same keys of the server response:
     * total_count     (list length)
     * items           (array of permissions)
     * 
     * @return A string with the JSON formated list
     */
    public String toJsonString() {
        String itemsString = "[";
        int maxIndex = this.items.size() - 1;
        int i = 0;
            
        for (Permission p : this.items) {
            itemsString += p.toJsonString();
            if (i < maxIndex)
                itemsString += ",";
        
            i++;
        }
        itemsString += "]";
        
        String out = "{ \"total_count\": " + this.count + ", ";

        out += " \"items\": " + itemsString + " ";

        out += "}";
        
        return out;
    }
}
