package com.sdk;

import java.io.File;
import java.io.IOException;

/**
 * A user object on the device, and the requester of every command. The keys of its remote
 * authenticator sign and encrypt the commands it sends.
 */
public class User {
	private String objectId;
	private final Device device;
	private final RemoteAuthenticator raoObject;
	private final LocalAuthenticator laoObject = new LocalAuthenticator();
	private String status;
	private String role;

	/**
	 * Object type code that syncroFields requires in the response's 0x0C field.
	 */
	public static final String TAG = "0002";

	/**
	 * A handle on an existing user whose keys derive from the pass phrase.
	 */
	public User(String objectId, String passPhrase, Device device) {
		this.objectId = objectId;
		this.device = device;
		raoObject = new RemoteAuthenticator(passPhrase, null != device ? device.getDeviceId() : null);
		raoObject.activateDerivedKeys();
	}

	public User(String objectId, String passPhrase) {
		this(objectId, passPhrase, null);
	}

	/**
	 * A handle on an existing user whose keys are loaded from a key store.
	 */
	public User(String objectId, File keyStoreFile, Device device) {
		this.objectId = objectId;
		this.device = device;
		raoObject = new RemoteAuthenticator(keyStoreFile, null != device ? device.getDeviceId() : null);
	}

	public User(String objectId, File keyStoreFile) {
		this(objectId, keyStoreFile, null);
	}

	/**
	 * A handle on user objectId read from the requester's device. Its keys are not known, so it
	 * cannot send commands itself.
	 */
	public User(User requester, String objectId) throws CommandErrorException, ObjectException, IOException {
		this.objectId = objectId;
		this.device = requester.getDevice();
		raoObject = new RemoteAuthenticator("", device.getDeviceId());
		syncroFields(requester);
	}

	public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
		Command cmd = new Command();
		String expectedRes = String.format("%02X", (byte) 0x85) + "5E" +
				String.format("%02X", (byte) 0x88) + "08????????????????" +
				String.format("%02X", (byte) 0x84) + "48" +
				String.format("%02X", (byte) 0x0C) + "02????" +
				String.format("%02X", (byte) 0x01) + "04????????" +
				String.format("%02X", (byte) 0x0B) + "04????????" +
				String.format("%02X", (byte) 0x0E) + "01??" +
				String.format("%02X", (byte) 0x02) + "01??" +
				String.format("%02X", (byte) 0x03) + "04????????" +
				String.format("%02X", (byte) 0x04) + "04????????" +
				String.format("%02X", (byte) 0x08) + "20????????????????????????????????????????????????????????????????" +
				"86029000" + String.format("%02X", (byte) 0x82) + "08????????????????";
		Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
		apdu.addTlv((byte) 0x01, objectId);
		cmd.description = "Syncronizing User Object: " + objectId;
		cmd.requester = requester;
		cmd.execute(apdu.toString(), expectedRes);

		if (0 != cmd.getResponse((byte) 0x0C).compareTo(TAG)) {
			ObjectException exception = new ObjectException();
			exception.reason = ObjectException.TAG_MISMATCH_ERROR;
			throw exception;
		}
		objectId = cmd.getResponse((byte) 0x01);
		status = cmd.getResponse((byte) 0x0E);
		role = cmd.getResponse((byte) 0x02);
		laoObject.setObjectID(cmd.getResponse((byte) 0x03));
		raoObject.setObjectID(cmd.getResponse((byte) 0x04));
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Writes status and role to the device.
	 */
	public void update(User requester) throws CommandErrorException, ObjectException, IOException {
		Command cmd = new Command();
		Apdu apdu = new Apdu(Apdu.UPDATE_USER_APDU);
		apdu.addTlv((byte) 0x01, objectId);
		apdu.addTlv((byte) 0x0E, status);
		apdu.addTlv((byte) 0x02, role);
		cmd.description = "Update User Object: " + objectId;
		cmd.requester = requester;
		cmd.execute(apdu.toString(), Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE);
	}

	/**
	 * Gives this user keys derived from a new pass phrase; its next command uses them.
	 */
	public void resetKey(User requester, String passPhrase) throws CommandErrorException, ObjectException, IOException {
		Command cmd = new Command();
		raoObject.deriveKeys(passPhrase);
		Apdu apdu = new Apdu(Apdu.RESET_USER_KEY_APDU);
		apdu.addTlv((byte) 0x01, objectId);
		apdu.addTlv((byte) 0x90, raoObject.getDerivedKic());
		apdu.addTlv((byte) 0x91, raoObject.getDerivedKid());
		cmd.description = "Reset User Key: " + objectId;
		cmd.requester = requester;
		cmd.execute(apdu.toString(), Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE);
		raoObject.activateDerivedKeys();
	}

	public String setPin(User requester, String pin) throws CommandErrorException, ObjectException, IOException {
		syncroLocalAuthenticatorId(requester);
		return laoObject.setPin(requester, pin);
	}

	public String changePin(User requester, String oldPin, String newPin) throws CommandErrorException, ObjectException, IOException {
		syncroLocalAuthenticatorId(requester);
		return laoObject.changePin(requester, oldPin, newPin);
	}

	public String resetPin(User requester) throws CommandErrorException, ObjectException, IOException {
		syncroLocalAuthenticatorId(requester);
		return laoObject.resetPin(requester);
	}

	private void syncroLocalAuthenticatorId(User requester) throws CommandErrorException, ObjectException, IOException {
		if (null == laoObject.getObjectId()) {
			syncroFields(requester);
		}
	}

	public String getObjectId() {
		return objectId;
	}

	public Device getDevice() {
		return device;
	}

	public RemoteAuthenticator getRemoteAuthenticatorObject() {
		return raoObject;
	}

	public LocalAuthenticator getLocalAuthenticatorObject() {
		return laoObject;
	}
}
