/*
 * Builds DISCONNECT: header byte -32, masked to 0xE0, with no variable header or payload, giving
 * two bytes in total.
 */
package com.valradex;

public class MQTTDisconnectControlPacket extends MQTTControlPacket{
    private static final byte MQTT_DISCONNECT_CONTROL_PACKET = -32;
    
    public MQTTDisconnectControlPacket(){        
        super();
        setControlPacketTypeAndFlags(MQTT_DISCONNECT_CONTROL_PACKET);
    }
}
