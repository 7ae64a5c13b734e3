/*
 * Builds a CONNECT packet. The variable header holds the length-prefixed name "MQTT", protocol
 * level 4, the flags byte and a two-byte keep-alive. The payload holds length-prefixed strings,
 * each present only when its flag is set, in the protocol's order: client id, will topic, will
 * message, username, password.
 */
package com.valradex;

public class MQTTConnectControlPacket extends MQTTControlPacket {
    private static final byte MQTT_CONNECT_CONTROL_PACKET = 16;
    private static final byte MQTT_CONNECT_PROTOCOL_LEVEL = 4;
    private static final String MQTT_CONNECT_PROTOCOL_NAME = "MQTT";
    
    public MQTTConnectControlPacket(MQTTConnectParameters connectParameters) throws MQTTException{
        super();
        setControlPacketTypeAndFlags(MQTT_CONNECT_CONTROL_PACKET);
        
        appendToVariableHeaderWithLength(MQTT_CONNECT_PROTOCOL_NAME);
        appendToVariableHeader(MQTT_CONNECT_PROTOCOL_LEVEL);            
        // Throws MQTTException for a will QoS outside 0 to 2; setConnectFlags must have been
        // called first.
        appendToVariableHeader(connectParameters.getConnectFlagString());            
        // The short keep-alive widens to the int overload and is written high byte first, so 60
        // becomes 0x00 0x3C.
        appendToVariableHeader(connectParameters.getKeepAlive());            

        appendToPayloadWithLength(connectParameters.getClientId());
        if (connectParameters.getConnectFlag().willFlag == true){
            appendToPayloadWithLength(connectParameters.getWillTopic());
        }
        if (connectParameters.getConnectFlag().willFlag == true){
            appendToPayloadWithLength(connectParameters.getWillMessage());
        }
        if (connectParameters.getConnectFlag().userNameFlag == true){
            appendToPayloadWithLength(connectParameters.getUserName());
        }
        if (connectParameters.getConnectFlag().userPassword == true){
            appendToPayloadWithLength(connectParameters.getPassword());
        }
    }
}
