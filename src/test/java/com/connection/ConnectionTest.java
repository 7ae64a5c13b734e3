package com.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sdk.ConnectionDetailsMqtt;
import com.sdk.Device;
import com.sdk.Logger;
import com.sdk.RemoteAuthenticator;
import com.sdk.SuperA;
import com.service.Jwt;
import com.service.Password;

import standin.Broker;
import standin.DeviceStandIn;
import standin.ServiceStandIn;

/** Jobs 44 and 45: service tokens as MQTT credentials, and a remote device through the broker. */
class ConnectionTest {
	static final String FRONT = "0102030405060708";
	static ServiceStandIn service;
	static DeviceStandIn device;
	static Broker broker;
	static int sslPort;

	@BeforeAll
	static void start() throws Exception {
		Logger.details = Logger.LOG_OFF;
		int port;
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			sslPort = b.getLocalPort();
		}
		service = new ServiceStandIn("127.0.0.1", 0, ServiceStandIn.DATA);
		device = new DeviceStandIn("127.0.0.1", 0, -1, new DeviceStandIn.Dev(FRONT, "Front door", RemoteAuthenticator.SUPERA_INITIAL_KEY));
		broker = new Broker("127.0.0.1", port, sslPort, service::isValidToken, device);
	}

	@AfterAll
	static void stop() throws Exception {
		broker.close();
		device.close();
		service.close();
		Logger.details = Logger.FULL_DETAILS;
	}

	@Test
	void detailsFromTheService() throws Exception {
		ConnectionDetailsMqttWithService details = new ConnectionDetailsMqttWithService();
		details.setServerHomeUrl(service.getHomeUrl());
		details.setJwtAndClId("alice", "alice-password");
		assertEquals("alice", details.getUserName());
		assertEquals("client-alice", details.getClientId());
		assertEquals("alice", new Jwt(details.getPassword()).getSubject());
		service.expireTokens();
		details.renew();
		assertTrue(service.isValidToken("alice", details.getPassword()));
	}

	@Test
	void remoteDeviceThroughTheBroker() throws Exception {
		Environment environment = new Environment(service.getHomeUrl(), "127.0.0.1", sslPort, true);
		String key = new Password("alice-password", "alice").getAuthenticationKey();
		ServiceConnectionWithMqtt connection = new ServiceConnectionWithMqtt("alice", key, environment);
		assertEquals("client-alice", connection.getClientId());
		ConnectionDetailsMqtt details = connection.getConnectionDetailsInstance(FRONT);
		assertEquals(FRONT, details.getDeviceId());

		for (ServiceConnectionWithMqtt c : new ServiceConnectionWithMqtt[] { connection, new ServiceConnectionWithMqtt("alice", key, "client-alice", environment) }) {
			Device remote = c.getRemoteDeviceInstance(FRONT);
			remote.startCommandSession();
			assertEquals("Front door", remote.getDeviceName());
			assertEquals(3.3, remote.getVcc(new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, remote)));
			remote.completeCommandSession();
		}
	}
}
