/*
 * Holds the CONNECT flags and packs them into the single character that MQTTConnectControlPacket
 * appends as the flags byte; a will QoS outside 0 to 2 throws MQTTException.
 */
package com.valradex;

public class MQTTConnectFlags{
    public boolean cleanSession;
    public boolean willFlag;
    public byte willQoS;
    public boolean willRetain;
    public boolean userNameFlag;
    public boolean userPassword;
    
    public MQTTConnectFlags(){
    }
    
    public String getConnectFlagsString() throws MQTTException{
        int flagsValue;
        char flagsChar;        

        if ((this.willQoS < 0) || (this.willQoS > 2)){
            throw new MQTTException(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS);
        }
        
        // QoS fills bits 3 and 4 and the other flags are ORed in; for example, username, password
        // and clean session with QoS 0 give 0x80 | 0x40 | 0x02 = 0xC2.
        flagsValue = this.willQoS << 3;
        
        if (this.userNameFlag == true){
            flagsValue |= 0x80;
        }
        
        if (this.userPassword == true){
            flagsValue |= 0x40;
        }
        if (this.willRetain == true){
            flagsValue |= 0x20;
        }        
                
        if (this.willFlag == true){
            flagsValue |= 0x04;
        }
        
        if (this.cleanSession == true){
            flagsValue |= 0x02;
        }
        
        flagsChar = (char)flagsValue;
        
        return Character.toString(flagsChar);
    }
    
}
