/*
 * Runs command sessions against a DeviceStandIn that the test reaches only through a local Broker,
 * which relays MQTT traffic on a plain port and on a TLS port. start reserves two free ports and
 * builds the device and the broker once for the whole class, and stop closes them. Each test
 * builds a fresh Device through device(), so tests share only the broker, the device and the
 * static ports. The tests cover every connection mode over both transports, a reply copied at a
 * buffer offset, a reply buffer that is too small, and a login the broker refuses.
 */
package com.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Broker;
import standin.DeviceStandIn;

/** Job 12: command sessions with the device stand-in through the broker, plain and over TLS. */
class IoStreamMqttTest {
	static final String ID = "0102030405060708";
	static DeviceStandIn standIn;
	static Broker broker;
	static int port;
	static int sslPort;

	@BeforeAll
	static void start() throws Exception {
		// Logger.details is a static shared with other test classes, so logging is switched off
		// here and set back to full detail in stop.
		Logger.details = Logger.LOG_OFF;
		// Binding to port 0 lets the system pick free ports, and the sockets are closed at once so
		// the broker can bind the same numbers.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = a.getLocalPort();
			sslPort = b.getLocalPort();
		}
		standIn = new DeviceStandIn("127.0.0.1", 0, -1, new DeviceStandIn.Dev(ID, "Stand-in", RemoteAuthenticator.SUPERA_INITIAL_KEY));
		// The lambda is the broker's credential check: it accepts only device-user with
		// device-pass, which device() sends unless a test changes the password.
		broker = new Broker("127.0.0.1", port, sslPort, (user, password) -> "device-user".equals(user) && "device-pass".equals(password), standIn);
	}

	@AfterAll
	static void stop() throws Exception {
		broker.close();
		standIn.close();
		Logger.details = Logger.FULL_DETAILS;
	}

	static Device device(int mode, boolean tls) {
		ConnectionDetailsMqtt details = new ConnectionDetailsMqtt();
		details.setBearer(ConnectionDetails.BEARER_MQTT_OVER_ETHERNET);
		details.setHostName("127.0.0.1");
		details.setPort(tls ? sslPort : port);
		details.setStreamSecurity(tls);
		// The client id joins the mode and the TLS flag, so mode m over TLS gives client-mtrue and
		// each of the six sessions in the loop gets its own id.
		details.setClientId("client-" + mode + tls);
		details.setUserName("device-user");
		details.setPassword("device-pass");
		details.setDeviceId(ID);
		Device device = new Device(ID);
		device.setConnectionDetails(details);
		device.setConnectionMode(mode);
		return device;
	}

	@Test
	void sessionsInEveryModePlainAndTls() throws Exception {
		// Each of the three modes is tried plain, then over TLS. The name check runs right after
		// startCommandSession, and the two reads then go through a SuperA built on the same
		// device.
		for (int mode : new int[] { IoStream.PROGRAMMATIC_BEGIN_SESSION, IoStream.AUTOMATIC_BEGIN_SESSION, IoStream.SINGLE_SEND_AND_RECEIVE }) {
			for (boolean tls : new boolean[] { false, true }) {
				Device device = device(mode, tls);
				device.startCommandSession();
				assertEquals("Stand-in", device.getDeviceName(), "mode " + mode + " tls " + tls);
				SuperA superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
				assertEquals(3.3, device.getVcc(superA));
				assertEquals(23.5, device.getMicroTemperature(superA));
				device.completeCommandSession();
			}
		}
	}

	@Test
	void replyAtAnOffsetAndRefusedLogin() throws Exception {
		Device device = device(IoStream.AUTOMATIC_BEGIN_SESSION, false);
		// The buffer is 256 bytes plus the offset of 10, so a reply copied from index 10 fits, and
		// the reply's first byte lands at reply[10].
		byte[] reply = new byte[266];
		int len = device.sendAndReceive(DeviceTest.pingCommand(), 0, 256, reply, 10);
		assertEquals(0x3B, reply[10]);
		// The returned length must equal the size TLV.getTLVFUllSize reports for the TLV that
		// starts at offset 10.
		assertEquals(TLV.getTLVFUllSize(reply, 10), len);
		// A buffer only five bytes longer than the reply leaves len minus 5 bytes after offset 10.
		// The call therefore fails with an IOException whose cause carries
		// IOSTREAM_BUFFER_LEN_NERROR.
		assertEquals(IoStreamException.IOSTREAM_BUFFER_LEN_NERROR, ((IoStreamException) assertThrows(IOException.class,
				() -> device.sendAndReceive(DeviceTest.pingCommand(), 0, 256, new byte[len + 5], 10)).getCause()).getTheReason());
		device.completeCommandSession();

		// A second device with a wrong password must be refused at startCommandSession with
		// IOSTREAM_CONNECTION_NOT_ACCEPTED, and a later ping on it must still fail.
		Device refused = device(IoStream.AUTOMATIC_BEGIN_SESSION, false);
		((ConnectionDetailsMqtt) refused.getConnectionDetails()).setPassword("wrong");
		assertEquals(IoStreamException.IOSTREAM_CONNECTION_NOT_ACCEPTED,
				((IoStreamException) assertThrows(IOException.class, refused::startCommandSession).getCause()).getTheReason());
		assertThrows(IOException.class, refused::ping);
	}

	@Test
	void singleExchangeSessionCompletesAfterItsCommands() throws Exception {
		// No startCommandSession is called here: in SINGLE_SEND_AND_RECEIVE mode the two reads are
		// expected to succeed without it, and completeCommandSession still closes the session.
		Device device = device(IoStream.SINGLE_SEND_AND_RECEIVE, false);
		SuperA superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
		assertEquals(3.3, device.getVcc(superA));
		assertEquals(23.5, device.getMicroTemperature(superA));
		device.completeCommandSession();
	}
}
