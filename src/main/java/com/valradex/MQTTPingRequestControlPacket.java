package com.valradex;

/* 
 * A Ping Frame is composed by:
 *  Fixed Header                      <--- MQTTControlPacketType    
 */ 

public class MQTTPingRequestControlPacket extends MQTTControlPacket {
	private static final byte MQTT_PING_REQUEST_CONTROL_PACKET = (byte) 0xC0;

	public MQTTPingRequestControlPacket() {
		setControlPacketTypeAndFlags(MQTT_PING_REQUEST_CONTROL_PACKET);
	}
}
