/*
 * Parses a four-byte PUBACK and exposes its packet identifier.
 */
package com.valradex;

/* 
 * A PubAck Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType
 *  Variable Header                   <--- Packet Identifier
 */ 

public class MQTTPubAckControlPacket extends MQTTControlPacket {
	private static final byte MQTT_PUBACK_CONTROL_PACKET_TYPE = 0x40;
	private static final byte MQTT_PUBACK_LENGTH = 4;
	private final int packetIdentifier;

	// Parsing constructor
	public MQTTPubAckControlPacket(byte[] inBuff, int len) throws MQTTException {
		if (len != MQTT_PUBACK_LENGTH) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
		}

		if (inBuff[0] != MQTT_PUBACK_CONTROL_PACKET_TYPE) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
		}

		// The second byte is the remaining length, which must be 2 because the frame carries only
		// the packet identifier.
		if (inBuff[1] != (MQTT_PUBACK_LENGTH - 2)) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
		}

		setControlPacketTypeAndFlags(inBuff[0]);
		appendToVariableHeader(inBuff[2]);
		appendToVariableHeader(inBuff[3]);

		// Reads the identifier big-endian, masking each byte to avoid sign extension. For example,
		// bytes 0x01 0x2C give 256 + 44 = 300.
		packetIdentifier = ((inBuff[2] & 0xff) << 8) + (inBuff[3] & 0xff);
	}

	public int getPubAckPacketIdentifier() {
		return packetIdentifier;
	}
}
