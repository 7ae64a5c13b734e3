package com.dradadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sdk.ConnectionDetails;
import com.sdk.Device;
import com.sdk.DiscoveryException;
import com.sdk.Logger;
import com.sdk.RemoteAuthenticator;
import com.sdk.SuperA;
import com.sdk.Util;

import standin.DeviceStandIn;

/** Jobs 46-48: SDK events recorded into test cases, the HTML report and the JSON form. */
class ReportTest {
	static DeviceStandIn standIn;
	static Device device;

	@BeforeAll
	static void start() throws Exception {
		Logger.details = Logger.LOG_OFF;
		standIn = new DeviceStandIn("127.0.0.1", 0, -1, new DeviceStandIn.Dev("0102030405060708", "Stand-in", RemoteAuthenticator.SUPERA_INITIAL_KEY));
		device = Device.discover("127.0.0.1", standIn.getPort(), 2, 500);
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
		Logger.details = Logger.FULL_DETAILS;
	}

	static TestCase record(String title) throws Exception {
		TestCase testCase = new TestCase(title);
		TestEventHandler.getInstance().subscribe(testCase);
		try {
			device.ping();
			device.getVcc(new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device));
		} finally {
			TestEventHandler.getInstance().unsubscribe(testCase);
		}
		testCase.testCompleted(true, "all good");
		return testCase;
	}

	@Test
	void eventsReachTheCase() throws Exception {
		List<TestEvent> events = record("events").getCaseEventList();
		TestPingEvent ping = (TestPingEvent) events.get(0);
		assertTrue(ping.getPingResponse().startsWith("3B"));
		TestCommandEvent command = (TestCommandEvent) events.get(events.size() - 1);
		assertTrue(command.getClearCommand().contains("81"));
		assertTrue(command.getEncryptedCommand().contains("83"));
		assertTrue(command.getEncryptedResponse().startsWith("85"));
		assertTrue(command.getClearResponse().contains("86029000"));
	}

	@Test
	void htmlReportAndJson() throws Exception {
		TestUnit unit = new TestUnit();
		unit.setTestTitle("Report");
		unit.setDevice(device);
		TestCase passed = record("Ping and command");
		TestCase failed = new TestCase("Unknown device");
		TestEventHandler.getInstance().subscribe(failed);
		Device.discoveryAddress = "127.0.0.1";
		assertThrows(DiscoveryException.class, () -> Device.discover("FFFFFFFFFFFFFFFF", "01", 1, 200));
		TestEventHandler.getInstance().unsubscribe(failed);
		failed.testCompleted(false, "failed on purpose");
		unit.addTestCase(passed);
		unit.addTestCase(failed);
		unit.testCompleted(true, "done");

		Path file = Paths.get(unit.LOGFILE_PATH, device.getDeviceId() + "_" + Util.timestampToString(unit.getStartTimestamp()) + "_Report.html");
		try {
			String html = Files.readString(file);
			assertTrue(html.contains("PASSED - #1 'Ping and command'"));
			assertTrue(html.contains("FAILED - #2 'Unknown device'"));
			assertTrue(html.contains("Device discovered : null"));
			assertTrue(html.contains("Exceeded n. of retries: 1"));
			assertTrue(html.contains("86029000"));
		} finally {
			Files.deleteIfExists(file);
			try (var left = Files.list(file.getParent())) {
				if (left.findAny().isEmpty()) {
					Files.delete(file.getParent());
				}
			}
		}

		JSONObject json = new JSONObject(unit.toJson());
		assertEquals("Report", json.getString("title"));
		assertEquals(unit.TEST_PASSED, json.getInt("state"));
		assertTrue(json.getString("details").contains("0102030405060708"));
		JSONArray cases = json.getJSONArray("cases");
		assertEquals("Ping and command", cases.getJSONObject(0).getString("title"));
		assertEquals(TestCase.TESTCASE_FAILED, cases.getJSONObject(1).getInt("state"));
		assertEquals("failed on purpose", cases.getJSONObject(1).getString("statusDescription"));
		JSONArray events = new JSONObject(passed.toJson()).getJSONArray("events");
		assertEquals(passed.getCaseEventList().size(), events.length());
		assertEquals(passed.getCaseEventList().get(0).getLevelDescription(), events.getJSONObject(0).getString("levelDescription"));
	}

	@Test
	void resetUnitStartsNow() {
		TestUnit unit = new TestUnit();
		unit.reset();
		unit.setDetails(new ConnectionDetails());
		JSONObject json = new JSONObject(unit.toJson());
		assertTrue(Math.abs(System.currentTimeMillis() - json.getLong("start")) < 60000);
		assertTrue(json.getString("details").contains("Bearer: undefined"));
	}
}
