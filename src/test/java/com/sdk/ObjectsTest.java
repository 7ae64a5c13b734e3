/*
 * Exercises create, update, read-back, scan and delete for each object type the SDK offers,
 * against one DeviceStandIn shared by all tests. start discovers the device on its local port,
 * wraps it in a SuperA built with the initial key, and sets the PIN that later output commands
 * pass again. Every test builds its objects with that SuperA and deletes them at the end, so the
 * scans in other tests see only their own objects. The usual pattern is to set fields locally,
 * call update, then construct the same type from its object id to check what the device stored.
 */
package com.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.DeviceStandIn;

/** Jobs 19 and 26-32: the device's objects through the SDK against the device stand-in. */
class ObjectsTest {
	static DeviceStandIn standIn;
	static SuperA superA;

	@BeforeAll
	static void start() throws Exception {
		Logger.details = Logger.LOG_OFF;
		standIn = new DeviceStandIn("127.0.0.1", 0, -1, new DeviceStandIn.Dev("0102030405060708", "Stand-in", RemoteAuthenticator.SUPERA_INITIAL_KEY));
		// The port comes from standIn.getPort(), because the DeviceStandIn was created with port 0
		// and the system chose the real port.
		superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, Device.discover("127.0.0.1", standIn.getPort(), 2, 500));
		superA.setPin("31323334");
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.close();
		Logger.details = Logger.FULL_DETAILS;
	}

	@Test
	void door() throws Exception {
		Door door = new Door(superA);
		assertEquals(Door.SE_DOOR_ENABLED, door.getStatus());
		door.setName("Front");
		door.setMode(Door.SE_DOOR_MODE_PULSE);
		door.setGpioId(3);
		door.update(superA);
		Door read = new Door(superA, door.getObjectId());
		assertEquals("Front", read.getName());
		assertEquals(Door.SE_DOOR_MODE_PULSE, read.getMode());
		// The GPIO id is set as the integer 3 but reads back as the two-digit hex string 03.
		assertEquals("03", read.getGpioId());
		assertEquals(Door.SE_DOOR_STATUS_HIGH, door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON));
		assertEquals(Door.SE_DOOR_STATUS_HIGH, door.getOutput(superA));
		// Switching off passes the PIN as an extra argument; switching on in the earlier line does
		// not.
		assertEquals(Door.SE_DOOR_STATUS_LOW, door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_OFF, "31323334"));
		// scanId with a null start lists the ids carrying the door tag. Exactly this door is
		// expected, which holds only because other tests delete the doors they create.
		assertEquals(List.of(door.getObjectId()), Device.scanId(superA, null, Door.TAG));
		assertEquals(1, Device.scan(superA, Device.SCAN_START_ID, Door.TAG).size());
		door.delete(superA);
		// Once deleted, reading the door by its id fails with a CommandErrorException whose status
		// word is 6A88.
		CommandErrorException gone = assertThrows(CommandErrorException.class, () -> new Door(superA, door.getObjectId()));
		assertEquals("6A88", gone.getSW());
	}

	@Test
	void sensor() throws Exception {
		Sensor sensor = new Sensor(superA, Sensor.SENSOR_TYPE_TEMPERATURE_DS3231_TYPE, true);
		assertEquals(Sensor.SENSOR_TYPE_TEMPERATURE_DS3231_TYPE, sensor.getType());
		sensor.setLowThreshold(10);
		sensor.setHighThreshold(30);
		sensor.update(superA);
		// Thresholds read back as eight hex digits, so the value 30 comes back as 0000001E.
		assertEquals("0000001E", new Sensor(superA, sensor.getObjectId()).getHighThreshold());
		// getMeasure returns a hex string, after which getLastMeasure gives 25.75 to two places.
		// The expected text is built with String.format, so it uses the same default locale.
		assertEquals("0000C019", sensor.getMeasure(superA));
		assertEquals(String.format("%.2f", 25.75), sensor.getLastMeasure());
		assertEquals(1, Device.scan(superA, Device.SCAN_START_ID, "000A").size());
		sensor.delete(superA);
	}

	@Test
	void beaconAndEid() throws Exception {
		Beacon beacon = new Beacon(superA);
		beacon.setName("Tag");
		beacon.setBeaconId("00112233445566778899AABBCCDDEEFF");
		beacon.update(superA);
		assertEquals("Tag", new Beacon(superA, beacon.getObjectId()).getName());
		String key = "000102030405060708090A0B0C0D0E0F";
		beacon.setIdentityKey(superA, key);
		beacon.setCounter(superA, "00000010");
		// The expected eid is computed with DeviceStandIn.eid from the same identity key and
		// counter set just above, so resolveEid must map it back to this beacon's id.
		String eid = Util.bytesToHexString(DeviceStandIn.eid(Util.stringToHexByte(key), Util.stringToHexByte("00000010")));
		assertEquals("00112233445566778899AABBCCDDEEFF", Device.resolveEid(superA, eid));
		// An eid that no beacon produces is refused with status word 6A52.
		CommandErrorException unknown = assertThrows(CommandErrorException.class, () -> Device.resolveEid(superA, "0000000000000000"));
		assertEquals("6A52", unknown.getSW());
		assertEquals(1, Device.scan(superA, Device.SCAN_START_ID, Beacon.TAG).size());
		beacon.delete(superA);
	}

	@Test
	void accessPolicy() throws Exception {
		AccessPolicy policy = new AccessPolicy(superA);
		policy.setName("Office");
		Calendar start = Calendar.getInstance();
		start.set(2030, Calendar.JANUARY, 2);
		policy.setStartingDate(start);
		// The expiration date is given as three two-digit fields. The starting date comes from a
		// Calendar and reads back as 300102: the last two digits of the year, then month and day.
		policy.setExpirationDate("31", "12", "31");
		DailyPolicy monday = new DailyPolicy();
		// The third argument of setInterval picks the interval slot, so Saturday's interval sits
		// in slot 2 and is read back with getStartTime(2).
		monday.setInterval("0800", "1200", 0);
		policy.setDailyPolicy(monday, DailyPolicy.MONDAY);
		DailyPolicy saturday = new DailyPolicy();
		saturday.setInterval("0900", "1000", 2);
		policy.setDailyPolicy(saturday, DailyPolicy.SATURDAY);
		policy.update(superA);

		AccessPolicy read = new AccessPolicy(superA, policy.getObjectId());
		assertEquals("Office", read.getName());
		assertEquals("300102", read.getStartingDate());
		assertEquals("1200", read.getDailyPolicy(DailyPolicy.MONDAY).getEndTime(0));
		assertEquals("0900", read.getDailyPolicy(DailyPolicy.SATURDAY).getStartTime(2));
		// A day that was never set reads back with 0000 as its first start time.
		assertEquals("0000", read.getDailyPolicy(DailyPolicy.SUNDAY).getStartTime(0));
		// The scan for tag 0004 also returns 00000002, a policy already on the device, listed
		// ahead of the new one.
		assertEquals(List.of("00000002", policy.getObjectId()), Device.scanId(superA, null, "0004"));
		policy.delete(superA);
	}

	@Test
	void digitalFunctionBlock() throws Exception {
		DigitalFunctionBlock block = new DigitalFunctionBlock(superA);
		block.setFunction(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OR);
		block.setOnDelay(5);
		block.setInputId("00000003", 1);
		block.update(superA);
		DigitalFunctionBlock read = new DigitalFunctionBlock(superA, block.getObjectId());
		assertEquals(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OR, read.getFunction());
		assertEquals("00000003", read.getInputId(1));
		assertEquals(block.getOnDelay(), read.getOnDelay());
		// With input 1 pointing at object 00000003, the block's output starts low.
		assertEquals(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OUT_LOW, block.getOutput(superA));

		// Rewiring input 1 to a new door makes the OR block follow that door: switching on gives a
		// high output, and switching off with the PIN gives a low one.
		Door door = new Door(superA);
		block.setInputId(door.getObjectId(), 1);
		block.update(superA);
		door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON);
		assertEquals(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OUT_HIGH, block.getOutput(superA));
		door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_OFF, "31323334");
		assertEquals(DigitalFunctionBlock.SE_DIGITAL_FUNCTION_BLOCK_OUT_LOW, block.getOutput(superA));
		door.delete(superA);
		block.delete(superA);
	}

	@Test
	void finiteStateMachine() throws Exception {
		FiniteStateMachine fsm = new FiniteStateMachine(superA);
		fsm.setName("Machine");
		fsm.setInputId("00000003", 2);
		fsm.update(superA);
		assertEquals("Machine", new FiniteStateMachine(superA, fsm.getObjectId()).getName());
		fsm.setTimeWaitingTable(2, 500, 1);
		fsm.updateStateWaitingTable(superA);
		FiniteStateMachine read = new FiniteStateMachine(superA, fsm.getObjectId());
		assertEquals("02", read.getNextStatusInTimeWaitingTable(1));
		assertEquals("000001F4", read.getWaitingTimeInTimeWaitingTable(1));
		// Each function table row is 128 bytes, passed as 256 hex digits and written per index;
		// row 3 of both tables must read back unchanged.
		String line = "A5".repeat(128), output = "5A".repeat(128);
		fsm.setStateTransitionFunction(superA, line, 3);
		fsm.setOutputFunction(superA, output, 3);
		assertEquals(line, fsm.getStateTransitionFunction(superA, 3));
		assertEquals(output, fsm.getOutputFunction(superA, 3));
		// After the transition row at index 0 and the output row at index 1 are rewritten,
		// getOutput must report 0000000F.
		fsm.setStateTransitionFunction(superA, "11".repeat(128), 0);
		fsm.setOutputFunction(superA, "FF".repeat(128), 1);
		assertEquals("0000000F", fsm.getOutput(superA));
		fsm.delete(superA);
	}

	@Test
	void deviceExtender() throws Exception {
		// The constructor takes a key string and creates a remote authenticator object whose id is
		// eight hex digits long; reading the extender back passes the same string.
		DeviceExtender extender = new DeviceExtender(superA, "master-key");
		assertTrue(extender.getRemoteAuthenticatorObject().getObjectId().length() == 8);
		extender.setName("Annex");
		extender.setDeviceId("1112131415161718");
		extender.setBearer(DeviceExtender.SE_DEVICE_EXTENDER_BEARER_RS485);
		extender.update(superA);
		DeviceExtender read = new DeviceExtender(superA, extender.getObjectId(), "master-key");
		assertEquals("Annex", read.getName());
		assertEquals("1112131415161718", read.getDeviceId());
		assertEquals(DeviceExtender.SE_DEVICE_EXTENDER_BEARER_RS485, read.getBearer());
		// setPin takes superA and so goes to the device directly, unlike the setters above, whose
		// values reach the device only through update.
		extender.setPin(superA, "3132333435");
		extender.delete(superA);
	}
}
