package com.sdk;

/**
 * Base for TLVs with a one-byte tag and a short-form length. Constants above 0x7F need the byte
 * cast because Java bytes are signed.
 */
public abstract class Atlv implements Cloneable
{
	/********************************************************************************************************
	 * These constants define the Tag of BER-TLV structures.
	 ********************************************************************************************************/

	/* MAC Command */
	public static final byte DATA_TAG_REQUESTORID = (byte)0x80;
	public static final byte DATA_TAG_APDU_COMMAND = (byte)0x81;
	public static final byte DATA_TAG_MAC = (byte)0x82;

	/* MAC Response */
	public static final byte DATA_TAG_COMMAND = (byte)0x83;
	public static final byte DATA_TAG_APDU_RESPONSE = (byte)0x84;
	/**
	 * In the expected replies Beacon builds, a tag 85 block wraps the transaction counter (88),
	 * the APDU response (84) and the MAC (82). The status word sits inside the 84 block.
	 */
	public static final byte DATA_TAG_RESPONSE = (byte)0x85;
	/**
	 * Carries the two-byte status word. Apdu's SW_..._TLV_STRING constants are this tag with
	 * length 02.
	 */
	public static final byte DATA_TAG_SW = (byte)0x86;

	/* MAC Security Domain */
	public static final byte DATA_SECURITY_INFO_TAG = (byte)0x87;
	public static final byte DATA_TRANSACTION_COUNTER_TAG = (byte)0x88;

	/* SLE User */
	public static final byte DATA_TAG_NULL = 0x00;
	public static final byte DATA_TAG_USER_ROLE = 0x02;
	public static final byte DATA_TAG_USER_ACAUTHID = 0x03;
	public static final byte DATA_TAG_USER_REAUTHID = 0x04;
	/**
	 * DATA_TAG_ACP further down has this same value 0x05, so the tag byte alone does not tell the
	 * two apart.
	 */
	public static final byte DATA_TAG_USER_ACP = 0x05;
	public static final byte DATA_TAG_USER_ACN = 0x06;
	public static final byte DATA_TAG_USER_POLICY_LIST = 0x07;

	public static final byte DATA_TAG_POLICY_TABLE_LEN = 0x09;

	/* SLE Status */
	public static final byte DATA_TAG_GENERIC_ERROR = (byte)0xE0;
	public static final byte DATA_TAG_SYNCRO_ERROR = (byte)0xE1;

	/* SLE Object */
	public static final byte DATA_TAG_OBJECT_ID = 0x01;
	/**
	 * Beacon reads this field as a fixed 32 bytes, 0x20, of hex-encoded text.
	 */
	public static final byte DATA_TAG_NAME = 0x08;
	public static final byte DATA_TAG_AUTHOBJECT_DATA = 0x0A;
	public static final byte DATA_TAG_SD_ID = 0x0B;
	public static final byte DATA_TAG_OBJECT_TAG = 0x0C;
	public static final byte DATA_TAG_OWNER_ID = 0x0D;
	public static final byte DATA_TAG_STATUS = 0x0E;
	public static final byte DATA_TAG_GPIO = 0x0F;

	public static final byte DATA_TAG_TELEMETRY = (byte)0xE2;
	public static final byte DATA_TAG_LOG_INDEX = (byte)0xE3;

	public static final byte DATA_TAG_DEVICE_ID = (byte)0xE4;
	public static final byte DATA_TAG_SYSTEM_TIME = (byte)0xE5;
	public static final byte DATA_TAG_USER_ID = (byte)0xE6;
	public static final byte DATA_TAG_EXTENSION_OBJECT_ID = (byte)0xE7;
	public static final byte DATA_TAG_TELEMETRY_SET = (byte)0xE8;
	public static final byte DATA_TAG_BEARER = (byte)0xE9;

	/* SLE ACP */
	public static final byte DATA_TAG_ACP = 0x05;

	/* SLE Door */
	public static final byte DATA_TAG_PULSE = 0x15;
	public static final byte DATA_TAG_DOOR_RESTORE_LAST_OUTPUT = 0x16;

	/* RAO Key */
	public static final byte DATA_TAG_RAO_KIC = (byte)0x90;
	/**
	 * 0x90 and 0x91 are reused by DATA_TAG_ETHERNET_MAC_ADDRESS and DATA_TAG_IP_ADDRESS below.
	 */
	public static final byte DATA_TAG_RAO_KID = (byte)0x91;

	/* SLE Door */
	public static final byte DATA_TAG_DOOR_MODE = 0x10;
	public static final byte DATA_TAG_DOOR_INITIAL_CONFIGURATION = 0x11;
	public static final byte DATA_TAG_DOOR_COMMAND = 0x13;
	public static final byte DATA_TAG_DOOR_SECURITY = 0x14;
	/**
	 * Same value as DATA_TAG_PULSE, so the two cannot be told apart from the tag byte.
	 */
	public static final byte DATA_TAG_DOOR_TIME = 0x15;

	/* Authentication Object*/
	public static final byte DATA_TAG_PIN_MAX_RETRIES = 0x2A;
	public static final byte DATA_TAG_PIN_RETRIES = 0x2B;
	public static final byte DATA_TAG_MIN_PIN_LEN = 0x2C;
	public static final byte DATA_TAG_PIN_DATA = 0x2E;
	public static final byte DATA_TAG_NEW_PIN_DATA = 0x2F;

	/* Policy */
	public static final byte DATA_TAG_POLICYA = 0x40;
	public static final byte DATA_TAG_POLICY_START = 0x41;
	public static final byte DATA_TAG_POLICY_END = 0x42;

	/* Registration Record */
	public static final byte DATA_TAG_REG_RECORD = (byte)0x4A;

	/* Log Entry */
	public static final byte DATA_TAG_LOG_ENTRY = (byte)0x50;

	/* Beacon Object */
	public static final byte DATA_TAG_BEACON_OBJECT_ID = (byte)0x56;
	public static final byte DATA_TAG_BEACON_EID_LIST = (byte)0x57;
	public static final byte DATA_TAG_BEACON_ID_KEY = (byte)0x58;
	public static final byte DATA_TAG_BEACON_MODE = (byte)0x59;
	public static final byte DATA_TAG_BEACON_K = (byte)0x5A;
	public static final byte DATA_TAG_BEACON_COUNTER = (byte)0x5B;
	public static final byte DATA_TAG_BEACON_IDENTIFIER = (byte)0x5D;
	public static final byte DATA_TAG_BEACON_CROSS_TIME = (byte)0x5E;
	public static final byte DATA_TAG_BEACON_EID = (byte)0x5F;
	
	public static final byte DATA_TAG_MSL = (byte)0x60;
	public static final byte DATA_TAG_ALGO = (byte)0x61;

	/* LDF Tags */
	public static final byte DATA_TAG_INPUT_OBJECT_ID_LIST = (byte)0x65;
	public static final byte DATA_TAG_FUNCTION = (byte)0x66;
	public static final byte DATA_TAG_OUTPUT_GPIO_LIST = (byte)0x67;
	
	public static final byte DATA_TAG_STATE_TRANSITION_FUNCTION = (byte)0x68;
	public static final byte DATA_TAG_OUTPUT_FUNCTION = (byte)0x69;
	public static final byte DATA_TAG_ON_DELAY = (byte)0x6A;
	public static final byte DATA_TAG_OFF_DELAY = (byte)0x6B;
	public static final byte DATA_TAG_INPUT_WIRE_LIST = (byte)0x6C;
	public static final byte DATA_TAG_STATE_WAITING_TABLE = (byte)0x6D;
	public static final byte DATA_TAG_TIME_RESET_OBJECT_ID = (byte)0x6E;
	
	public static final byte DATA_TAG_LOG_EVENT = (byte)0x6F;
	
	public static final byte DATA_TAG_SENSOR_TYPE = (byte)0x70;
	public static final byte DATA_TAG_SENSOR_LOW_THRESHOLD = (byte)0x71;
	public static final byte DATA_TAG_SENSOR_HIGH_THRESHOLD = (byte)0x72;
	public static final byte DATA_TAG_SENSOR_EVENT = (byte)0x74;
	
	/* Daemon Tags */
	public static final byte DATA_TAG_SYSTEM_PING = (byte)0x3B;
	public static final byte DATA_TAG_SYSTEM_START_SEQ = (byte)0xA0;
	public static final byte DATA_TAG_HW_VER = (byte)0xA1;
	public static final byte DATA_TAG_OS_VER = (byte)0xA2;
	public static final byte DATA_TAG_APP_VER = (byte)0xA3;
	public static final byte DATA_TAG_APP_PACK = (byte)0xA4;
	
	public static final byte DATA_TAG_ETHERNET_MAC_ADDRESS = (byte)0x90;
	public static final byte DATA_TAG_IP_ADDRESS  = (byte)0x91;
	public static final byte DATA_TAG_ETHERNET_SUBNET_MASK = (byte)0x92;
	public static final byte DATA_TAG_ETHERNET_GATEWAY = (byte)0x93;
	public static final byte DATA_TAG_ETHERNET_DNS_SERVER_IP  = (byte)0x94;
	public static final byte DATA_TAG_ETHERNET_DHCP_MODE = (byte)0x95;
	public static final byte DATA_TAG_ETHERNET_STATUS = (byte)0x96;
	public static final byte DATA_TAG_PORT_NUM = (byte)0x97;
	public static final byte DATA_TAG_SSID = (byte)0x98;
	public static final byte DATA_TAG_PASSWORD = (byte)0x99;	
	
	public static final byte DATA_TAG_MQTT_STATUS = (byte)0x9A;
    public static final byte DATA_TAG_MQTT_USERNAME = (byte)0x9B;
    public static final byte DATA_TAG_MQTT_PASSWORD = (byte)0x9C;
    public static final byte DATA_TAG_MQTT_IP = (byte)0x9D;
            
	public static final byte DATA_BATTERY_DATA = 0x1A;
	
	/********************************************************************************************************
	 * Properties
	 ********************************************************************************************************/
	public byte tag;

	/********************************************************************************************************
	 * Methods
	 ********************************************************************************************************/
	/**
	 * Convert this TLV into an array of bytes.
	 * @param out output array that will contain this TLV
	 * @param index starting index in out
	 * @return the number of bytes written to out. Return 0 if none.
	 */
	abstract public int toArray(byte[] out, int index);

	abstract public void toTlv(byte[] out, int outOffset, int count);
	
	/**
	 * Unless a subclass overrides it, this is Object's shallow copy, so any array a subclass holds
	 * is shared between original and copy.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * Convert this TLV into a string ready to be used as a parameter in a command.
	 * @return the string representation of this TLV
	 */
	abstract public String toString();

	/**
	 * Gets the length of an encoded length field header (BER-TLV)
	 * @param aData encoded BER-TLV data
	 * @param from start offset
	 * @return encoded length field size
	 */
	static public int getLenSize(byte [] aData,int from){
		// Only the one-byte short form is handled, so lengths run 0 to 255. The result is always 1
		// and from is not read.
		return 1;
	}
	/**
	 * Gets the length of an encoded block (BER-TLV)
	 * @param aData encoded BER-TLV data
	 * @param offset start offset
	 * @return encoded length
	 */
	static public int getLen(byte[] aData, int offset)
	{
		// Assumes a one-byte tag at offset with the length in the next byte. The mask turns a byte
		// such as 0x85 into 133 instead of a negative value.
		return aData[offset + 1] & 0xFF;
	}
	
	/**
	 * Gets the length of this TLV.
	 * @return length
	 */
	public abstract int getLen();
	

}
