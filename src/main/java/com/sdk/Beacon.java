package com.sdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * Local copy of a beacon object held on the device. Fields hold hex strings as read from the
 * response, and name stays hex-encoded.
 */
public class Beacon implements Serializable 
{
	/**
	 * Name length in bytes. Its hex form is 64 digits, matching the 0x20 length read in
	 * syncroFields.
	 */
	private static final int MAX_NAME_SIZE = 32;

	private String objectId;
	private String securityDomainID;
	private String status;
	private String name;
	private String mode;
	private String k;
	private String crossTime;
	private String beaconId;
	
    /**
     * Two-hex-digit status values for setStatus.
     */
    public static final String SE_BEACON_ENABLED = "AA";
    public static final String SE_BEACON_DISABLED = "55";
	
    /**
     * Object tag a beacon reports. syncroFields rejects any other value.
     */
    public static final String TAG = "000B";
    
	public static final String SE_BEACON_MODE_EID = "01";
	
	public static final String SE_NULL_BEACON_ID = "FFFFFFFE";

	/**
	 * Reads the object by id and overwrites every local field, so objectId must already be set.
	 */
	public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException
	{
		 String expectedRes;
		 
		 Command c = new Command();
		 
		 // Lengths must add up. The fields in the APDU response take 4+6+6+3+3+3+3+18+34 = 80
		 // bytes; with the 4-byte status word that is 84 = 0x54. The outer block holds 10 for the
		 // counter, 2+84 for the APDU response and 10 for the MAC: 106 = 0x6A. Changing any field
		 // width means changing both lengths.
		 expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "6A" +
				 String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" + /* Transaction Counter */
				 String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "54" + /* APDU Response */
				     	
				           	 String.format("%02X", Atlv.DATA_TAG_OBJECT_TAG) +	"02" +  "????" + /*  Object Tag */
			     	 		 String.format("%02X", Atlv.DATA_TAG_OBJECT_ID ) + "04" +  "????????" + /* Object Id  */
					    	 String.format("%02X", Atlv.DATA_TAG_SD_ID) + "04" +  "????????" + /*  Security Domain */
					    	 String.format("%02X", Atlv.DATA_TAG_STATUS) + "01" + "??" + /* Status */
					    	 
					    	 String.format("%02X", Atlv.DATA_TAG_BEACON_MODE )  + "01" + "??" + /* Mode */
					    	 String.format("%02X", Atlv.DATA_TAG_BEACON_K)  + "01" + "??" + /* K */
					    	 String.format("%02X", Atlv.DATA_TAG_BEACON_CROSS_TIME)  + "01" + "??" + /* Cross Time */	
					    	 String.format("%02X", Atlv.DATA_TAG_BEACON_IDENTIFIER )  + "10" + "????????????????????????????????" + /* Beacon Id  */	
					    	 String.format("%02X", Atlv.DATA_TAG_NAME )  + "20" + "????????????????????????????????????????????????????????????????" + /* Name */		    	 		    				    			    	
					    	 
				 "86029000" + /* Status Word */
				/* MAC TLV */
				String.format("%02X", Atlv.DATA_TAG_MAC) + "08" +"????????????????";	/* MAC */
		 Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);

		 apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);

		 c.description = "Syncronizing Beacon Object:: " + this.objectId;
		 c.requester  = requester;

		 c.execute(apdu.toString(),expectedRes);
        
		 String tag =  c.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
	     // An id that belongs to another kind of object fails here, before any local field is
	     // touched.
	     if (0 != tag.compareTo(TAG)) 
	     {
	    	 ObjectException e = new ObjectException();
	         /* wrong object tag */
	         e.reason = ObjectException.TAG_MISMATCH_ERROR;
	         throw e;
	     }
	         
	     // Fields are copied only after the tag check, so a rejected reply leaves the old values
	     // in place.
	     this.objectId=c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
	     this.securityDomainID=c.getResponse(Atlv.DATA_TAG_SD_ID);
	     this.status=c.getResponse(Atlv.DATA_TAG_STATUS);
    	 
	     this.name = c.getResponse(Atlv.DATA_TAG_NAME);
	     this.mode = c.getResponse(Atlv.DATA_TAG_BEACON_MODE);
	     this.k = c.getResponse(Atlv.DATA_TAG_BEACON_K);
	     this.beaconId = c.getResponse(Atlv.DATA_TAG_BEACON_IDENTIFIER);
	     this.crossTime = c.getResponse(Atlv.DATA_TAG_BEACON_CROSS_TIME);
		 return;
	 }
	
	/**
	 * Creates a new beacon object.
	 * @param requester user requesting the operation.
	 * @throws CommandErrorException if the transaction failed due to a command evaluation error.
	 */
	public Beacon(User requester) throws CommandErrorException, ObjectException, IOException {
		 Command c = new Command();
	        
		 Apdu apduObject = new Apdu(Apdu.CREATE_SE_BEACON_APDU);
		 
		 // The create reply carries only the object id. The 6-byte id TLV plus the 4-byte status
		 // word make 0x0A, and 10 + 12 + 10 = 32 = 0x20 overall.
		 String expectedRes = "";
		 
		 /* Expected Response */
		 expectedRes =  	String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "20" + /* Response */
							String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" + /* T Counter*/
			  	  			String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE ) + "0A" +  /* APDU Response*/ 
					    	String.format("%02X", Atlv.DATA_TAG_OBJECT_ID )+ "04" + "????????86029000" + /*  Object Id*/ 
					    	/* MAC */
					    	String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????"; /* MAC */      

		 c.description = "Create Beacon";
		 c.requester  = requester;
		 c.execute(apduObject.toString(),expectedRes);

		 this.objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
		 
		 // The create reply holds no other field, so this read fills them. Without it the other
		 // fields stay null and update cannot build its command.
		 syncroFields(requester);
		 Logger.detail("Created Beacon with ObjecID: " + this.objectId);
	 }

	/**
	 * Attaches to an existing object: no create command is sent, and beaconId is used as the
	 * object id.
	 */
	public Beacon(User requester, String beaconId) throws CommandErrorException, ObjectException, IOException {
		this.objectId = beaconId;

		syncroFields(requester);
		Logger.detail("Created Local Beacon object with ObjecID: " + objectId);
	}
	
	
	 /**
	  * Gets the beacon object's id.
	  * @return object's id
	  */
	 public String getObjectId() {     
		 return objectId;
	 }

	 /**
	  * Gets the beacon object's name.
	  * @return object's name
	  */
	 public String getName() {     
		 // name is held hex-encoded and is decoded on each call.
		 return Util.hexStringtoAscii(name);
	 }

	 /**
	  * Gets the beacon object's security domain.
	  * @return object's security domain
	  */
	 public String getSecurityDomain() {     
		 return securityDomainID;
	 }

	 /**
	  * Gets the beacon object's beacon mode.
	  * @return object's beacon mode
	  */
	 public String getMode() {     
		 return mode;
	 }
	 
	 /**
	  * Gets the beacon object's rotation exponent.
	  * @return object's rotation exponent
	  */
	 public String getRotationExponent() {     
		 return k;
	 }
	 
	 /**
	  * Gets the beacon object's status.
	  * @return object's status
	  */
	 public String getStatus() {     
		 return status;
	 }
	 
	 /**
	  * Gets the beacon object's beacon id.
	  * @return object's beacon id
	  */
	 public String getBeaconId() {     
		 return beaconId;
	 }
	 
	 /**
	  * Gets the beacon object's beacon crossing time.
	  * @return object's beacon crossing time
	  */
	 public String getCrossTime() {     
		 return crossTime;
	 }
	 
	 /**
	  * Updates the object with current values.
	  * @param requester user requesting the operation.
	  * @throws CommandErrorException if the transaction failed due to a command evaluation error.
	  */
	 public void update(User requester) throws CommandErrorException, IOException {
		 // Sends every field in one update, so all must have been read or set first. Each
		 // substring throws if a field is shorter than its fixed width. Name goes as 64 hex digits
		 // (32 bytes), beacon id as 32 (16 bytes), and the rest as one byte each.
		 Command c = new Command();
		 Apdu apdu = new Apdu(Apdu.UPDATE_BEACON_APDU);
	        
		 apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID , objectId);
		 apdu.addTlv(Atlv.DATA_TAG_STATUS , status.substring(0, 2));	    
		 apdu.addTlv(Atlv.DATA_TAG_NAME, name.substring(0, 2*MAX_NAME_SIZE));
		 apdu.addTlv(Atlv.DATA_TAG_BEACON_MODE , mode.substring(0, 2));
		 apdu.addTlv(Atlv.DATA_TAG_BEACON_K , k.substring(0, 2));
		 apdu.addTlv(Atlv.DATA_TAG_BEACON_CROSS_TIME , crossTime.substring(0, 2));
		 apdu.addTlv(Atlv.DATA_TAG_BEACON_IDENTIFIER , beaconId.substring(0, 2*16));

		 String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;
		
		 c.description = "Update Beacon Object";
		 c.requester = requester;	        
		 String apduString = apdu.toString();
		 c.execute(apduString,expectedRes);
	 }
	 
	 /**
	  * Sets Identity Key
	  * @param requester user requesting the operation.
	  * @throws CommandErrorException if the transaction failed due to a command evaluation error.
	  */
	 public void setIdentityKey(User requester, String identityKey) throws CommandErrorException, IOException {
		 Command c = new Command();
		 
		 // The key must be exactly 32 hex digits, 16 bytes. Anything else is rejected before a
		 // command is built. The key is sent at once and kept in no field, unlike the values the
		 // setters change.
		 if(16*2 != identityKey.length()) {
			 throw new CommandErrorException();
		 }
		 Apdu apdu = new Apdu(Apdu.UPDATE_BEACON_APDU);
	        
		 apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID , objectId);
		 // DATA_TAG_BEACON_ID_KEY	    
		 apdu.addTlv(Atlv.DATA_TAG_BEACON_ID_KEY, identityKey.substring(0, 2*16));

		 String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;
		
		 c.description = "Set Identity Key";
		 c.requester = requester;	        
		 String apduString = apdu.toString();
		 c.execute(apduString,expectedRes);
	 }
	 
	 /**
	 * Sets EID Counter
	 * @param requester user requesting the operation.
	 * @throws CommandErrorException if the transaction failed due to a command evaluation error.
	 */
	public void setCounter(User requester, String counter) throws CommandErrorException, IOException {
		Command c = new Command();
		
		 // Exactly 8 hex digits, 4 bytes. It is sent at once and not stored locally.
		 if(4*2 != counter.length()) {
			 throw new CommandErrorException();
		 }
		 Apdu apdu = new Apdu(Apdu.UPDATE_BEACON_APDU);
	        
		 apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID , objectId);
		 // DATA_TAG_BEACON_COUNTER
		 apdu.addTlv(Atlv.DATA_TAG_BEACON_COUNTER , counter.substring(0, 2*4));

		 String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;
		
		 c.description = "Set Counter";
		 c.requester = requester;	        
		 String apduString = apdu.toString();
		 c.execute(apduString,expectedRes);
	 }
	 
	 /**
	  * Sets the object's status to the provided value. The changes are not persisted until method <i>update</i> is called.
	  * @param value new status value
	  */
	 public void setStatus(String value) {
		 // Keeps the first two hex digits. A shorter value throws StringIndexOutOfBoundsException,
		 // and the same holds for mode, rotation exponent and cross time.
		 status = value.substring(0, 2);
	 }

	 /**
	  * Sets the object's name to the provided value. The changes are not persisted until method <i>update</i> is called.
	  * @param value new name value
	  */
	 public void setName(String value) {
		 // Hex-encodes the text against MAX_NAME_SIZE. update later sends exactly the first 64
		 // digits.
		 name=Util.stringToHexAscii(value, MAX_NAME_SIZE);
	 }

	 /**
	  * Sets the object's mode to the provided value. The changes are not persisted until method <i>update</i> is called.
	  * @param value new mode value
	  */
	 public void setMode(String value) {
		 mode = value.substring(0, 2);
	 }

	 /**
	  * Sets the object's beacon id to the provided value. The changes are not persisted until method <i>update</i> is called.
	  * @param value new beacon id value
	  */
	 public void setBeaconId(String value) {
		 // 32 hex digits, the 16-byte width that update sends. Shorter input throws.
		 beaconId = value.substring(0, 32);
	 }
	 
	 /**
	  * Sets the object's rotation exponent to the provided value. The changes are not persisted until method <i>update</i> is called.
	  * @param value new rotation exponent value
	  */
	 public void setRotationExponent(String value) {
		 k = value.substring(0, 2);
	 }
	 
	 /**
	  * Sets the object's beacon crossing time to the provided value. The changes are not persisted until method <i>update</i> is called.
	  * @param value new beacon crossing time
	  */
	 public void setCrossTime(String value) {
		 crossTime = value.substring(0, 2);
	 }
	 

	 /**
     * Deletes this object and all information associated with it, including any outgoing relationships.
     * @param requester user requesting the operation.
	 * @throws CommandErrorException if the transaction failed due to a command evaluation error.
     */
	public void delete(User requester) throws CommandErrorException, IOException {
		 // Local fields keep their values after the object is deleted.
		 Command c = new Command();
		 Apdu apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);
	        
		 apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID , objectId);

		 String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;
		
		 c.description = "Delete Beacon ";
		 c.requester = requester;	        
		 String apduString = apdu.toString();
	
		 c.execute(apduString,expectedRes);
	 }
	 
}
