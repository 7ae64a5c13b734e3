package com.valradex;

import java.nio.charset.StandardCharsets;

/* 
 * A received Publish Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType, RemainingLength
 *  Variable Header                   <--- Topic
 *  (Payload)                         <--- Message
 */ 

public class MQTTReceivedPacket extends MQTTControlPacket {
	private static final byte MQTT_RESP_CONTROL_PACKET_TYPE = (byte) 0x30;
	private static final byte MQTT_RESP_MIN_LENGTH = 4;
	private final String topic;
	private byte[] receivedMessage;

	public MQTTReceivedPacket(byte[] inBuff, int offset, int len) throws MQTTException {

		if (len < MQTT_RESP_MIN_LENGTH || offset < 0 || inBuff.length - offset < len) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		if (inBuff[offset] != MQTT_RESP_CONTROL_PACKET_TYPE) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
			throw e;
		}

		int lenSize = getLenSize(inBuff, offset);
		int packetLen = getLen(inBuff, offset);

		if (lenSize < 0 || lenSize + 3 > len) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		int topicLen = ((inBuff[offset + lenSize + 1] & 0xff) << 8) + (inBuff[lenSize + offset + 2] & 0xff);
		int receivedMessageLen = packetLen - topicLen - 2;

		if (receivedMessageLen < 0 || len != (1 + lenSize + topicLen + 2 + receivedMessageLen)) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		setControlPacketTypeAndFlags(inBuff[offset]);

		topic = new String(inBuff, offset + 1 + lenSize + 2, topicLen);
		int messageOffset = offset + 1 + lenSize + topicLen + 2;
		
		appendToPayload(new String(inBuff, messageOffset, receivedMessageLen, StandardCharsets.ISO_8859_1));
		receivedMessage = java.util.Arrays.copyOfRange(inBuff, messageOffset, messageOffset + receivedMessageLen);
	}

	public String getTopic() {
		return topic;
	}

	public byte[] getMessage() {
		return receivedMessage;
	}

}
