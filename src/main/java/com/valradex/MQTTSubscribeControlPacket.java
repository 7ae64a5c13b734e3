package com.valradex;

/* 
 * A Subscribe Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType    
 *  Variable Header                   <--- Packet Identifier
 *  (Payload)                         <--- Topics with QoS
 */ 

public class MQTTSubscribeControlPacket extends MQTTControlPacket {
	private static final byte MQTT_SUBSCRIBE_CONTROL_PACKET = (byte) 0x82;

	public MQTTSubscribeControlPacket(MQTTSubscribeTopic[] topics) {
		setControlPacketTypeAndFlags(MQTT_SUBSCRIBE_CONTROL_PACKET);
		appendToVariableHeader(getPacketIdentifier());

		for (MQTTSubscribeTopic topic : topics) {
			appendToPayloadWithLength(topic.getTopic());
			appendToPayload(topic.getQoS());
		}
	}
}
