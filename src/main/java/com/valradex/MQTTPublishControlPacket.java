package com.valradex;

import java.nio.charset.StandardCharsets;

/* 
 * A Publish Frame is composed by:
 *  Fixed Header                      <--- MQTTPublishFlags
 *  Variable Header                   
 *  (Payload)         
 */ 

public class MQTTPublishControlPacket extends MQTTControlPacket {
	private static final byte MQTT_PUBLISH_CONTROL_PACKET = (byte) 0x30;

	public MQTTPublishControlPacket(MQTTPublishFlags f, String topic, byte[] message, int offset, int len) throws MQTTException {

		setControlPacketTypeAndFlags((byte) (MQTT_PUBLISH_CONTROL_PACKET | f.getPublishFlags()));

		appendToVariableHeaderWithLength(topic);

		if (f.qos != 0)
			appendToVariableHeader(getPacketIdentifier());

		byte[] appoArray = new byte[len];
		System.arraycopy(message, offset, appoArray, 0, len);

		String messageString = new String(appoArray, StandardCharsets.ISO_8859_1);
		appendToPayload(messageString);

	}

}
