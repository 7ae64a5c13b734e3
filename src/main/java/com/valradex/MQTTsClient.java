package com.valradex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * MQTT client over TLS. Only the socket differs from MQTTClient; every packet method is inherited.
 */
public class MQTTsClient extends MQTTClient {
    private final SSLSocketFactory factory;

    /**
     * @param factory the TLS socket factory; null takes the JVM's default, so the JVM's trust
     *                store decides which brokers are trusted.
     */
    public MQTTsClient(SSLSocketFactory factory) {
        this.factory = (null != factory) ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override
    public void openSocket(String hostNameInput, int port) throws IOException {
        closeSocket();
        this.hostName = hostNameInput;
        this.portNumber = port;
        this.commandSocket = factory.createSocket();
        this.commandSocket.connect(new InetSocketAddress(hostName, portNumber), TIMEOUT_6S);
        this.commandSocket.setSoTimeout(TIMEOUT_6S);
        ((SSLSocket) this.commandSocket).startHandshake();
        this.out = new DataOutputStream(this.commandSocket.getOutputStream());
        this.in = new DataInputStream(this.commandSocket.getInputStream());
        this.timestamp = 0;
    }
}
