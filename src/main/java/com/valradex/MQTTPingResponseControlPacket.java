/*
 * Parses a ping response, accepting only a two-byte frame whose first byte is exactly 0xD0.
 */
package com.valradex;

/* 
 * A Ping Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType    
 */ 

public class MQTTPingResponseControlPacket extends MQTTControlPacket {
	private static final byte MQTT_PING_RES_CONTROL_PACKET_TYPE = (byte) 0xD0;
	private static final byte MQTT_PING_RES_CONTROL_PACKET_LENGTH = 2;

	// Parsing constructor
	public MQTTPingResponseControlPacket(byte[] inBuff, int len) throws MQTTException {
		// Checks the total frame length: the type byte plus a remaining-length byte.
		if (len != MQTT_PING_RES_CONTROL_PACKET_LENGTH) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
		}

		// Compares the whole byte, so any flag bit set in the low nibble is rejected too.
		if (inBuff[0] != MQTT_PING_RES_CONTROL_PACKET_TYPE) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
		}

		setControlPacketTypeAndFlags(inBuff[0]);
	}
}
