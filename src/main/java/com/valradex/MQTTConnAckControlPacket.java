/*
 * Parses a CONNACK from the bytes of one read. It needs at least 4 bytes, a first byte of 0x20 and
 * a remaining length of 2, and otherwise throws MQTTException. The session-present bit comes from
 * byte 2 and the return code from byte 3, and both bytes are also kept as the inherited variable
 * header. Bytes after the fourth are ignored.
 */
package com.valradex;

public class MQTTConnAckControlPacket extends MQTTControlPacket {
    private static final byte MQTT_CONNACK_CONTROL_PACKET_LENGTH = 4;
    private static final byte MQTT_CONNACK_CONTROL_PACKET_TYPE = 32;
    
    /**
     * MQTT 3.1.1 CONNACK return codes; only 0 means the broker accepted the connection.
     */
    public static final byte CONNACK_RETURN_CODE_CONNECTION_ACCEPTED = 0;
    public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_UNSUPPORTED_PROTOCOL = 1;
    public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_INCORRECT_CLIENT_ID = 2;
    public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_SERVICE_NOT_AVAILABLE = 3;
    public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD = 4;
    public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_CLIENT_NOT_AUTORIZED = 5;
    
    private final boolean isSessionPresent;
    private final int returnCode;
    
    public MQTTConnAckControlPacket(byte[] inBuff, int len) throws MQTTException{   
        
        if (len < MQTT_CONNACK_CONTROL_PACKET_LENGTH){
            throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
        }
        
        if (inBuff[0] != MQTT_CONNACK_CONTROL_PACKET_TYPE){
            throw new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
        }
        
        if (inBuff[1] != 2){
            throw new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
        }

        setControlPacketTypeAndFlags(inBuff[0]);
        appendToVariableHeader(inBuff[2]);
        
        // Only bit 0 of the acknowledge flags counts, so 0x01 gives true and 0x00 gives false.
        this.isSessionPresent = (0 != (inBuff[2] & 0x01));
        
        appendToVariableHeader(inBuff[3]);        
        this.returnCode = inBuff[3];
        
    }
    
    public boolean getSessionPresentFlag(){
        return this.isSessionPresent;
    }
    
    public int getReturnCode(){
        return this.returnCode;
    }
}
