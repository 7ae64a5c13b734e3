package com.sdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * Local copy of a Door object stored in the SE. Field values are hex strings cached from the last
 * sync or set call. Getters do not contact the SE, and setters only change the local copy until
 * update() is called.
 */
public class Door implements Serializable {


	private String objectId;

	private String status;
	private String name;
	private String securityDomainID;
	private String gpioId;
	private String security;
	private String time;
	private String initial_status;

	private String mode;

	private String deviceExtensionId;
	private String lastOutputValue;
	private String beaconId;
	private String restoreLastOutputValue;

	/**
	 * The limit is in bytes; as hex text the name takes twice as many characters.
	 */
	private static final int MAX_NAME_SIZE = 32;


	public static final String SE_DOOR_ENABLED = "AA";
	public static final String SE_DOOR_DIASABLED = "55";


	/**
	 * Object type code that syncroFields requires in the response's 0x0C field.
	 */
	public static final String TAG = "0003";
	/* Door Status */
	public static final String SE_DOOR_STATUS_LOW = "00000000";
	public static final String SE_DOOR_STATUS_HIGH = "00000001";
	/* Door Mode */
	public static final String SE_DOOR_MODE_ON_OFF = "01";
	public static final String SE_DOOR_MODE_PULSE = "02";
	public static final String SE_DOOR_MODE_TOGGLE = "03";

	/* Door Security */
	public static final String SE_DOOR_SECURITY_PIN = "01";
	public static final String SE_DOOR_SECURITY_NO_PIN = "02";
	public static final String SE_DOOR_SECURITY_FINGERPRINT = "03";
	public static final String SE_DOOR_SECURITY_PIN_EID = "81";
	public static final String SE_DOOR_SECURITY_NO_PIN_EID = "82";
	public static final String SE_DOOR_SECURITY_FINGERPRINT_EID = "83";
	
	public static final String SE_DOOR_VOID_GPIOID = "FF";
	
	

	/* Door Commands */
	public static final String DOOR_COMMAND_SWITCH_ON = "01";
	public static final String DOOR_COMMAND_SWITCH_OFF = "02";
	public static final String DOOR_COMMAND_PULSE = "03";


	/* Door Pulse Initial */
	public static final String SE_DOOR_INITIAL_TIME = "03E8";


	/* IO Expander*/
	public static final String SE_GPIO_0 ="00";
	public static final String SE_GPIO_1 ="01";
	public static final String SE_GPIO_2 ="02";
	public static final String SE_GPIO_3 ="03";
	public static final String SE_GPIO_4 ="04";
	public static final String SE_GPIO_5 ="05";
	public static final String SE_GPIO_6 ="06";
	public static final String SE_GPIO_7 ="07";

	/* Virtual IO Expander*/
	public static final String SE_VIRTUAL_GPIO_0 ="80";
	public static final String SE_VIRTUAL_GPIO_1 ="81";
	public static final String SE_VIRTUAL_GPIO_2 ="82";
	public static final String SE_VIRTUAL_GPIO_3 ="83";
	public static final String SE_VIRTUAL_GPIO_4 ="84";
	public static final String SE_VIRTUAL_GPIO_5 ="85";
	public static final String SE_VIRTUAL_GPIO_6 ="86";
	public static final String SE_VIRTUAL_GPIO_7 ="87";

	public static final String SE_VIRTUAL_GPIO_8 ="88";
	public static final String SE_VIRTUAL_GPIO_9 ="89";
	public static final String SE_VIRTUAL_GPIO_10 ="8A";
	public static final String SE_VIRTUAL_GPIO_11 ="8B";
	public static final String SE_VIRTUAL_GPIO_12 ="8C";
	public static final String SE_VIRTUAL_GPIO_13 ="8D";
	public static final String SE_VIRTUAL_GPIO_14 ="8E";
	public static final String SE_VIRTUAL_GPIO_15 ="8F";

	/*Restore Last Value */
	public static final String SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_FALSE = "00";
	public static final String SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_TRUE = "01";


	/**
	 * This command will syncronize all the fields of the Door in the SE.
	 *
	 * @param requester
	 */
	public void syncroFields(User requester) throws CommandErrorException, ObjectException,
	IOException {
		Command cmd = new Command();

		// Expected response frame: each field is a tag byte, a one-byte length, then two hex
		// characters per value byte, written here as question marks. For example, the name field
		// is tag 08 with length 0x20, so 32 bytes or 64 hex characters. That is the width update()
		// sends.
		String expectedRes = String.format("%02X", (byte) 0x85) +"74"+
				String.format("%02X", (byte) 0x88)+"08????????????????"+
				String.format("%02X", (byte) 0x84)+"5E"+
				String.format("%02X", (byte) 0x0c)+"02????"+
				String.format("%02X", (byte) 0x01)+"04????????"+
				String.format("%02X", (byte) 0x0b)+"04????????"+
				String.format("%02X", (byte) 0xe7)+"04????????"+
				String.format("%02X", (byte) 0x0e)+"01??"+
				String.format("%02X", (byte) 0x10)+"01??"+
				String.format("%02X", (byte) 0x11)+"01??"+
				String.format("%02X", (byte) 0x0f)+"01??"+
				String.format("%02X", (byte) 0x14)+"01??"+
				String.format("%02X", (byte) 0x15)+"02????"+
				String.format("%02X", (byte) 0x56)+"04????????"+
				String.format("%02X", (byte) 0xE2)+"04????????"+
				String.format("%02X", (byte) 0x16)+"01??"+
				String.format("%02X", (byte) 0x08)+"20????????????????????????????????????????????????????????????????"+
				"86029000"+String.format("%02X", (byte) 0x82)+"08????????????????";
		
		Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
		// The object is addressed only by objectId, so the id must be set before this call.
		apdu.addTlv((byte)0x01, objectId);

		cmd.description = "Syncronizing Door Object:: "+objectId;

		cmd.requester = requester;
		cmd.execute(apdu.toString(), expectedRes);

		String doorTag = cmd.getResponse((byte) 0x0c);


		// A response whose type field is not TAG is rejected with reason 1 before any field is
		// assigned, so a failed check leaves this object's cached values unchanged.
		if(0!=doorTag.compareTo(TAG)){
			ObjectException exception = new ObjectException();
			exception.reason = ObjectException.TAG_MISMATCH_ERROR;
			throw exception;
		}
		

		// The id and all other fields are overwritten with what the SE returned, so local edits
		// not yet sent with update() are lost.
		objectId = cmd.getResponse((byte) 0x01);
		securityDomainID = cmd.getResponse((byte) 0x0b);

		status= cmd.getResponse((byte) 0x0e);
		name = cmd.getResponse((byte) 0x08);
		mode = cmd.getResponse((byte) 0x10);
		gpioId = cmd.getResponse((byte) 0x0f);
		initial_status = cmd.getResponse((byte) 0x11);
		security = cmd.getResponse((byte) 0x14);
		time = cmd.getResponse((byte) 0x15);
		beaconId = cmd.getResponse((byte) 0x56);
		deviceExtensionId = cmd.getResponse((byte) 0xe7);
		lastOutputValue =cmd.getResponse((byte) 0xe2);
		restoreLastOutputValue = cmd.getResponse((byte) 0x16);
	}

	/**
	 *
	 * This Command will create a new Door object in the SE.
	 * 
	 * @param requester
	 */


	public Door(User requester) throws CommandErrorException, ObjectException,
			IOException {

		Command cmd = new Command();
		Apdu apduObject = new Apdu(Apdu.CREATE_DOOR_APDU);
		String expectedRes = String.format("%02X", (byte) 0x85) +"20"+
				String.format("%02X", (byte) 0x88)+"08????????????????"+
				String.format("%02X", (byte) 0x84)+"0A"+
				String.format("%02X", (byte) 0x01)+"04????????"+
						"86029000"+String.format("%02X", (byte) 0x82)+"08????????????????";

		cmd.description = "Create Door";
		cmd.requester = requester;
		cmd.execute(apduObject.toString(), expectedRes);
		objectId = cmd.getResponse((byte) 0x01);

		// The create response carries only the new object id. Syncing fills every other field,
		// which update() needs, because it calls substring on each one.
		syncroFields(requester);
		Logger.detail("Created Door with ObjecID: " + objectId);

	}



	/**
	 * The constructor will create a new Door object locally but it will not be
	 * created on the SE.
	 *
	 * @param requester
	 * @param doorId
	 */

	public Door(User requester, String doorId) throws CommandErrorException,
	ObjectException, IOException {

		// Even this local constructor sends a read command to the SE. It throws if the id does not
		// refer to a Door object there.
		objectId = doorId;
		syncroFields(requester);
		Logger.detail("Created Local Door objct with ObjecID: " + objectId);
	}

	public String getObjectId() {
		return objectId;
	}

	public String getName() {
		// The name is stored as hex-encoded bytes and decoded to text here.
		return Util.hexStringtoAscii(name);
	}

	public String getSecurityDomain() {
		return securityDomainID;
	}
	
	public String getGpioId(){
		return gpioId;
	}
	
	public String getSecurity(){
		return security;
	}
	
	public String getPulseDuration(){
		return time;
	}
	
	public String getMode(){
		return mode;
	}

	public String getStatus() {
		return status;
	}

	public String getInitialOutputValue() {
		return initial_status;
	}
	public String getLastOutputValue(){
		return lastOutputValue;
	}


	public String getRestoreLastOutputValue() {

		return restoreLastOutputValue;
	}

	public String getBeaconId() {
		return beaconId;
	}

	public String getDeviceExtensionId() {
		return deviceExtensionId;
	}

	/**
	 * This Command will update the values of this door object in the SE.
	 * 
	 * @param requester
	 */

	public void update(User requester) throws CommandErrorException, IOException {

		Command cmd = new Command();
		// All current local field values are sent in one command, together with the object id.
		Apdu apdu = new Apdu(Apdu.UPDATE_DOOR_APDU);
		apdu.addTlv((byte)0x01, objectId);

		// Every field is cut to the exact width the SE expects. A shorter value throws
		// StringIndexOutOfBoundsException, so the name must hold at least 64 hex characters
		// (MAX_NAME_SIZE * 2).
		apdu.addTlv((byte)0x0e, status.substring(0, 2));
		apdu.addTlv((byte)0x08, name.substring(0,
				MAX_NAME_SIZE * 2));
		
		apdu.addTlv((byte)0x0f, gpioId.substring(0, 2));
		apdu.addTlv((byte)0x14, security.substring(0, 2));
		apdu.addTlv((byte)0x15, time.substring(0, 4));
		apdu.addTlv((byte)0x11, initial_status.substring(0,2));
		
		apdu.addTlv((byte)0x10, mode.substring(0, 2));
		
		apdu.addTlv((byte)0x56, beaconId.substring(0, 8));
		apdu.addTlv((byte)0xe7, deviceExtensionId.substring(0, 8));
		apdu.addTlv((byte)0x16, restoreLastOutputValue.substring(0, 2));
		
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		cmd.description = "Update Door Object";
		cmd.requester = requester;

		String apduHex = apdu.toString();
		cmd.execute(apduHex, expectedRes);
	}


	/**
	 * This function will set the status of the door
	 * 
	 * @param status
	 */

	public void setStatus(String status) {
		// Keeps the first two characters and ignores the rest of a longer value.
		this.status = status.substring(0, 2);
	}

	/**
	 * This function will set the name of the door
	 * 
	 * @param name
	 */

	public void setName(String name){ 
		// The name is converted to hex-encoded form using MAX_NAME_SIZE.
		this.name = Util.stringToHexAscii(name, MAX_NAME_SIZE);
	}
	
	/**
	 * This function will set the Gpio PIN Id of the door
	 * 
	 * @param gpioId
	 */

	public void setGpioId(String gpioId) { 
		this.gpioId = gpioId.substring(0, 2);
	}
	
	/**
	 * This function will set the Gpio PIN Id of the door
	 * 
	 * @param gpioId
	 */

	public void setGpioId(int gpioId) { 
		// The value is stored as two hex digits. For example, 10 becomes "0A" and 0x80 becomes
		// "80" (SE_VIRTUAL_GPIO_0). Only 0 to 255 fit, because update() sends only the first two
		// characters.
		this.gpioId = String.format("%02X", gpioId);
	}
	
	
	/**
	 * This function sets the security of the door 
	 * 
	 * @param security
	 *          "SE_DOOR_SECURITY_PIN"-> Open Door by providing PIN verification   
	 *          "SE_DOOR_SECURITY_NO_PIN - Open Door by not providing PIN verification"
	 *          "SE_DOOR_SECURITY_FINGERPRINT" - Open Door by fingerprint verification"
	 *          "SE_DOOR_SECURITY_PIN_EID" - Open Door by providing PIN verification and Extra ID, by specifying EID while calling setOutputEid 
	 *          "SE_DOOR_SECURITY_NO_PIN_EID" - Open Door by providing EID , by specifying EID while calling setOutputEid.
	 *          "SE_DOOR_SECURITY_FINGERPRINT_EID" - Open Door by providing fingerprint verification and Extra ID, by specifying EID.
	 */

	public void setSecurity(String security) {

		this.security = security.substring(0, 2);
	}
	
	
	/**
	 * This function sets the pulse duration for PULSE Mode
	 * 
	 * @param pulse
	 */

	public void setPulseDuration(String pulse) { 
		this.time = pulse.substring(0, 4);
	}
	/**
	 * This function sets the pulse duration for PULSE Mode
	 * 
	 * @param pulse
	 */

	public void setPulseDuration(int pulse) { 
		// The value is stored as four hex digits. For example, 1000 becomes "03E8", the same as
		// SE_DOOR_INITIAL_TIME. Only 0 to 65535 fit in four digits, and update() sends only the
		// first four characters.
		this.time = String.format("%04X", pulse);
	}
	
	
	/**
	 * This function sets the initial status of the door
	 * 
	 * @param initialStatus
	 */

	public void setInitialOutputValue(String initialStatus) { 
		// Keeps the last two characters, so a status constant like SE_DOOR_STATUS_HIGH
		// ("00000001") becomes "01". The value must have at least two characters.
		this.initial_status = initialStatus.substring(initialStatus.length()-2, initialStatus.length());
		
	}

	/**
	 * This function will set the mode of the door
	 * 
	 * @param mode
	 */

	public void setMode(String mode) { 
		this.mode = mode.substring(0, 2);
	}

	/**
	 * This function will set the restore Last output value.
	 * Valid values are SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_TRUE and SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_FALSE
	 */
	public void setRestoreLastOuptutValue(String restoreLastOutputValue) {
		this.restoreLastOutputValue = restoreLastOutputValue.substring(0, 2);
	}
	
	
	public void setDeviceExtensionId(String deviceExtensionId) {
		// Keeps the first eight hex characters, which is four bytes. A shorter value throws.
		this.deviceExtensionId = deviceExtensionId.substring(0, 8);
	}
	
	
	public void setBeaconId(String beaconId) {
		// Keeps the first eight hex characters, which is four bytes. A shorter value throws.
		this.beaconId = beaconId.substring(0, 8);
	}

	/**
	 * This will Delete the door object from the SE. The operation will be
	 * executed by a specific user.
	 * 
	 * @param requester
	 * @throws ObjectException
	 */

	public void delete(User requester) throws CommandErrorException, ObjectException,
			IOException {

		Command cmd = new Command();

		Apdu apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);
		// After deletion, this instance still holds the old id and cached fields.
		apdu.addTlv((byte)0x01, objectId);

		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		cmd.description = "Delete Door ";
		cmd.requester = requester;

		// Execute
		String apduHex = apdu.toString();
		cmd.execute(apduHex, expectedRes);

	}
	
	/*
	 * Set the Output of the Gpio Pin.
	 */
	
	public String setOutput(User requester, String gpioStatus) throws CommandErrorException, IOException {
		
		Command cmd = new Command();
		String out = "00000000";
		
		// If gpioStatus is shorter than two characters, no command is sent. The method returns
		// "00000000" and leaves lastOutputValue unchanged.
		if (2<= gpioStatus.length()) {
			
			Apdu apdu = new Apdu(Apdu.TRIGGER_DOOR_APDU);
			apdu.addTlv((byte)0x01, objectId);
			// Only the first two characters of gpioStatus are sent.
			apdu.addTlv((byte)0x13, gpioStatus.substring(0, 2));
		
			String expectedRes =  String.format("%02X", (byte) 0x85) +"20"+
					String.format("%02X", (byte) 0x88)+"08????????????????"+
					String.format("%02X", (byte) 0x84)+"0A"+
					String.format("%02X", (byte) 0xE2)+"04????????"+
							"86029000"+String.format("%02X", (byte) 0x82)+"08????????????????";


			cmd.description = "Trigger Door ";
			cmd.requester = requester;
			// Execute
			String apduHex = apdu.toString();
			cmd.execute(apduHex, expectedRes);
			
			// The cached output value is refreshed only after execute returns without throwing.
			lastOutputValue = cmd.getResponse((byte) 0xe2);
			out = lastOutputValue;
		}
		
		return out;
	}
	
	

	/*
	 * Set the Output of the Gpio Pin with Extra ID.
	 */
	public String setOutputEid(User requester, String gpioStatus, String eIDList) throws CommandErrorException, ObjectException, IOException {
		
		Command cmd = new Command();
		String out = "00000000";
		
		if (2<= gpioStatus.length()) {
			
			Apdu apdu = new Apdu(Apdu.TRIGGER_DOOR_APDU);
			apdu.addTlv((byte)0x01, objectId);
			apdu.addTlv((byte)0x13, gpioStatus.substring(0, 2));
			// The EID list is sent as given, with no cut to a fixed width.
			apdu.addTlv((byte)0x57, eIDList);
			
			
			
			String expectedRes = String.format("%02X", (byte) 0x85) +"20"+
					String.format("%02X", (byte) 0x88)+"08????????????????"+
					String.format("%02X", (byte) 0x84)+"0A"+
					String.format("%02X", (byte) 0xE2)+"04????????"+
							"86029000"+String.format("%02X", (byte) 0x82)+"08????????????????";


			cmd.description = "Trigger Door ";
			cmd.requester = requester;
			// Execute
			String apduHex = apdu.toString();
			cmd.execute(apduHex, expectedRes);
			
			
			lastOutputValue = cmd.getResponse((byte) 0xe2);
			out= lastOutputValue;
		}

		return out;
	}
	
	
	
	

	/*
	 * Set the Output of the Gpio Pin with PIN.
	 */
	public String setOutput(User requester, String gpioStatus,  String pin) throws CommandErrorException, IOException {
		
		Command cmd = new Command();
		String out = "00000000";
		
		if (2<= gpioStatus.length()) {
			
			Apdu apdu = new Apdu(Apdu.TRIGGER_DOOR_APDU);
			apdu.addTlv((byte)0x01, objectId);
			apdu.addTlv((byte)0x13, gpioStatus.substring(0, 2));
			// The PIN is sent as given, with no cut to a fixed width.
			apdu.addTlv((byte)0x2e, pin);
		
			String expectedRes = String.format("%02X", (byte) 0x85) +"20"+
					String.format("%02X", (byte) 0x88)+"08????????????????"+
					String.format("%02X", (byte) 0x84)+"0A"+
					String.format("%02X", (byte) 0xE2)+"04????????"+
							"86029000"+String.format("%02X", (byte) 0x82)+"08????????????????";

			cmd.description = "Trigger Door ";
			cmd.requester = requester;
			// Execute
			String apduHex = apdu.toString();
			cmd.execute(apduHex, expectedRes);
			
			lastOutputValue = cmd.getResponse((byte) 0xe2);
			
			out = lastOutputValue;
		}
	
		return out;
	}
	
	
	
	/*
	 * Set the Output of the Gpio Pin with PIN and EID ID.
	 */
	public String setOutputEid(User requester, String gpioStatus, String pin, String eIDList) throws CommandErrorException, ObjectException, IOException {
		
		Command cmd = new Command();
		String out = "00000000";
		
		if (2<= gpioStatus.length()) {
			
			Apdu apdu = new Apdu(Apdu.TRIGGER_DOOR_APDU);
			apdu.addTlv((byte)0x01, objectId);
			apdu.addTlv((byte)0x13, gpioStatus.substring(0, 2));
			apdu.addTlv((byte)0x2e, pin);
			apdu.addTlv((byte)0x57, eIDList);

			
			String expectedRes = String.format("%02X", (byte) 0x85) +"20"+
					String.format("%02X", (byte) 0x88)+"08????????????????"+
					String.format("%02X", (byte) 0x84)+"0A"+
					String.format("%02X", (byte) 0xE2)+"04????????"+
							"86029000"+String.format("%02X", (byte) 0x82)+"08????????????????";

			cmd.description = "Trigger Door ";
			cmd.requester = requester;
			// Execute
			String apduHex = apdu.toString();

			cmd.execute(apduHex, expectedRes);
			
			
			
			lastOutputValue = cmd.getResponse((byte) 0xe2);
			
			out = lastOutputValue;
		}
		
		return out;
	}
	
	
	/*
	 * Get the Output of the Gpio Pin.
	 */
	
	public String getOutput(User requester) throws CommandErrorException, IOException {
		
Command cmd = new Command();
		
		Apdu apdu = new Apdu(Apdu.TELEMETRY_APDU);
		apdu.addTlv((byte)0x01, objectId);
		
		String expectedRes = String.format("%02X", (byte) 0x85) +"20"+
				String.format("%02X", (byte) 0x88)+"08????????????????"+
				String.format("%02X", (byte) 0x84)+"0A"+
				String.format("%02X", (byte) 0xE2)+"04????????"+
						"86029000"+String.format("%02X", (byte) 0x82)+"08????????????????";

				

		cmd.description = "Get GPIO Value";
		cmd.requester = requester;
		// Execute
		String apduHex = apdu.toString();
		cmd.execute(apduHex, expectedRes);
		// This read also updates the cached value returned by getLastOutputValue().
		lastOutputValue = cmd.getResponse((byte) 0xe2);
		
		return  lastOutputValue;
	}

}
