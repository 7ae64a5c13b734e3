/*
 * Reads any secure-element object by ID and caches its tag, status and name as hex strings. The
 * constructor stores the ID and syncs at once, and syncroFields can be called again to refresh.
 * Fields absent from the reply get defaults, so a missing object reads as tag FF.
 */
package com.sdk;

import java.io.IOException;
import java.io.Serializable;

public class DeviceObject implements Serializable {

    public static final String TAG_INVALID_OBJECT = "FF";
    public static final String NULL_OBJECT_ID = "FFFFFFFE";
    private static final int MAX_NAME_SIZE = 32;
    private final String objectId;
    private String tag;
    private String name;
    private String status;

	/*
     * *********************************************************************
	 * *************************** Constructors ******************************
	 * *********************************************************************
	 */

    public DeviceObject(User requester, String id) throws CommandErrorException, IOException {
        objectId = id;
        this.syncroFields(requester);
        Logger.detail("Created Local objct with Objec ID: " + objectId);
    }

    public void syncroFields (User requester) throws CommandErrorException, IOException {
        Command command = new Command();

        Apdu apdu;

        apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
        apdu.addTlv((byte) 0x01, objectId);

        command.description = "Synchronizing Object:: " + objectId;
        command.requester = requester;

        // the response is not checked; missing fields are handled below
        command.execute(apdu.toString(),null);

        // getResponse results may be null here, since the reply was not checked against a pattern;
        // the defaults below handle that.
        tag = command.getResponse((byte) 0x0C);
        status = command.getResponse((byte) 0x0E);
        name = command.getResponse((byte) 0x08);
        // An absent status becomes an empty string, so getStatus does not return null after a
        // sync.
        if(null == status)
            status = "";
        // in case of FFFFFFFE object, response is empty
        if (null == tag)
            tag = TAG_INVALID_OBJECT;
        // return some status indicating no object created yet
        if (null == name) {
            String text = "";
            if(0 == objectId.compareTo("00000003")){ // special case
                text = "SuperA";
            }else
            if(0 == objectId.compareTo(DeviceObject.NULL_OBJECT_ID)){
                text = "";
            }
            name = Util.stringToHexAscii(text, MAX_NAME_SIZE);
            tag = TAG_INVALID_OBJECT;
        }

    }

    public String getObjectId() {return objectId;}
    public String getStatus() {return status;}
    /**
     * Returns null only before a sync has set the name, since syncroFields always fills it.
     */
    public String getName() {if(null != name) return Util.hexStringtoAscii(name);
    else return null;}
    public String getTag() {return tag;}

}
