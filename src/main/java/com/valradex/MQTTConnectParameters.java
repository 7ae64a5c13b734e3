/*
 * Collects the CONNECT fields that MQTTConnectControlPacket reads: client id, will topic and
 * message, username, password, keep-alive in seconds and the flags. Only setClientId checks its
 * input, and the other setters store values as given. The flags object is kept by reference, so
 * changing it later changes the next CONNECT built from these parameters.
 */
package com.valradex;

public class MQTTConnectParameters{
    private static final int MAX_CLIENT_ID_LEN = 256;
    
    private String clientId;
    private String willTopic;
    private String willMessage;
    private String username;
    private String password;
    private short keepAlive;
    private MQTTConnectFlags connectFlag;
            
    public MQTTConnectParameters(){
    }
    
    /**
     * Throws NullPointerException if setConnectFlags was never called.
     */
    protected String getConnectFlagString() throws MQTTException{
        return this.connectFlag.getConnectFlagsString();
    }
    
    public void setClientId(String clientIdentifier) throws MQTTException{
        // An identifier longer than 256 characters throws MQTTException with code 1, and a null
        // identifier throws NullPointerException from length().
        if (clientIdentifier.length() > MAX_CLIENT_ID_LEN){
            throw new MQTTException(1);
        }
        
        this.clientId = clientIdentifier;
    }
    
    public void setKeepAlive(short keepAliveInput){
        this.keepAlive = keepAliveInput;
    }
    
    public void setConnectFlags(MQTTConnectFlags connectFlagInput){
        this.connectFlag = connectFlagInput;
    }
    
    public void setWillTopic(String willTopicInput){
        this.willTopic = willTopicInput;
    }
    
    public void setWillMessage(String willMessageInput){
        this.willMessage = willMessageInput;
    }
    
    public void setUserName(String userNameInput){
        this.username = userNameInput;
    }
    
    public void setPassword(String passwordInput){
        this.password = passwordInput;
    }
    
    public String getClientId(){
        return this.clientId;
    }
    
    public String getWillTopic(){
        return this.willTopic;
    }
    
    public String getWillMessage(){
        return this.willMessage;
    }
    
    public String getUserName(){
        return this.username;
    }
    
    public String getPassword(){
        return this.password;
    }
    
    public short getKeepAlive(){
        return this.keepAlive;
    }
    
    public MQTTConnectFlags getConnectFlag(){
        return this.connectFlag;
    }
}
