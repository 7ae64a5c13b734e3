/*
 * Wraps a device extender object held on the secure element and drives it with APDU commands
 * through Command: create, read back, update, set a PIN and delete. Both constructors build a
 * RemoteAuthenticator from the master key and the requester's device ID, then call syncroFields.
 * syncroFields reads the object by ID and caches its fields as hex strings. The setters change
 * only these cached values, so update must be called afterwards to write status, name, remote
 * device ID, remote user ID and bearer back to the element.
 */
package com.sdk;

import java.io.IOException;

public class DeviceExtender {
	private String objectId;
	private String securityDomainID;
	private String name;
	private String status;
	private String remoteUserId;
	private String remoteDeviceId;
	/**
	 * Final and assigned in both constructors before syncroFields runs; syncroFields then copies
	 * the tag 0x04 value from the read response into it with setObjectID.
	 */
	private final RemoteAuthenticator raoObject;
	private String bearer;

	/**
	 * Name length in characters for setName; as hex that is 64 digits, the length update sends and
	 * the 0x20-byte name field syncroFields expects.
	 */
	private static final int MAX_NAME_SIZE = 32;

	/*
	 * *********************************************************************
	 * *************************** Constants ******************************
	 * *********************************************************************
	 */
	public static final String SE_DEVICE_EXTENDER_ENABLED = "AA";
	public static final String SE_DEVICE_EXTENDER_DIASABLED = "55";
	public static final String SE_DEVICE_EXTENDER_BEARER_ETHERNET = "01";
	public static final String SE_DEVICE_EXTENDER_BEARER_RS485 = "03";
	public static final String TAG = "000E";
	public static final String SE_NULL_DEVICE_EXTENDER_OBJECT_ID = "FFFFFFFE";

	/**
	 * Opens an object that already exists under objectId. Keys are activated before syncroFields,
	 * so the authenticator receives its object ID only after activation.
	 */
	public DeviceExtender(User creator, String objectId, String masterKey)
			throws CommandErrorException, ObjectException, IOException {
		// only for a local Device Extender object
		raoObject = new RemoteAuthenticator(masterKey, creator.getDevice()
				.getDeviceId());
		raoObject.activateDerivedKeys();
		this.objectId = objectId;
		syncroFields(creator);
		Logger.detail("Created Local Device Extender objct with ObjecID: "
				+ this.objectId);
	}

	/**
	 * Creates a new object: sends the derived KIC and KID as tags 0x90 and 0x91, takes the new ID
	 * from tag 0x01 of the reply, activates keys for it and then reads the object back.
	 */
	public DeviceExtender(User creator, String masterKey)
			throws CommandErrorException, ObjectException, IOException {
		Command command = new Command();
		// create new SE object
		raoObject = new RemoteAuthenticator(masterKey, creator.getDevice()
				.getDeviceId());
		Apdu apduObject = new Apdu(Apdu.CREATE_SE_DEVICE_EXTENDER_APDU);

		// Nested TLV pattern with lengths that add up: 0x84 length 0x0A = 10 covers 01 04 plus 4
		// ID bytes (6) and 86 02 9000 (4). 0x85 length 0x20 = 32 covers 88 (10), 84 (12) and 82
		// (10).
		String expectedRes = String.format("%02X", (byte) 0x85)
				+ "20" + String.format("%02X", (byte) 0x88) + "08"
				+ "????????????????" + String.format("%02X", (byte) 0x84)
				+ "0A" + String.format("%02X", (byte) 0x01)
				+ "04????????" + "86029000"
				+ String.format("%02X", (byte) 0x82) + "08"
				+ "????????????????";

		command.description = "Create Device Extender";
		command.requester = creator;

		// derived KIC
		apduObject.addTlv((byte) 0x90, raoObject.getDerivedKic());
		// derived KID
		apduObject.addTlv((byte) 0x91, raoObject.getDerivedKid());

		command.execute(apduObject.toString(), expectedRes);
		// The object ID exists only after the create command succeeds, which is why key activation
		// and the sync come after this line.
		this.objectId = command.getResponse((byte) 0x01);
		raoObject.activateDerivedKeys(); // Re calculate keys for the obtained object
		syncroFields(creator);

		Logger.detail("Created Device Extender with ObjecID: " + this.objectId);

	}

	public void syncroFields(User creator) throws CommandErrorException,
			ObjectException, IOException {
		// get device extender info
		String expectedRes;
		Command command = new Command();
		// 0x84 length 0x52 = 82 is the sum of the inner fields: 0C 4, 01 6, 0B 6, 0E 3, E4 10, 04
		// 6, E6 6, 08 34, E9 3, 86 4. 0x85 length 0x68 = 104 = 10 + 84 + 10.
		expectedRes = String.format("%02X", (byte) 0x85)
				+ "68"
				+ String.format("%02X", (byte) 0x88)
				+ "08"
				+ "????????????????"
				+ String.format("%02X", (byte) 0x84)
				+ "52"
				+ String.format("%02X", (byte) 0x0C)
				+ "02" // Object tag
				+ "????"
				+ String.format("%02X", (byte) 0x01)
				+ "04" // Object ID
				+ "????????"
				+ String.format("%02X", (byte) 0x0B)
				+ "04" // Security Domain ID
				+ "????????"
				+ String.format("%02X", (byte) 0x0E)
				+ "01" // Status
				+ "??"
				+ String.format("%02X", (byte) 0xE4)
				+ "08" // Remote Device ID
				+ "????????????????"
				+ String.format("%02X", (byte) 0x04)
				+ "04" // Remote Authenticator Object ID
				+ "????????"
				+ String.format("%02X", (byte) 0xE6)
				+ "04" // Remote User ID
				+ "????????"
				+ String.format("%02X", (byte) 0x08)
				+ "20"
				+ "????????????????????????????????????????????????????????????????"
				// Name
				+ String.format("%02X", (byte) 0xE9) + "01" + "??"
				// Bearer
				+ "86029000"
				+ String.format("%02X", (byte) 0x82) + "08"
				+ "????????????????";

		Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
		apdu.addTlv((byte) 0x01, objectId);
		command.description = "Syncronizing Device Extender Object: " + objectId;
		command.requester = creator;
		command.execute(apdu.toString(), expectedRes);
		String response = command.getResponse((byte) 0x0C);

		// Only objects tagged 000E are accepted, so an ID that belongs to another object type ends
		// in ObjectException with TAG_MISMATCH_ERROR, and no field is overwritten.
		if (0 != response.compareTo(TAG)) {
			ObjectException objectException = new ObjectException();
			objectException.reason = ObjectException.TAG_MISMATCH_ERROR;
			throw objectException;
		}
		objectId = command.getResponse((byte) 0x01); // update object id
		securityDomainID = command
				.getResponse((byte) 0x0B);
		status = command.getResponse((byte) 0x0E);
		// Stored as hex digits; getName converts them to text on each call.
		name = command.getResponse((byte) 0x08);
		bearer = command.getResponse((byte) 0xE9);
		remoteUserId = command
				.getResponse((byte) 0xE6);
		remoteDeviceId = command.getResponse((byte) 0xE4);
		if (null != raoObject) {
			raoObject.setObjectID(command
					.getResponse((byte) 0x04));
		}

	}

	public String getObjectId() {
		return objectId;
	}

	public String getName() {
		// Decodes the cached hex name at call time, so a name set through setName reads back
		// through the same conversion.
		return Util.hexStringtoAscii(name);
	}

	public String getSecurityDomain() {
		return securityDomainID;
	}

	public String getRemoteUserId() {
		return remoteUserId;
	}

	public String getDeviceId() {
		return remoteDeviceId;
	}

	public String getBearer() {
		return bearer;
	}

	public String getStatus() {
		return status;
	}

	public RemoteAuthenticator getRemoteAuthenticatorObject() {
		return raoObject;
	}

	/**
	 * Updates status, name, remote device ID, remote user ID and bearer
	 * for the given object.
	 * 
	 * @param creator
	 * @throws CommandErrorException
	 * @throws ObjectException
	 * @throws IOException
	 */
	public void update(User creator) throws CommandErrorException,
			ObjectException, IOException {

		Command command = new Command();

		Apdu apdu = new Apdu(Apdu.UPDATE_DEVICE_EXTENDER_APDU);
		apdu.addTlv((byte) 0x01, this.objectId);
		// Each substring needs a minimum length in the cached value: status 2, name 64, remote
		// device ID 16, remote user ID 8 and bearer 2 hex digits. A shorter value throws
		// StringIndexOutOfBoundsException before anything is sent.
		apdu.addTlv((byte) 0x0E, this.status.substring(0, 2));
		apdu.addTlv((byte) 0x08, this.name.substring(0, 64));
		apdu.addTlv((byte) 0xE4, this.remoteDeviceId.substring(0, 16));
		apdu.addTlv((byte) 0xE6,
				this.remoteUserId.substring(0, 8));
		apdu.addTlv((byte) 0xE9, this.bearer.substring(0, 2));

		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		command.description = "Update Device Extender Object";
		command.requester = creator;

		command.execute(apdu.toString(), expectedRes);
	}

	/**
	 * Uses the same update APDU, but sends only the object ID and tag 0x2E. The text goes to
	 * addTlv as given, without hex conversion.
	 */
	public void setPin(User creator, String text)
			throws CommandErrorException, ObjectException, IOException {

		Command command = new Command();

		// PIN is limited to 12 characters
		int n = text.length();
		// For example, a 15-character text sends only its first 12 characters; shorter text is
		// sent whole.
		if (12 < n)
			n = 12;

		Apdu apdu = new Apdu(Apdu.UPDATE_DEVICE_EXTENDER_APDU);
		apdu.addTlv((byte) 0x01, this.objectId);
		apdu.addTlv((byte) 0x2E, text.substring(0, n));

		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		command.description = "Set PIN Device Extender";
		command.requester = creator;

		command.execute(apdu.toString(), expectedRes);
	}

	/*
	 * *********************************************************************
	 * ********************* Setters ******************** *
	 * *********************************************************************
	 */
	public void setStatus(String status) {
		// Changes only the cached value; the element is unchanged until update is called. The
		// input needs at least 2 characters or substring throws.
		this.status = status.substring(0, 2);
	}

	public void setName(String name) {
		// Converts the text to hex with MAX_NAME_SIZE as the size argument, so update can send 64
		// hex digits.
		this.name = Util.stringToHexAscii(name, MAX_NAME_SIZE);
	}

	public void setRemoteUserId(String remoteUserId) {
		this.remoteUserId = remoteUserId.substring(0, 8);
	}

	public void setDeviceId(String synOR) {
		// Keeps the first 16 hex digits, the 8-byte field read under tag 0xE4.
		remoteDeviceId = synOR.substring(0, 16);
	}

	public void setBearer(String bearer) {
		this.bearer = bearer.substring(0, 2);
	}

	/**
	 * Deletes this object.
	 * @param creator
	 * @throws CommandErrorException
	 * @throws ObjectException
	 * @throws IOException
	 */
	public void delete(User creator) throws CommandErrorException,
			ObjectException, IOException {

		Command command = new Command();

		// Sends only the object ID. The cached fields and the authenticator are left as they were.
		Apdu apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);
		apdu.addTlv((byte) 0x01, this.objectId);

		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		command.description = "Delete Device Extender ";
		command.requester = creator;

		command.execute(apdu.toString(), expectedRes);
	}

}
