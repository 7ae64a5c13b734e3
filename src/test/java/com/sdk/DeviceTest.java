package com.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/** Jobs 8-25, 33 and 34 through the SDK against the device stand-in. */
class DeviceTest {
	static final String ID = "0102030405060708";
	static final String EXTENSION = "1112131415161718";
	static final String PIN = "31323334";
	static DeviceStandIn standIn;
	static Device device;
	static SuperA superA;

	@BeforeAll
	static void start() throws Exception {
		Logger.details = Logger.LOG_OFF;
		Device.discoveryAddress = "127.0.0.1";
		standIn = new DeviceStandIn("127.0.0.1", 0, DeviceStandIn.DISCOVERY_PORT,
				new DeviceStandIn.Dev(ID, "Stand-in", RemoteAuthenticator.SUPERA_INITIAL_KEY).addUser("00000010", "user-pass", "02", "User").addUser("00000011", "third-pass", "02", "Third")
						.addExtension(new DeviceStandIn.Dev(EXTENSION, "Extension", RemoteAuthenticator.SUPERA_INITIAL_KEY)));
		device = Device.discover("127.0.0.1", standIn.getPort(), 3, 1000);
		superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
		superA.setPin(PIN);
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
		Logger.details = Logger.FULL_DETAILS;
	}

	/** The ping command as Device.ping builds it, in a 256-byte buffer. */
	static byte[] pingCommand() {
		BerTlv ping = new BerTlv((byte) 0x3B);
		ping.addTlv((byte) 0x81, Apdu.PING_APDU);
		TlvBuff command = new TlvBuff();
		command.addTlv(ping);
		byte[] out = new byte[256];
		command.toArray(out, 0);
		return out;
	}

	@Test
	void discovery() throws Exception {
		ObjectList<Device> all = Device.discover(500);
		assertEquals(1, all.size());
		assertEquals(ID, all.get(0).getDeviceId());
		Device byId = Device.discover(ID, ConnectionDetails.BEARER_ETHERNET, 2, 1000);
		assertEquals(standIn.getPort(), byId.getConnectionDetails().getPort());
		assertEquals("127.0.0.1", byId.getConnectionDetails().getHostName());
		assertThrows(DiscoveryException.class, () -> Device.discover("FFFFFFFFFFFFFFFF", "01", 2, 200));
		assertEquals(ID, device.getDeviceId());
	}

	@Test
	void commandSessionAndExtension() throws Exception {
		device.startCommandSession();
		assertEquals("Stand-in", device.getDeviceName());
		assertEquals("0.0.1", device.getHwVersion());
		assertEquals("0.1.2", device.getSwVersion());
		assertEquals("1.0.10", device.getAppPackVersion());
		device.ping();
		byte[] reply = new byte[266];
		int len = device.sendAndReceive(pingCommand(), 0, 256, reply, 10);
		assertEquals(0x3B, reply[10]);
		assertEquals(TLV.getTLVFUllSize(reply, 10), len);
		Device extension = device.getExtensionDevice(EXTENSION);
		assertEquals("Extension", extension.getDeviceName());
		assertEquals(ID, extension.getGatewayDeviceId());
		assertEquals(3.3, extension.getVcc(new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, extension)));
		device.completeCommandSession();
	}

	@Test
	void telemetry() throws Exception {
		assertEquals(3000, device.getBatteryVoltage(superA));
		assertEquals(3.3, device.getVcc(superA));
		assertEquals(23.5, device.getMicroTemperature(superA));
	}

	@Test
	void systemSettingsTimeAndResets() throws Exception {
		device.setMqttStatus(superA, Device.MQTT_STATUS_ENABLED, PIN);
		device.setBatteryRechargeStatus(superA, Device.BATTERY_RECHARGE_STATUS_DISABLED, PIN);
		device.syncronizeSystemParameters(superA);
		assertEquals(Device.MQTT_STATUS_ENABLED, device.getMqttStatus());
		assertEquals(Device.BATTERY_RECHARGE_STATUS_DISABLED, device.getBatteryRechargeStatus());
		assertEquals(Device.MQTT_CONNECTION_STATUS_VOID, device.getMqttConnectionStatus());

		device.setName(superA, "Renamed", PIN);
		device.ping();
		assertEquals("Renamed", device.getDeviceName());

		device.setStationSSID("Home");
		device.setStationPassword("secret");
		device.updateWifiStationSetting(superA, PIN);
		device.setStationSSID("Other");
		device.synchroWifiStationSettings(superA);
		assertEquals("Home", device.getStationSSID());

		Calendar time = Calendar.getInstance();
		time.set(2031, Calendar.MARCH, 4, 17, 6, 5);
		device.setTimeAndDate(time, superA, PIN);
		Calendar read = device.getTimeAndDate();
		assertTrue(Math.abs(read.getTimeInMillis() - time.getTimeInMillis()) < 3000, read.getTime().toString());

		device.systemReset(PIN, superA, false);
		device.restartControllerTask(PIN, superA);
		device.systemFactoryReset(PIN, superA, false);
		device.ping();
		assertEquals("Stand-in", device.getDeviceName());
	}

	@Test
	void scanAndGenericObject() throws Exception {
		assertEquals(List.of("00000003", "00000010", "00000011"), Device.scanId(superA, null, User.TAG));
		ObjectList users = Device.scan(superA, Device.SCAN_START_ID, User.TAG);
		assertEquals(3, users.size());
		assertEquals("00000011", users.getLastIdentifier());
		DeviceObject domain = new DeviceObject(superA, "00000001");
		assertEquals("Security domain", domain.getName());
		assertEquals("0001", domain.getTag());
	}

	@Test
	void usersRolesAndKeys() throws Exception {
		File store = Files.createTempFile("keys", ".p12").toFile();
		new RemoteAuthenticator(RemoteAuthenticator.SUPERA_INITIAL_KEY, ID).saveKeyInKeystore(store);
		assertEquals(3.3, device.getVcc(new SuperA(store, device)));
		assertThrows(IOException.class, () -> new RemoteAuthenticator("x", ID).saveKeyInKeystore(new File(store, "keys.p12")));
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(CommandErrorException.class, () -> new Door(new User("00000003", RemoteAuthenticator.SUPERA_INITIAL_KEY))));

		User user = new User(superA, "00000010");
		user.setStatus("55");
		user.setRole("03");
		user.update(superA);
		assertEquals("55", new DeviceObject(superA, "00000010").getStatus());

		user.resetKey(superA, "renewed");
		assertEquals(3.3, device.getVcc(new User("00000010", "renewed", device)));
		CommandErrorException old = assertThrows(CommandErrorException.class, () -> device.getVcc(new User("00000010", "user-pass", device)));
		assertEquals("6985", old.getSW());
	}

	@Test
	void pinsAndAuthenticators() throws Exception {
		assertEquals("0A", superA.changePin(PIN, "35363738"));
		assertEquals("0A", superA.changePin("35363738", PIN));
		CommandErrorException wrong = assertThrows(CommandErrorException.class, () -> device.setName(superA, "x", "00000000"));
		assertEquals("6A80", wrong.getSW());

		superA.syncroFields();
		LocalAuthenticator lao = superA.getLocalAuthenticatorObject();
		lao.syncroFields(superA);
		assertEquals("09", lao.getRetryCounter());
		assertEquals("00000003", lao.getOwnerID());
		lao.setMaxRetries(superA, (byte) 5);
		lao.syncroFields(superA);
		assertEquals("05", lao.getMaxRetries());
		assertEquals("05", superA.resetPin());
		lao.setMaxRetries(superA, (byte) 10);
		superA.resetPin();

		User third = new User("00000011", "third-pass", device);
		CommandErrorException notSet = assertThrows(CommandErrorException.class, () -> device.setName(third, "x", PIN));
		assertEquals("6A82", notSet.getSW());
		assertEquals("0A", new User(superA, "00000011").setPin(superA, PIN));
		device.setName(third, "Stand-in", PIN);

		superA.syncroFields();
		RemoteAuthenticator rao = superA.getRemoteAuthenticatorObject();
		rao.syncroFields(superA);
		assertEquals("00000003", rao.getOwnerID());
		assertEquals(RemoteAuthenticator.REMOTE_AUTH_CREATED, rao.getStatus());
	}

	@Test
	void counterBehindIsResynchronised() throws Exception {
		device.getVcc(superA);
		SuperA fresh = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
		assertEquals(3.3, device.getVcc(fresh));
		assertTrue(new java.math.BigInteger(fresh.getRemoteAuthenticatorObject().getKeyCounter()).intValue() > 2);
	}

	@Test
	void superAInputsAndOutputs() throws Exception {
		assertEquals("00000001", superA.putDataOutput(PIN, "02", SuperA.SE_OUTPUT_ON, 0));
		assertEquals("00000001", superA.getDataGpio()[2]);
		assertEquals("00000000", superA.putDataOutput(PIN, "02", SuperA.SE_OUTPUT_OFF, 0));
		assertArrayEquals(new String[] { "00000CE4" }, superA.getDataSensors("05"));
		assertEquals("00000CE4", superA.getDataSensors("00")[4]);
		assertEquals(8, superA.getDataSensors("08").length);
	}

	@Test
	void eventLog() throws Exception {
		device.setName(superA, "Stand-in", PIN);
		int count = DeviceLogger.getLogCount(superA);
		assertTrue(count > 0);
		assertEquals(count - 1, DeviceLogger.getLastEntryIndex(superA));
		LogEntry last = DeviceLogger.getEntry(superA, count - 1);
		assertEquals("00000003", last.requesterId);
		assertEquals(DeviceLogger.SE_LOG_APDU_UPDATE, last.event);
		assertEquals("9000", last.result);
		LogEntryList entries = DeviceLogger.getEntries(superA, 0, count);
		assertEquals(count, entries.size());
		assertTrue(entries.get(count - 1).equals(last));
		Calendar now = device.getTimeAndDate();
		assertEquals(now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + (now.get(Calendar.YEAR) - 2000), last.getDate());
		assertEquals(String.format("%02d", now.get(Calendar.HOUR_OF_DAY)), last.getTime().substring(0, 2));
	}
}
