/*
 * Fetches the devices matching a role and a status and holds them as a list of ServiceDevice
 * objects that share one connection. The no-argument constructor gives an empty list; the other
 * makes one GET, parses the reply as a JSON array and adds one device per element in array order.
 */
package com.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDeviceList extends ArrayList<ServiceDevice> {

    public ServiceDeviceList(){
    	
    }
   

   /**
    * Role and status go into the path unencoded. Any URL or JSON error, even from one bad entry,
    * aborts the constructor with an invalid-parameters ServiceException, so no partly filled list
    * reaches the caller; an empty array gives an empty list.
    */
   public ServiceDeviceList(String userRoleOnDevice, String statusDevice, ServiceConnection serviceConnectionContext) throws ServiceException, ServerException {
        String endPointUrl;
        String jsonDevicesStr;
        JSONArray devicesArray ;
        JSONObject deviceJson ;



        endPointUrl = ServiceConnection.getHomeUrl() + "device/roleOnDevice/" + userRoleOnDevice + "/status/" + statusDevice ;

        try {
            URL url = new URL(endPointUrl);
            jsonDevicesStr = serviceConnectionContext.get(url, true);

            devicesArray = new JSONArray(jsonDevicesStr);
            int count = devicesArray.length();

            for (int i = 0; i < count; i++) {
                deviceJson = devicesArray.getJSONObject(i);
                // An entry with a missing key throws JSONException, answered below.
                add(new ServiceDevice(deviceJson, serviceConnectionContext));
            }
        } catch (MalformedURLException e) {
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        } catch (JSONException e) {
            ServiceLogger.console(e.getMessage());
            throw new ServiceException(ServiceException.SERVICE_EXCEPTION_INVALID_PARAMETERS);
        }
    }

}
