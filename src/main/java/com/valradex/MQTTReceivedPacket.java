/*
 * Parses an inbound PUBLISH frame from a slice of a buffer. It checks every length before reading,
 * then keeps the topic as UTF-8 text and the message as both payload text and raw bytes.
 */
package com.valradex;

import java.nio.charset.StandardCharsets;

/* 
 * A received Publish Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType, RemainingLength
 *  Variable Header                   <--- Topic
 *  (Payload)                         <--- Message
 */ 

public class MQTTReceivedPacket extends MQTTControlPacket {
	private static final byte MQTT_RESP_CONTROL_PACKET_TYPE = 0x30;
	private static final byte MQTT_RESP_MIN_LENGTH = 4;
	private final String topic;
	private byte[] receivedMessage;

	public MQTTReceivedPacket(byte[] inBuff, int offset, int len) throws MQTTException {

		// Rejects slices shorter than four bytes or running past the end of the buffer.
		if (len < MQTT_RESP_MIN_LENGTH || offset < 0 || inBuff.length - offset < len) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
		}

		// The low four bits are the publish flags (DUP, QoS, RETAIN).
		if ((inBuff[offset] & 0xF0) != MQTT_RESP_CONTROL_PACKET_TYPE) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
		}

		// lenSize counts the remaining-length bytes after the type byte; packetLen is the
		// remaining length itself.
		int lenSize = getLenSize(inBuff, offset);
		int packetLen = getLen(inBuff, offset);

		// The slice must hold the type byte, the length bytes and the two topic-length bytes.
		if (lenSize < 0 || lenSize + 3 > len) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
		}

		int topicLen = ((inBuff[offset + lenSize + 1] & 0xff) << 8) + (inBuff[lenSize + offset + 2] & 0xff);
		// At QoS 1 and 2 a two-byte packet identifier follows the topic.
		int idLen = (0 != (inBuff[offset] & 0x06)) ? 2 : 0;
		// For example, remaining length 20, topic 10 and QoS 1 give 20 - 10 - 2 - 2 = 6 message
		// bytes.
		int receivedMessageLen = packetLen - topicLen - 2 - idLen;

		// The slice length must equal the frame length exactly, with no trailing bytes.
		if (receivedMessageLen < 0 || len != (1 + lenSize + topicLen + 2 + idLen + receivedMessageLen)) {
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
		}

		setControlPacketTypeAndFlags(inBuff[offset]);

		topic = new String(inBuff, offset + 1 + lenSize + 2, topicLen, StandardCharsets.UTF_8);
		int messageOffset = offset + 1 + lenSize + topicLen + 2 + idLen;
		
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
