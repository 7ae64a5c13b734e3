/*
 * Parses a SUBACK: it checks the exact type byte, reads the packet identifier placed after the
 * remaining-length field, and copies any return codes.
 */
package com.valradex;

/* 
 * A SubAck Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType, RemainingLength
 *  Variable Header                   <--- Packet Identifier
 *  (Payload)                         <--- Return codes
 */ 

public class MQTTSubAckControlPacket extends MQTTControlPacket {
	private static final byte MQTT_SUBACK_CONTROL_PACKET_TYPE = (byte) 0x90;
	private static final byte MQTT_SUBACK_MIN_LENGTH = 4;
	private final int packetIdentifier;
	private byte[] returnCodeList;
	public static final byte SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_0 = 0;
	public static final byte SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_1 = 1;
	public static final byte SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_2 = 2;
	public static final byte SUBACK_RETURN_CODE_FAILURE = (byte) 0x80;

	// Parsing constructor
	public MQTTSubAckControlPacket(byte[] inBuff, int len) throws MQTTException {
		if (len < MQTT_SUBACK_MIN_LENGTH) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
		}

		if (inBuff[0] != MQTT_SUBACK_CONTROL_PACKET_TYPE) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
		}

		setControlPacketTypeAndFlags(inBuff[0]);

		// size counts the remaining-length bytes, so the identifier sits at indexes size + 1 and
		// size + 2.
		int size = getLenSize(inBuff, 0);

		appendToVariableHeader(inBuff[size + 1]);
		appendToVariableHeader(inBuff[size + 2]);
		packetIdentifier = ((inBuff[size + 1] & 0xff) << 8) + (inBuff[size + 2] & 0xff);

		int listLen = getLen(inBuff, 0);

		// Return codes are the remaining length minus the two identifier bytes, copied from index
		// size + 3. For example, frame 90 03 00 0A 01 gives identifier 10 and one code, 0x01.
		// Otherwise the list stays null.
		if (len - listLen > 0) {
			listLen -= 2;
			returnCodeList = new byte[listLen];
			System.arraycopy(inBuff, size + 3, returnCodeList, 0, listLen);
		}
	}

	public byte[] getReturnCodeList() {
		return returnCodeList;
	}

	public int getSubAckPacketIdentifier() {
		return packetIdentifier;
	}
}
