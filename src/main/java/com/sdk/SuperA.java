package com.sdk;

import java.io.File;
import java.io.IOException;

/**
 * The Class SuperA provide a SuperA object based on User class
 */
public class SuperA extends User {

	/** The Constant SE_OUTPUT_ON to manage Secure element output.*/
	public static final String SE_OUTPUT_ON = "01";

	/** The Constant SE_OUTPUT_OFF to manage Secure element output.*/
	public static final String SE_OUTPUT_OFF = "02";

	/** The Constant SE_OUTPUT_PULSE to manage Secure element output.*/
	public static final String SE_OUTPUT_PULSE = "03";

	/**
	 * Syncro fields.
	 * 
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 * 
	 */
	public void syncroFields() throws CommandErrorException, ObjectException, IOException {

		// Passes this object to the inherited overload that takes the user to act on. resetKey,
		// update and the PIN methods below work the same way.
		syncroFields(this);
	}

	/**
	 * Instantiates a new super a by its password.
	 * 
	 * @param p_passPhrase
	 *            the pass phrase
	 * @param p_Device
	 *            the device
	 */
	public SuperA(String p_passPhrase, Device p_Device) {
		// All four constructors pass the same fixed first argument to User, so every SuperA shares
		// it.
		super("00000003", p_passPhrase, p_Device);
	}

	/**
	 * Instantiates a new super a by its password.
	 * 
	 * @param p_passPhrase
	 *            the pass phrase
	 */
	public SuperA(String p_passPhrase) {
		super("00000003", p_passPhrase);
	}

	/**
	 * Instantiates a new super a from a key store.
	 * 
	 * @param p_keyStoreFile
	 *            the key store file
	 */
	public SuperA(File p_keyStoreFile) {
		super("00000003", p_keyStoreFile);
	}

	/**
	 * Instantiates a new super a from a key store.
	 * 
	 * @param p_keyStoreFile
	 *            the key store file
	 * @param p_Device
	 *            the device
	 */
	public SuperA(File p_keyStoreFile, Device p_Device) {
		super("00000003", p_keyStoreFile, p_Device);
	}

	/**
	 * Reset the password of the superA
	 * 
	 * @param p_passPhrase:
	 *            the new password
	 * @throws IOException
	 * @throws ObjectException
	 * @throws CommandErrorException
	 */
	public void resetKey(String p_passPhrase) throws CommandErrorException, ObjectException, IOException {
		resetKey(this, p_passPhrase);
	}

	/**
	 * Update.
	 * 
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 * 
	 */
	public void update() throws CommandErrorException, ObjectException, IOException {

		update(this);
	}

	/**
	 * Sets the role. The role of a superA cannot be changed.
	 * 
	 * @param p_role
	 *            the new role
	 */
	@Override
	public void setRole(String p_role) {
	}

	/**
	 * Sets the status. The status of a superA cannot be changed.
	 * 
	 * @param p_status
	 *            the new status
	 */
	@Override
	public void setStatus(String p_status) {
	}

	/**
	 * This method is used to set the pin for a superA.
	 * 
	 * @param p_pin
	 *            : new pin
	 * @return the response of the command
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 */
	public String setPin(String p_pin) throws CommandErrorException, ObjectException, IOException {

		return setPin(this, p_pin);

	}

	/**
	 * This method is used to change the pin for an user.
	 * 
	 * @param p_oldPin
	 *            : old pin
	 * @param p_newPin
	 *            : new pin
	 * @return the response of the command
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 */
	public String changePin(String p_oldPin, String p_newPin) throws CommandErrorException, ObjectException, IOException {

		return changePin(this, p_oldPin, p_newPin);
	}

	/**
	 * This method is used to reset the pin for the user.
	 * 
	 * @return the response of the command
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 */
	public String resetPin() throws CommandErrorException, ObjectException, IOException {

		return resetPin(this);

	}

	/** SuperA operations **/
	/**
	 * This method is used to put value in a secure element output.
	 * 
	 * @param p_pin
	 *            : pin to unblock the superA
	 * @param p_secureElement
	 *            : secure element output to set
	 * @param p_value
	 *            : command to apply to the output
	 * @param p_time
	 *            : pulse time to apply the output
	 * @return the response data of the command
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 */

	public String putDataOutput(String p_pin, String p_secureElement, String p_value, int p_time)
			throws CommandErrorException, ObjectException, IOException {

		Command cmd;
		// The time becomes four uppercase hex digits, for example 500 becomes "01F4". Larger
		// values give more digits and only the first four are sent, so 0x12345 sends "1234". A
		// negative value gives eight F-based digits, so -1 sends "FFFF".
		String pulseTime = String.format("%04X", p_time);
		String apduString;

		cmd = new Command();
		Apdu apdu = new Apdu(Apdu.PUT_DATA_OUTPUT_APDU);
		apdu.addTlv((byte) 0x2E, p_pin);
		// Only the first two hex characters, one byte, of the output id and of the command are
		// sent. Shorter strings throw StringIndexOutOfBoundsException. The SE_OUTPUT_* constants
		// are exactly two characters.
		apdu.addTlv((byte) 0x0F, p_secureElement.substring(0, 2));
		apdu.addTlv((byte) 0x13, p_value.substring(0, 2));
		apdu.addTlv((byte) 0x15, pulseTime.substring(0, 4));

		// The lengths nest. Tag 85 holds 0x20 = 32 bytes: block 88 of 10 bytes, block 84 of 12 and
		// block 82 of 10. Block 84 holds 0x0A = 10 bytes: E2 with a 4-byte value (6 bytes) plus 86
		// 02 90 00 (4 bytes). Changing one length means changing the lengths that enclose it.
		String expectedRes = String.format("%02X", (byte) 0x85) + "20" + String.format("%02X", (byte) 0x88) + "08????????????????"
				+ String.format("%02X", (byte) 0x84) + "0A" + String.format("%02X", (byte) 0xE2) + "04????????86029000"
				+ String.format("%02X", (byte) 0x82) + "08????????????????";
		cmd.description = "Put Data Output";
		cmd.requester = this;
		apduString = apdu.toString();
		cmd.execute(apduString, expectedRes);
		// Only the content of the 4-byte E2 field is returned to the caller.
		String out = cmd.getResponse((byte) 0xE2);

		return out;
	}

	/**
	 * This method is used to get the GPIO values of the secure element.
	 * 
	 * @return array of eight values of eight hexadecimal characters each
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 */
	public String[] getDataGpio() throws CommandErrorException, ObjectException, IOException {

		Command cmd;
		String apduString;

		cmd = new Command();
		Apdu apdu = new Apdu(Apdu.GET_DATA_SENSOR_APDU);
		// Same layout as the output command, with a larger E8 field. E8 holds 0x38 = 56 bytes, so
		// block 84 is 0x3E = 62 bytes and tag 85 is 0x54 = 84 bytes. The 56 bytes are eight values
		// of 4 bytes each.
		String expectedRes = String.format("%02X", (byte) 0x85) + "54" + String.format("%02X", (byte) 0x88) + "08????????????????"
				+ String.format("%02X", (byte) 0x84) + "3E" + String.format("%02X", (byte) 0xE8)
				+ "38????????????????????????????????????????????????????????????????????????????????????????????????????????????????86029000"
				+ String.format("%02X", (byte) 0x82) + "08????????????????";
		cmd.description = "Get Data GPIO Value";
		cmd.requester = this;
		apduString = apdu.toString();
		cmd.execute(apduString, expectedRes);

		String out = cmd.getResponse((byte) 0xE8);
		String[] outputArray = new String[8];
		int j = 0;
		// Value i is characters 8i to 8i+7 of the response, so the response must hold at least 64
		// characters.
		for (int i = 0; i < 8; i++) {
			outputArray[i] = out.substring(j, j + 8);
			j = j + 8;

		}

		return outputArray;
	}

	/**
	 * This method is used to get sensor data.
	 * 
	 * @param p_sensor
	 *            : the specified mode to determine sensor output type
	 * @return array of one or eight values of eight hexadecimal characters
	 *         each, depending on the sensor type
	 * @throws CommandErrorException
	 *             the command error exception
	 * @throws ObjectException
	 *             the object exception
	 * @throws IOException
	 *             the IO exception.
	 */
	public String[] getDataSensors(String p_sensor) throws CommandErrorException, ObjectException, IOException {

		Command cmd;
		String expectedRes;
		String apduString;
		int n;

		cmd = new Command();
		Apdu apdu = new Apdu(Apdu.GET_DATA_SENSOR_APDU);
		// The sensor code is added before the switch, so an unlisted code is still sent and then
		// checked against the default pattern.
		apdu.addTlv((byte) 0x70, p_sensor);
		// A null code throws NullPointerException here. Codes "02" to "07" expect a 4-byte E8,
		// which is one value. "00" expects 56 bytes, which is eight values.
		switch (p_sensor) {
		case Sensor.SENSOR_TEMPERATURE_HTS221_TYPE:
		case Sensor.SENSOR_HUMIDITY_HTS221_TYPE:
		case Sensor.SENSOR_ANALOG_TYPE:
		case Sensor.SENSOR_CHIP_TEMPERATURE_TYPE:
		case Sensor.SENSOR_VBATT_TYPE:
		case Sensor.HAL_SENSOER_ANALOG_VCC_TYPE:
			expectedRes = String.format("%02X", (byte) 0x85) + "20" + String.format("%02X", (byte) 0x88) + "08????????????????"
					+ String.format("%02X", (byte) 0x84) + "0A" + String.format("%02X", (byte) 0xE8) + "04????????86029000"
					+ String.format("%02X", (byte) 0x82) + "08????????????????";
			n = 1;
			break;

		case Sensor.SENSOR_TYPE_GPIO:

			expectedRes = String.format("%02X", (byte) 0x85) + "54" + String.format("%02X", (byte) 0x88) + "08????????????????"
					+ String.format("%02X", (byte) 0x84) + "3E" + String.format("%02X", (byte) 0xE8)
					+ "38????????????????????????????????????????????????????????????????????????????????????????????????????????????????86029000"
					+ String.format("%02X", (byte) 0x82) + "08????????????????";
			n = 8;
			break;
		default:

			// Same pattern as the "00" branch: eight values in a 56-byte E8.
			expectedRes = String.format("%02X", (byte) 0x85) + "54" + String.format("%02X", (byte) 0x88) + "08????????????????"
					+ String.format("%02X", (byte) 0x84) + "3E" + String.format("%02X", (byte) 0xE8)
					+ "38????????????????????????????????????????????????????????????????????????????????????????????????????????????????86029000"
					+ String.format("%02X", (byte) 0x82) + "08????????????????";
			n = 8;
			break;
		}
		cmd.description = "Get Data Sensor Value";
		cmd.requester = this;
		apduString = apdu.toString();
		cmd.execute(apduString, expectedRes);

		String out = cmd.getResponse((byte) 0xE8);

		// n comes from the switch and must match the number of 8-character values that the chosen
		// pattern allows.
		String[] outputArray = new String[n];
		int j = 0;
		for (int i = 0; i < n; i++) {
			outputArray[i] = out.substring(j, j + 8);
			j = j + 8;

		}
		return outputArray;
	}

}
