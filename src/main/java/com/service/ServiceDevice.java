/*
 * Holds one device's service data (id, name, filename, store-on-server flag, address) and moves it
 * to and from a server through a ServiceConnection. Instances come from a JSON object such as one
 * list entry, from a device id whose data is fetched at once, or empty with only a connection for
 * the setters to fill. update sends the fields as JSON built by toJsonString after complete
 * replaces nulls, getServiceDeviceData reloads them by device id, and delete removes a device. URL
 * and JSON errors are logged and turned into a ServiceException with the invalid-parameters code.
 */
package com.service;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDevice {
    private String deviceId;
    private String name;
    private Address address;
    private ManufacturerData manufacturerData;
    private String filename;
    private boolean storeKeyOnServer;

    /**
     * Connection used by every request; the constructor taking only JSON leaves it null, so
     * update, getServiceDeviceData and deleteDevice need an instance built with a connection.
     */
    private ServiceConnection serviceConnectionContext;

    public static final String SERVICE_DEVICE_STATUS_ENABLED = "EN";
    public static final String SERVICE_DEVICE_STATUS_DISABLED = "DI";


    /**
     * Replaces nulls before serializing, so a missing name or filename is sent as "" and a missing
     * address as an empty object.
     */
    private void complete() {
        if (null == name) {
            name = "";
        }

        if (null == filename) {
            filename = "";
        }

        if (null == address) {
            address = new Address();
        }
    }

    /**
     * Reads every field but the connection; each key must be present or getString and the other
     * getters throw, and store-on-server may be a boolean or the quoted string toJsonString
     * writes, since getBoolean accepts both.
     */
    private void fromJsonToServiceDevice(JSONObject json) throws JSONException {
        deviceId = json.getString("deviceId");
        name = json.getString("name");
        filename = json.getString("filename");
        storeKeyOnServer = json.getBoolean("store-on-server");

        JSONObject jsonAddress = json.getJSONObject("address");

        address = new Address(jsonAddress);

    }


    /**
     * Leaves every data field unset; fill them with the setters, including setDeviceId, before
     * update.
     */
    public ServiceDevice(ServiceConnection serviceConnectionContext) {
        this.serviceConnectionContext = serviceConnectionContext;
    }


    /**
     * A JSON error is logged and passed on, so a bad entry yields no device.
     */
    public ServiceDevice(JSONObject jsonDevice) {
        try {
            fromJsonToServiceDevice(jsonDevice);
        } catch (JSONException e) {
            ServiceLogger.console(e.getMessage());
            throw e;
        }
    }


    /**
     * The JSON is parsed first by the other constructor, then the connection is attached; a JSON
     * error means no object is created.
     */
    public ServiceDevice(JSONObject jsonDevice, ServiceConnection serviceConnectionContext) {
        this(jsonDevice);
        this.serviceConnectionContext = serviceConnectionContext;
    }

    /**
     * Fields are assigned before the fetch because getServiceDeviceData builds its URL from
     * deviceId and sends the request through the connection.
     */
    public ServiceDevice(String deviceId, ServiceConnection serviceConnectionContext) throws ServiceException, ServerException {
        this.deviceId = deviceId;
        this.serviceConnectionContext = serviceConnectionContext;
        getServiceDeviceData();
    }

   public String getDeviceId() {
      return this.deviceId;
    }

    public String getName() {
        return this.name;
    }

    public String getFilename() {
        return this.filename;
    }

    public boolean getStoreOnServer() {
        return this.storeKeyOnServer;
    }

    public Address getAddress() {
        return this.address;
    }

    public ManufacturerData getManufacturerData() {
        return this.manufacturerData;
    }


   public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setStoreOnServer(boolean storeKeyOnServer) {
        this.storeKeyOnServer = storeKeyOnServer;
    }

    public void setAddress(Address address) {
        this.address = address;
    }


   /**
    * Sends the whole device with PUT to a fixed endpoint; the device is identified by the deviceId
    * inside the body, not by the URL.
    */
   public String update() throws ServiceException, ServerException {
        String endPointUrl;

        if(this.deviceId == null){
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }

       // Must run before toJsonObject: a null name or filename becomes "" and a null address an
       // empty Address, so the body never holds those nulls.
       complete();

        endPointUrl = ServiceConnection.getHomeUrl() + "device/service-data" ;

        try {

            URL url = new URL(endPointUrl);
            serviceConnectionContext.put(url, toJsonObject(), true);


            // The put response is not read; success always yields an empty string.
            return "";

        } catch (MalformedURLException e) {
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException e) {
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }


    }


    /**
     * Builds the JSON text by hand; store-on-server is written quoted, so true becomes the string
     * "true", and a null address becomes the literal null.
     */
    public String toJsonString() {
        String out = "{ \"deviceId\": "+ JSONObject.quote(deviceId) +", " +
                " \"name\": "+ JSONObject.quote(this.name) + ", " +
                " \"store-on-server\": \""+ this.storeKeyOnServer + "\", " +
                " \"filename\": "+ JSONObject.quote(this.filename) + ", " +
                " \"address\": ";



        if (null != address) {
            out += address.toJSONString();
        } else {
            out += "null";
        }

        out += "}";

        return out;
    }

    /**
     * Parses the hand-built text back into an object; a JSONException here is mapped to a
     * ServiceException by update.
     */
    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject(toJsonString());
    }




    /**
     * Uses this device's id and connection; the count returned by delete is discarded.
     */
    public  void deleteDevice() throws ServiceException, ServerException {
        delete(deviceId, serviceConnectionContext);
    }

   /**
    * Reloads name, filename, flag and address for the current deviceId, which is kept rather than
    * read from the reply. A reply missing a key raises JSONException after the fields read so far
    * are already set, and it becomes a ServiceException.
    */
   public void getServiceDeviceData() throws ServiceException, ServerException {
        String jsonDevicesStr, endPointUrl;

        // deviceId goes into the path unencoded; a null id puts the text null in the URL.
        endPointUrl = ServiceConnection.getHomeUrl() + "device/deviceId/" + deviceId + "/service-data" ;

        try {
            URL url = new URL(endPointUrl);
            jsonDevicesStr = serviceConnectionContext.get(url, true);
            JSONObject json = new JSONObject(jsonDevicesStr);


            this.setName(json.getString("name"));
            this.setFilename(json.getString("filename"));
            this.setStoreOnServer(json.getBoolean("store-on-server"));

            JSONObject jsonAddress = json.getJSONObject("address");

            address = new Address(jsonAddress);

        } catch (MalformedURLException e) {
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException e) {
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }



    }





    /**
     * Deletes by id without needing an instance and returns the reply parsed as an integer count;
     * a reply that is not a decimal number throws NumberFormatException from parseInt, which is
     * not caught here.
     */
    public static int delete(String deviceId, ServiceConnection serviceConnectionContext) throws ServiceException, ServerException {
        String deleteResponse, endPointUrl;

        endPointUrl = ServiceConnection.getHomeUrl() + "device/deviceId/" + deviceId ;

        try {
            URL url = new URL(endPointUrl);
            deleteResponse = serviceConnectionContext.delete(url, true);

            int count = Integer.parseInt(deleteResponse);

            return count;
        } catch (MalformedURLException e) {
                    ServiceLogger.console(e.getMessage());
                    throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);

                }


    }

}
