/*
 * Exchanges request and response messages with a device through an MQTT broker. beginIoSession
 * opens a plain or TLS client, connects with the credentials from the connection details, and
 * subscribes to "<deviceId>/<clientId>/response". sendAndReceive publishes each request on the
 * matching ".../command" topic, copies the reply into the caller's buffer and returns its TLV
 * size. The client and the connected flag are static, so all instances share one broker
 * connection, while the subscribed flag belongs to each instance. A static busy flag is taken by
 * waitUntilAvailable and cleared in finally blocks, so connect and publish run one caller at a
 * time.
 */
package com.sdk;

import com.valradex.MQTTConnAckControlPacket;
import com.valradex.MQTTSubAckControlPacket;
import com.service.ServerException;
import com.service.ServiceException;

import java.io.IOException;

public class IoStreamMQTT extends IoStream{
    /**
     * Shared by every instance; null until the first connect, and set back to null after an MQTT
     * or IO failure so that the next attempt builds a new client.
     */
    private static com.valradex.MQTTClient mqtt;
    private final ConnectionDetailsMqtt connDetails;
    private boolean isSingleCommandSendAndReceive;
    /**
     * Static, so once any instance has connected, beginIoSession on another instance skips the
     * connect and only subscribes.
     */
    private static boolean isConnected;
    /**
     * Per instance; while false, sendAndReceive may reopen the session before publishing.
     */
    private boolean isSubscribed;
    /**
     * Decides in sendAndReceive whether a session may be reopened and whether it is closed after a
     * single exchange.
     */
    private final int mode;

    /**
     * sendAndReceive makes at most this many attempts.
     */
    private static final int MAX_RETRIES = 2;
    private static final int TIME_OUT_15s = 15000;

    /**
     * Set by waitUntilAvailable around connect and publish, and cleared in finally. Other callers
     * poll it there.
     */
    public static volatile boolean isBlocked;
    
    
    /**
     * Any other details type, including null since instanceof is false for null, is rejected with
     * the missing-parameters error.
     */
    public IoStreamMQTT(ConnectionDetails connectionDetails, int mode) throws IoStreamException {

        if(!(connectionDetails instanceof ConnectionDetailsMqtt)){
            throw new IoStreamException(IoStreamException.IOSTREAM_MISSING_CONNECTION_PARAMETERS);
        }
        connDetails = (ConnectionDetailsMqtt) connectionDetails;
        isSingleCommandSendAndReceive = false;
        isSubscribed = false;
        this.mode = mode;
    }

    @Override
    public void beginIoSession() throws IoStreamException, IOException {
        // Called before the try, so a timeout throws without reaching the finally and never clears
        // a flag held by another caller.
        waitUntilAvailable();
        try {
            // Renewal runs on every session start, even when already connected; its
            // ServerException or ServiceException becomes a connection error and leaves the
            // connection state alone.
            connDetails.renew();
            if(!isConnected) {
                // Only the TLS setting selects the secure client; every other value gets a plain
                // one.
                if (ConnectionDetailsMqtt.STREAM_SECURITY_TLS == connDetails.getStreamSecurity()) {
                    mqtt = new com.valradex.MQTTsClient(null);
                    Logger.detail("starting secure client");
                } else {
                    mqtt = new com.valradex.MQTTClient();
                    Logger.detail("starting regular client");
                }

                mqtt.openSocket(connDetails.getHostName(), connDetails.getPort());
                com.valradex.MQTTConnectFlags connectFlags = new com.valradex.MQTTConnectFlags();
                connectFlags.cleanSession = true;
                connectFlags.userNameFlag = true;
                connectFlags.userPassword = true;
                connectFlags.willFlag = false;
                com.valradex.MQTTConnectParameters connectParameters = new com.valradex.MQTTConnectParameters();

                connectParameters.setConnectFlags(connectFlags);
                connectParameters.setClientId(connDetails.getClientId());
                // The int is narrowed to short, so values above 32767 wrap; for example, 40000
                // becomes -25536.
                connectParameters.setKeepAlive((short) connDetails.getKeepAliveTime());
                connectParameters.setUserName(connDetails.getUserName());

                connectParameters.setPassword(connDetails.getPassword());
                MQTTConnAckControlPacket connack = mqtt.connect(connectParameters);
                // Any return code other than accepted is raised as an MQTTException, so the catch
                // below resets the shared state.
                if (MQTTConnAckControlPacket.CONNACK_RETURN_CODE_CONNECTION_ACCEPTED != connack.getReturnCode()) {
                    throw new com.valradex.MQTTException(com.valradex.MQTTException.MQTT_EXCEPTION_RETURN_CODE_ERROR);
                }
                isConnected = true;
            }


            com.valradex.MQTTSubscribeTopic[] subscribedTopics = new com.valradex.MQTTSubscribeTopic[1];
            subscribedTopics[0] = new com.valradex.MQTTSubscribeTopic();
            subscribedTopics[0].setQoS((byte)0);
            // For example, device D1 with client C7 subscribes to "D1/C7/response".
            subscribedTopics[0].setTopic(connDetails.getDeviceId()+"/"+ connDetails.getClientId()+"/response");
            // The subscribe runs even when the connect step was skipped, so each instance
            // subscribes itself.
            MQTTSubAckControlPacket suback = mqtt.subscribe(subscribedTopics);
            byte[] returnCodeList = suback.getReturnCodeList();
            for(int i=0; i<returnCodeList.length; i++){
                // 0x80 in a SUBACK marks a rejected subscription
                if(MQTTSubAckControlPacket.SUBACK_RETURN_CODE_FAILURE == returnCodeList[i]){
                    throw new com.valradex.MQTTException(com.valradex.MQTTException.MQTT_EXCEPTION_RETURN_CODE_ERROR);
                }
            }

            isSubscribed = true;


        } catch (com.valradex.MQTTException e) {
            // Clearing both flags and the shared client makes every instance reconnect on its next
            // call.
            isSubscribed = false;
            isConnected = false;
            mqtt = null;
            throw new IoStreamException(IoStreamException.IOSTREAM_CONNECTION_NOT_ACCEPTED);
        } catch (ServerException | ServiceException e1) {
            throw new IoStreamException(IoStreamException.IOSTREAM_CONNECTION_NERROR);
        } finally{
            isBlocked = false;
        }
    }



    @Override
    public int sendAndReceive(byte[] outBuff, int outBuffOffset, int len, byte[] inBuff, int inBuffOffset) throws IoStreamException, IOException {
        int res = 0;
        int retryCounter = 0;
        boolean isSuccess = false;
        IOException ioException = null;
        while(retryCounter < MAX_RETRIES && !isSuccess){

            if(
                    (PROGRAMMATIC_BEGIN_SESSION != mode || null == mqtt) && //mode 0 reuses an existing client, other modes may reopen the session
                    (!isConnected || !isSubscribed || (null != mqtt && mqtt.isExpired()))//Not connected - first activation of a session or after error
                    ){


                // This must come before waitUntilAvailable below, since beginIoSession takes and
                // releases the busy flag itself; holding it here would make that call wait 15 s
                // and fail.
                beginIoSession();
                // In single mode, the session opened here is closed again once the reply is
                // handled.
                if(SINGLE_SEND_AND_RECEIVE == mode) {
                    isSingleCommandSendAndReceive = true;
                }
            }
            waitUntilAvailable();
            try {
                com.valradex.MQTTPublishFlags flags = new com.valradex.MQTTPublishFlags();
                flags.dupFlag = false;
                flags.qos = 0;
                flags.retainFlag = false;
                // For example, "D1/C7/command", the counterpart of the response topic that was
                // subscribed.
                String topic = connDetails.getDeviceId()+"/"+ connDetails.getClientId()+"/command";
                com.valradex.MQTTReceivedPacket receivedPacket = mqtt.publishAndReceive(flags, topic, outBuff, outBuffOffset, len, 5000);
                byte[] receivedMessage = receivedPacket.getPayloadBytes();

                // For example, a 64-byte buffer at offset 10 leaves 54 bytes, so a 60-byte reply
                // fails. This error is not caught in the loop, so it ends the method without a
                // retry.
                if(inBuff.length - inBuffOffset < receivedMessage.length){
                    throw new IoStreamException(IoStreamException.IOSTREAM_BUFFER_LEN_NERROR);
                }
                System.arraycopy(receivedMessage, 0, inBuff, inBuffOffset, receivedMessage.length);
                // The TLV size is read only when both leading bytes are nonzero; otherwise the
                // method returns 0.
                if(0 != inBuff[inBuffOffset] && 0 != inBuff[inBuffOffset + 1]) {
                    res = TLV.getTLVFUllSize(inBuff, inBuffOffset);
                }

                // completeIoSession disconnects and clears isConnected; the flag is reset so the
                // close happens once.
                if(isSingleCommandSendAndReceive){
                    completeIoSession();
                    isSingleCommandSendAndReceive = false;
                }

                System.arraycopy(receivedMessage, 0, inBuff, inBuffOffset, receivedMessage.length);
                if(0 != inBuff[inBuffOffset] && 0 != inBuff[inBuffOffset + 1]) {
                    res = TLV.getTLVFUllSize(inBuff, inBuffOffset);
                }

                if(isSingleCommandSendAndReceive){
                    completeIoSession();
                    isSingleCommandSendAndReceive = false;
                }
                isSuccess = true;

            } catch (com.valradex.MQTTException e) {
                // Drops the client and renews the details so the next pass reconnects; no
                // IOException is saved, so running out of attempts ends in a connection error.
                isSubscribed = false;
                isConnected = false;
                mqtt = null;
                try {
                    connDetails.renew();
                } catch (ServerException | ServiceException ex) {
                    ioException = null;
                }
            } catch(IOException e) {
                    isSubscribed = false;
                    isConnected = false;
                    mqtt = null;
                    // The last IOException is kept so it can be rethrown if every attempt fails.
                    ioException = e;
                    try {
                        connDetails.renew();
                    } catch (ServerException | ServiceException ex) {
                        ioException = null;
                    }
            }finally{
                // Releases the busy flag taken before the publish, including when the buffer error
                // propagates.
                isBlocked = false;
            }
            retryCounter++;
        }
        // After two failed attempts the saved IOException is rethrown if there is one; otherwise a
        // connection error is thrown.
        if(retryCounter >= MAX_RETRIES && !isSuccess){
            if(null!=ioException) throw ioException;
            throw new IoStreamException(IoStreamException.IOSTREAM_CONNECTION_NERROR);
        }
        return res;
    }


    @Override
    public void completeIoSession() throws IOException {
        try {
            if(null != mqtt) {
                // isConnected is cleared before the disconnect, so even if the disconnect's
                // MQTTException is ignored, the next session connects again.
                isConnected = false;
                mqtt.disconnect();
            }
        } catch (com.valradex.MQTTException e) {
        }
    }


    /**
     * Polls every 100 ms for at most 15 s (150 polls), then sets isBlocked; one caller at a time
     * runs it. An interrupt ends the wait as a timeout, and a timeout throws code 4.
     */
    private static synchronized void waitUntilAvailable() throws IoStreamException{
        int time = 0;

        while(isBlocked && time < TIME_OUT_15s){
            try {
                Thread.sleep(100);
                time += 100;
            } catch (InterruptedException e) {
                time = TIME_OUT_15s;
            }
        }
        if(time >= TIME_OUT_15s){
            throw new IoStreamException(IoStreamException.IOSTREAM_CONNECTION_NERROR);
        }
        // Set while the class lock is still held, so two callers cannot both see the flag clear
        // and proceed together.
        isBlocked = true;
    }


}
