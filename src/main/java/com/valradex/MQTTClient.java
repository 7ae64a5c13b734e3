/*
 * Minimal blocking MQTT client over one plain TCP socket. openSocket must come first, then connect
 * sends CONNECT and parses the CONNACK. After that, subscribe, publish, publishAndReceive, receive
 * and pingRequest each write at most one packet and parse what a single read returns. All of them
 * share the socket, its two streams, the time of the last answered exchange and the keep-alive
 * from connect, which isExpired compares to decide whether the session has gone idle. Before
 * openSocket the streams are null, so these methods do nothing and return null, and disconnect
 * returns without sending anything.
 */
package com.valradex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MQTTClient {
    protected Socket commandSocket;
    protected DataOutputStream out;
    protected DataInputStream in;
    protected String hostName;
    protected int portNumber;
    /**
     * Milliseconds of the last exchange that got a reply; it is 0 after openSocket, disconnect or
     * closeSocket, which makes isExpired report true.
     */
    protected long timestamp; /* ms */
    /**
     * Keep-alive taken from the last successful connect, compared with whole seconds in isExpired.
     */
    protected int keepAlive; /* second */

    /**
     * Used for the TCP connect timeout and for every acknowledgement read.
     */
    public final static int TIMEOUT_6S = 6000;
    public final static int TIMEOUT_5S = 5000;
    /**
     * Callers can pass this as readTimeout; a socket timeout of 0 makes the read wait without
     * limit.
     */
    public final static int TIMEOUT_0s = 0;

    public final static String COMMUNICATION_PACK_VERSION = "N/A";

    public MQTTClient(){
        
    }

    public String getHostName(){
        return this.hostName;
    }
    
    public int getPortNumber(){
        return this.portNumber;
    }    
    
    /**
     * Closes any earlier streams and socket first, so the client can reopen to the same or another
     * broker; the TCP connect gives up after 6 seconds with an IOException.
     */
    public void openSocket(String hostNameInput, int port) throws IOException {     

        if (null != this.out){
            this.out.close();          
        }
        if (null != this.in){
            this.in.close();
        }
        if(null != this.commandSocket && false == this.commandSocket.isClosed()){
            this.commandSocket.close();  
        }
        this.hostName = hostNameInput;
        this.portNumber = port;

        this.commandSocket = new Socket();
        this.commandSocket.connect(new InetSocketAddress(hostName, portNumber), TIMEOUT_6S);
        this.out = new DataOutputStream(this.commandSocket.getOutputStream());
        this.in = new DataInputStream(this.commandSocket.getInputStream());
        this.timestamp = 0;             
    }
    
    public MQTTConnAckControlPacket connect(MQTTConnectParameters connectParameter) throws MQTTException, IOException {        
        byte[] inBuff;
        byte[] outBuff;
        MQTTConnAckControlPacket connAck = null;

        // Each exchange method follows this pattern: with no streams nothing is done, and a socket
        // that is closed or never connected raises NOT_CONNECTED.
        if (null != this.out && null != this.in && null != this.commandSocket){
            if (false == this.commandSocket.isConnected() || this.commandSocket.isClosed()){                
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
            }
            inBuff = new byte[256];
                    
            final MQTTConnectControlPacket connect = new MQTTConnectControlPacket(connectParameter);
            outBuff = connect.getBytes();
                    
            this.out.write(outBuff, 0, outBuff.length);
            this.out.flush();
            this.commandSocket.setSoTimeout(TIMEOUT_6S);                              
            // One read is taken to hold the whole CONNACK; it blocks until some bytes arrive or 6
            // seconds pass, and a timeout surfaces as SocketTimeoutException.
            final int incomingBytes = this.in.read(inBuff);            
            if (incomingBytes < 0){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
            }
            
            // The CONNACK return code is not checked here; a refused connection still returns a
            // packet, so the caller must test getReturnCode.
            connAck = new MQTTConnAckControlPacket(inBuff, incomingBytes);            
            this.timestamp = System.currentTimeMillis();  
            // Stored only once a CONNACK has parsed, so a failed connect leaves the previous
            // keep-alive in place.
            this.keepAlive = connectParameter.getKeepAlive(); 
        }

        return connAck;
    }
        
    
    public MQTTSubAckControlPacket subscribe(MQTTSubscribeTopic[] topic) throws MQTTException, IOException{
        byte[] inBuff;
        byte[] outBuff;
        MQTTSubAckControlPacket subAck = null;

        if (null != this.out && null != this.in && null != this.commandSocket){
            if (false == this.commandSocket.isConnected() || this.commandSocket.isClosed()){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
            }
            
            inBuff = new byte[256];
            
            MQTTSubscribeControlPacket controlPacket = new MQTTSubscribeControlPacket(topic);
            outBuff = controlPacket.getBytes();

            this.out.write(outBuff, 0, outBuff.length);
            this.out.flush();
            this.commandSocket.setSoTimeout(TIMEOUT_6S);                
            final int incomingBytes = this.in.read(inBuff);
            
            if (incomingBytes < 0){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
            }
            
            subAck = new MQTTSubAckControlPacket(inBuff, incomingBytes);
            // packetIdentifier is static, so this advances the identifier used by the next packet
            // built by any instance.
            controlPacket.increasePacketIdentifier();
            this.timestamp = System.currentTimeMillis();
        }

        return subAck;
    }
        
    public MQTTPubAckControlPacket publish(MQTTPublishFlags flags, String topic, byte[] message, int offset, int len) 
            throws MQTTException, IOException{

        byte[] inBuff;
        byte[] outBuff;    
        MQTTPubAckControlPacket pubAck = null;

        if (null != this.out && null != this.in && null != this.commandSocket){
            if (false == this.commandSocket.isConnected() || this.commandSocket.isClosed()){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
            }
            inBuff = new byte[256];
            
            MQTTPublishControlPacket controlPacket = new MQTTPublishControlPacket(flags, topic, message, offset, len);
            outBuff = controlPacket.getBytes();
            
            this.out.write(outBuff, 0, outBuff.length);
            this.out.flush();
            // A QoS 0 publish gets no acknowledgement, so nothing is read, null is returned and
            // the timestamp stays unchanged.
            if (0 != flags.qos){          
                this.commandSocket.setSoTimeout(TIMEOUT_6S);
                final int incomingBytes = this.in.read(inBuff);

                if (incomingBytes < 0){
                    throw new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);    
                }

                pubAck = new MQTTPubAckControlPacket(inBuff, incomingBytes);
                controlPacket.increasePacketIdentifier();
                this.timestamp = System.currentTimeMillis();
            }
        }

        return pubAck;
    } 
    
    /**
     * Makes two reads: the one inside publish takes the acknowledgement when QoS is above 0, and
     * the one here returns whatever packet follows, such as a message on a subscribed topic, into
     * a 512-byte buffer. This second read does not refresh the timestamp.
     */
    public MQTTReceivedPacket publishAndReceive(MQTTPublishFlags flags, String topic, byte[] message, int offset, int len, int readTimeout)
           throws MQTTException, IOException{
        
        byte[] inBuff;        
        MQTTReceivedPacket receivedPacket = null;
        if (null != this.out && null != this.in && null != this.commandSocket){
            if (false == this.commandSocket.isConnected() || this.commandSocket.isClosed()){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
            }
            inBuff = new byte[512];
                          
            this.publish(flags, topic, message, offset, len);                
            // Set after publish, which sets its own timeout for a PUBACK.
            this.commandSocket.setSoTimeout(readTimeout);
            final int incomingBytes = this.in.read(inBuff);

            if (incomingBytes < 0){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);    
            }
            receivedPacket = new MQTTReceivedPacket(inBuff, 0, incomingBytes);
                
        }

        return receivedPacket;
    }
    
    /**
     * Waits up to readTimeout milliseconds for one incoming packet, or indefinitely with 0; any
     * received packet counts as activity for isExpired.
     */
    public MQTTReceivedPacket receive(int readTimeout)
           throws MQTTException, IOException{
        
        byte[] inBuff;        
        MQTTReceivedPacket receivedPacket = null;
        if (null != this.out && null != this.in && null != this.commandSocket){
            if (false == this.commandSocket.isConnected() || this.commandSocket.isClosed()){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
            }
            inBuff = new byte[512];
                          
            this.commandSocket.setSoTimeout(readTimeout);            
            final int incomingBytes = this.in.read(inBuff);
            
            if (incomingBytes < 0){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);    
            }
            
            receivedPacket = new MQTTReceivedPacket(inBuff, 0, incomingBytes);
            this.timestamp = System.currentTimeMillis();
                
        }

        return receivedPacket;
    }
    
    
    
    /**
     * Refreshes the timestamp on a PINGRESP, which lets a caller keep isExpired false while the
     * connection is idle.
     */
    public MQTTPingResponseControlPacket pingRequest() throws MQTTException, IOException{
        byte[] inBuff;
        byte[] outBuff;
        MQTTPingResponseControlPacket pingResponsePacket = null;

        if (null != this.out && null != this.in && null != this.commandSocket){
            if (false == this.commandSocket.isConnected() || this.commandSocket.isClosed()){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
            }
            inBuff = new byte[256];            
            
            MQTTPingRequestControlPacket pingPacket = new MQTTPingRequestControlPacket();
            outBuff = pingPacket.getBytes();

            this.out.write(outBuff, 0, outBuff.length);
            this.out.flush();
            this.commandSocket.setSoTimeout(TIMEOUT_6S);                
            final int incomingBytes = this.in.read(inBuff);
            
            if (incomingBytes < 0){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
            }
            
            pingResponsePacket = new MQTTPingResponseControlPacket(inBuff, incomingBytes);
            this.timestamp = System.currentTimeMillis();
        }

        return pingResponsePacket;
    }
    
    
    /**
     * Sends DISCONNECT and closes everything but keeps the closed stream references, so any later
     * exchange call throws NOT_CONNECTED until openSocket runs again.
     */
    public void disconnect() throws MQTTException, IOException{
        byte[] outBuff;

        if (null != this.out && null != this.in && null != this.commandSocket){
            if (false == this.commandSocket.isConnected() || this.commandSocket.isClosed()){
                throw new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
            }            

            final MQTTDisconnectControlPacket disconnectPacket = new MQTTDisconnectControlPacket();
            outBuff = disconnectPacket.getBytes();

            this.out.write(outBuff, 0, outBuff.length);
            this.out.flush();  
            this.out.close();
            this.in.close();
            this.commandSocket.close();
            this.timestamp = 0;
            this.keepAlive = 0;
        }
    }  
    
    
    
    /**
     * Closes without sending DISCONNECT, and only if the socket ever connected; a socket that
     * failed to connect is left as it is.
     */
    public void closeSocket() throws IOException{
        if (null != this.out && null != this.in && null != this.commandSocket){
            if (true == this.commandSocket.isConnected()){
                this.out.close();
                this.in.close();
                this.commandSocket.close();
                this.timestamp = 0;
                this.keepAlive = 0; 
            } 
        }
    }
    
     /**
      * Elapsed time is truncated to whole seconds and must exceed keepAlive strictly. With
      * keepAlive 60, 60.9 s gives 60 and is not expired, while 61.2 s gives 61 and is. A timestamp
      * of 0 makes the interval huge, so a closed or never-connected client counts as expired.
      * openSocket must have run, because commandSocket is dereferenced.
      */
     public boolean isExpired(){
        boolean out= false;
        long timeInterval =(System.currentTimeMillis() - this.timestamp)/1000;
        
        if((timeInterval > this.keepAlive)|| (!this.commandSocket.isConnected())){
            out= true;
        }
        return out;
    }
    
}
