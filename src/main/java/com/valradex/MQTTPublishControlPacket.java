/*
 * Builds a PUBLISH packet: the type ORed with the flag bits, the topic with a length prefix, a
 * packet identifier only when QoS is not 0, and then the message.
 */
package com.valradex;

import java.nio.charset.StandardCharsets;

/* 
 * A Publish Frame is composed by:
 *  Fixed Header                      <--- MQTTPublishFlags
 *  Variable Header                   
 *  (Payload)         
 */ 

public class MQTTPublishControlPacket extends MQTTControlPacket {
	private static final byte MQTT_PUBLISH_CONTROL_PACKET = 0x30;

	public MQTTPublishControlPacket(MQTTPublishFlags flags, String topic, byte[] message, int offset, int len) throws MQTTException {

		// getPublishFlags throws for an out-of-range QoS before anything is appended.
		setControlPacketTypeAndFlags((byte) (MQTT_PUBLISH_CONTROL_PACKET | flags.getPublishFlags()));

		appendToVariableHeaderWithLength(topic);

		if (flags.qos != 0)
			appendToVariableHeader(getPacketIdentifier());

		byte[] messageBytes = new byte[len];
		System.arraycopy(message, offset, messageBytes, 0, len);

		// Copies len bytes from offset and turns them into an ISO-8859-1 string, which maps each
		// byte to one character.
		String messageString = new String(messageBytes, StandardCharsets.ISO_8859_1);
		appendToPayload(messageString);

	}

}
