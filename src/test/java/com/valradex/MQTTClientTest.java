/*
 * Tests MQTTClient and MQTTsClient against a local Broker that accepts only user with pass and is
 * given no device. start reserves one free port for plain traffic and one for TLS. Each test opens
 * its own sockets with its own client ids. subscribePublishReceive is shared by the plain and the
 * TLS test: client a subscribes, b publishes, and a must receive the messages in order; it also
 * exercises publishAndReceive and its timeout.
 */
package com.valradex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Broker;

/** Jobs 1-7: the MQTT client against the Moquette broker. */
class MQTTClientTest {
	static Broker broker;
	static int port;
	static int sslPort;

	/**
	 * The socket is closed before the port number is returned, so the broker can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		port = freePort();
		sslPort = freePort();
		broker = new Broker("127.0.0.1", port, sslPort, (user, password) -> "user".equals(user) && "pass".equals(password), null);
	}

	@AfterAll
	static void stop() {
		broker.close();
	}

	/**
	 * The flags ask for a clean session with user name and password. keepAliveRunsOut passes 1
	 * here and expects expiry within about two seconds.
	 */
	static MQTTConnectParameters parameters(String clientId, String password, short keepAlive) throws MQTTException {
		MQTTConnectFlags flags = new MQTTConnectFlags();
		flags.cleanSession = true;
		flags.userNameFlag = true;
		flags.userPassword = true;
		MQTTConnectParameters p = new MQTTConnectParameters();
		p.setConnectFlags(flags);
		p.setClientId(clientId);
		p.setUserName("user");
		p.setPassword(password);
		p.setKeepAlive(keepAlive);
		return p;
	}

	static MQTTClient connected(MQTTClient client, String clientId, int brokerPort) throws Exception {
		client.openSocket("127.0.0.1", brokerPort);
		// The client is returned only after CONNACK reports the connection accepted; any other
		// code fails the test.
		assertEquals(MQTTConnAckControlPacket.CONNACK_RETURN_CODE_CONNECTION_ACCEPTED, client.connect(parameters(clientId, "pass", (short) 60)).getReturnCode());
		return client;
	}

	static void subscribePublishReceive(MQTTClient a, MQTTClient b) throws Exception {
		MQTTSubscribeTopic t0 = new MQTTSubscribeTopic(), t1 = new MQTTSubscribeTopic();
		t0.setTopic("jobs/zero");
		t0.setQoS((byte) 0);
		t1.setTopic("jobs/one");
		t1.setQoS((byte) 1);
		// SUBACK must grant each topic the QoS it asked for, in the order of the topic array.
		assertArrayEquals(new byte[] { MQTTSubAckControlPacket.SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_0, MQTTSubAckControlPacket.SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_1 },
				a.subscribe(new MQTTSubscribeTopic[] { t0, t1 }).getReturnCodeList());

		MQTTPublishFlags qos0 = new MQTTPublishFlags();
		byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
		// A QoS 0 publish gets no acknowledgement, so publish returns null.
		assertNull(b.publish(qos0, "jobs/zero", hello, 0, hello.length));
		MQTTReceivedPacket received = a.receive(5000);
		assertEquals("jobs/zero", received.getTopic());
		assertArrayEquals(hello, received.getMessage());
		assertArrayEquals(hello, received.getPayloadBytes());

		MQTTPublishFlags qos1 = new MQTTPublishFlags();
		qos1.qos = 1;
		// The PUBACK id is expected to equal the identifier that a fresh MQTTControlPacket reports
		// just before this publish.
		int id = new MQTTControlPacket().getPacketIdentifier();
		// Offset 1 and length 4 send only the bytes ello.
		MQTTPubAckControlPacket ack = b.publish(qos1, "jobs/zero", hello, 1, 4);
		assertEquals(id, ack.getPubAckPacketIdentifier());
		assertArrayEquals("ello".getBytes(StandardCharsets.UTF_8), a.receive(5000).getMessage());

		// publishAndReceive publishes from a and waits for a's own subscription to deliver the
		// message back; offset 0 and length 2 give he.
		received = a.publishAndReceive(qos0, "jobs/zero", hello, 0, 2, 5000);
		assertEquals("he", new String(received.getMessage(), StandardCharsets.UTF_8));

		// delivered at QoS 1, so the publish carries flags and a packet identifier
		b.publish(qos1, "jobs/one", hello, 0, hello.length);
		received = a.receive(5000);
		assertEquals("jobs/one", received.getTopic());
		assertArrayEquals(hello, received.getMessage());

		long start = System.currentTimeMillis();
		// No client subscribes to jobs/nobody, so the 500 ms wait ends in a
		// SocketTimeoutException, and the call must return in well under three seconds.
		assertThrows(SocketTimeoutException.class, () -> b.publishAndReceive(qos1, "jobs/nobody", hello, 0, 1, 500));
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	@Test
	void connectSubscribePublishReceiveDisconnect() throws Exception {
		MQTTClient a = connected(new MQTTClient(), "client-a", port);
		MQTTClient b = connected(new MQTTClient(), "client-b", port);
		subscribePublishReceive(a, b);
		assertTrue(a.pingRequest() != null);
		assertFalse(a.isExpired());
		a.disconnect();
		// After disconnect, publishing fails with MQTT_EXCEPTION_NOT_CONNECTED.
		assertEquals(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED, assertThrows(MQTTException.class, () -> a.publish(new MQTTPublishFlags(), "jobs/zero", new byte[1], 0, 1)).getReason());
		b.disconnect();
		b.closeSocket();
	}

	@Test
	void refusedCredentialsAndBadClientId() throws Exception {
		MQTTClient client = new MQTTClient();
		client.openSocket("127.0.0.1", port);
		assertEquals(MQTTConnAckControlPacket.CONNACK_RETURN_CODE_CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD, client.connect(parameters("client-c", "wrong", (short) 60)).getReturnCode());
		client.closeSocket();
		// A client id of 257 characters is rejected as soon as it is set, with reason 1.
		assertEquals(1, assertThrows(MQTTException.class, () -> parameters("x".repeat(257), "pass", (short) 60)).getReason());
	}

	@Test
	void bytesFrom0x80AndIdentifiersPast65535() throws Exception {
		MQTTControlPacket packet = new MQTTControlPacket();
		// 0x80 is negative as a Java byte, so these checks catch sign extension when bytes are
		// stored or parsed.
		packet.appendToPayload((byte) 0x80);
		assertArrayEquals(new byte[] { (byte) 0x80 }, packet.getPayloadBytes());
		// The packet bytes are type 0x40, remaining length 2, then identifier 0x0080, and the
		// variable header must be exactly those two identifier bytes.
		assertArrayEquals(new byte[] { 0, (byte) 0x80 }, new MQTTPubAckControlPacket(new byte[] { 0x40, 2, 0, (byte) 0x80 }, 4).getVariableHeaderBytes());
		// Stepping 65536 times crosses the wrap past 65535, and the identifier must never become
		// 0.
		for (int i = 0; i <= 0xFFFF; i++) {
			packet.increasePacketIdentifier();
			assertNotEquals(0, packet.getPacketIdentifier());
		}
	}

	@Test
	void keepAliveRunsOut() throws Exception {
		MQTTClient client = new MQTTClient();
		client.openSocket("127.0.0.1", port);
		assertEquals(MQTTConnAckControlPacket.CONNACK_RETURN_CODE_CONNECTION_ACCEPTED, client.connect(parameters("client-d", "pass", (short) 1)).getReturnCode());
		assertFalse(client.isExpired());
		// With a keep-alive of 1, 2.1 seconds without traffic must make isExpired true.
		Thread.sleep(2100);
		assertTrue(client.isExpired());
		client.closeSocket();
	}

	@Test
	void overTls() throws Exception {
		// MQTTsClient is built with null and must still connect to the broker's TLS port.
		MQTTClient a = connected(new MQTTsClient(null), "client-e", sslPort);
		MQTTClient b = connected(new MQTTsClient(null), "client-f", sslPort);
		subscribePublishReceive(a, b);
		a.disconnect();
		b.disconnect();
	}
}
