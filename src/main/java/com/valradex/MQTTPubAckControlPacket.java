package com.valradex;

/* 
 * A PubAck Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType
 *  Variable Header                   <--- Packet Identifier
 */ 

public class MQTTPubAckControlPacket extends MQTTControlPacket {
	private static final byte MQTT_PUBACK_CONTROL_PACKET_TYPE = (byte) 0x40;
	private static final byte MQTT_PUBACK_LENGTH = (byte) 4;
	private final int packetIdentifier;

	// Parsing constructor
	public MQTTPubAckControlPacket(byte[] inBuff, int len) throws MQTTException {
		if (len != MQTT_PUBACK_LENGTH) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		if (inBuff[0] != MQTT_PUBACK_CONTROL_PACKET_TYPE) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
			throw e;
		}

		if (inBuff[1] != (MQTT_PUBACK_LENGTH - 2)) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		setControlPacketTypeAndFlags(inBuff[0]);
		appendToVariableHeader(inBuff[2]);
		appendToVariableHeader(inBuff[3]);

		packetIdentifier = ((inBuff[2] & 0xff) << 8) + (inBuff[3] & 0xff);
	}

	public int getPubAckPacketIdentifier() {
		return packetIdentifier;
	}
}
