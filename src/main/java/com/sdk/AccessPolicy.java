/*
 * Mirrors one access-policy object held on a device: the constructors either create it with a
 * command or attach to an existing id, and syncroFields then reads its fields back in two
 * commands. The local copy holds the id, a hex-encoded name, the security domain, two dates and
 * seven DailyPolicy objects, one per weekday. Setters change only the local copy; update writes it
 * back in two commands, and delete removes the device object. The weekly schedule travels as one
 * 168-character string: seven days of three intervals, each a four-character start and a
 * four-character end.
 */
package com.sdk;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;

public class AccessPolicy implements Serializable {
	private String objectId;
	private String name;
	private String securityDomainID;
	/**
	 * The setters write two characters each for year, month and day, followed by "00"; the getters
	 * read only the first six characters.
	 */
	private String startDate;
	private String expirationDate;
	/**
	 * Always holds seven entries, with index 0 for day 1. Each constructor allocates it before
	 * syncroFields, which fills the existing entries in place.
	 */
	private final DailyPolicy[] weeklyPolicy;
	private static final int MAX_NAME_SIZE = 32;
	public static final String DEFAULT_ACCESS_POLICY_ID = "00000002";

	/**
	 * The tag the device must report for this object; syncroFields checks it.
	 */
	public static final String TAG = "0004";

	/**
	 * Creates a new policy on the device for the requester and takes its id from tag 0x01 of the
	 * reply. It then reads every field back through syncroFields.
	 */
	public AccessPolicy(final User requester) throws CommandErrorException, ObjectException, IOException {
		// Create object
		Command c = new Command();

		Apdu apduObject = new Apdu(Apdu.CREATE_SE_AC_POLICY_APDU);
		// The reply pattern is passed to execute together with the command; getResponse later
		// picks fields out of the reply by tag.
		String expectedRes = String.format("%02X", (byte) 0x85) + "20" + String.format("%02X", (byte) 0x88) + "08"
				+ "????????????????" + String.format("%02X", (byte) 0x84) + "0A"
				+ String.format("%02X", (byte) 0x01) + "04" + "????????" + "86029000"
				+ String.format("%02X", (byte) 0x82) + "08" + "????????????????";
		c.description = "Create Access Policy";
		c.requester = requester;
		c.execute(apduObject.toString(), expectedRes);

		// The array must exist before syncroFields runs, because setWeeklyPolicyString writes into
		// these objects rather than replacing them.
		this.weeklyPolicy = new DailyPolicy[7];

		for (int i = 0; i < 7; i++)
			this.weeklyPolicy[i] = new DailyPolicy();

		this.objectId = c.getResponse((byte) 0x01);

		this.syncroFields(requester);

		Logger.detail("Created Access Policy with ObjecID: " + objectId);
	}

	/**
	 * Attaches to an existing device object by id without creating one. syncroFields throws
	 * ObjectException if the object found there does not carry TAG.
	 */
	public AccessPolicy(final User requester, final String accessPolicyId)
			throws CommandErrorException, ObjectException, IOException {
		this.objectId = accessPolicyId;

		this.weeklyPolicy = new DailyPolicy[7];

		for (int i = 0; i < 7; i++)
			this.weeklyPolicy[i] = new DailyPolicy();

		this.syncroFields(requester);

		Logger.detail("Created Local Access Policy objct with ObjecID: " + objectId);
	}

	/**
	 * Refreshes all fields from the device in two reads: the header fields first, then the weekly
	 * schedule under tag 0x40. One Command object is reused for both reads, with its description
	 * reset each time.
	 */
	public final void syncroFields(final User requester) throws CommandErrorException, ObjectException, IOException {
		Command c = new Command();
		String expectedRes = String.format("%02X", (byte) 0x85) + "58" + String.format("%02X", (byte) 0x88) + "08"
				+ "????????????????" + String.format("%02X", (byte) 0x84) + "42" + String.format("%02X", (byte) 0x0C) + "02"
				+ "????" + String.format("%02X", (byte) 0x01) + "04" + "????????"
				+ String.format("%02X", (byte) 0x0B) + "04" + "????????" + String.format("%02X", (byte) 0x08)
				+ "20????????????????????????????????????????????????????????????????"
				+ String.format("%02X", (byte) 0x41) + "04" + "????????"
				+ String.format("%02X", (byte) 0x42) + "04" + "????????"
				+ "86029000" + String.format("%02X", (byte) 0x82) + "08"
				+ "????????????????";

		Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
		apdu.addTlv((byte) 0x01, this.objectId);

		c.description = "Syncronizing Access Policy Object#1: " + this.objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);

		final String accessPolicyTag = c.getResponse((byte) 0x0C);

		// A different tag stops the sync before any header field is copied, so the instance keeps
		// its earlier values.
		if (0 != accessPolicyTag.compareTo(TAG)) {
			ObjectException e = new ObjectException();
			e.reason = ObjectException.TAG_MISMATCH_ERROR;
			throw e;
		}

		// The id is overwritten with whatever the device returns under tag 0x01.
		this.objectId = c.getResponse((byte) 0x01);
		this.securityDomainID = c.getResponse((byte) 0x0B);
		this.name = c.getResponse((byte) 0x08);
		this.startDate = c.getResponse((byte) 0x41);
		this.expirationDate = c.getResponse((byte) 0x42);

		expectedRes = String.format("%02X", (byte) 0x85) + "70" + String.format("%02X", (byte) 0x88) + "08"
				+ "????????????????" + String.format("%02X", (byte) 0x84) + "5A" + String.format("%02X", (byte) 0x40)
				+ "54????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????86029000"
				+ String.format("%02X", (byte) 0x82) + "08"
				+ "????????????????";

		// The second read sends a different command variant for the same id to fetch the schedule.
		apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU_P1);
		apdu.addTlv((byte) 0x01, this.objectId);

		c.description = "Syncronizing Access Policy Object#2:" + this.objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);

		final String weeklyPolicyString = c.getResponse((byte) 0x40);

		// Splits the schedule into the seven DailyPolicy entries; setWeeklyPolicyString describes
		// the layout.
		this.setWeeklyPolicyString(weeklyPolicyString);
	}

	public String getObjectId() {
		return this.objectId;
	}

	public String getName() {
		return Util.hexStringtoAscii(name);
	}

	public String getSecurityDomain() {
		return this.securityDomainID;
	}

	/**
	 * Drops the two characters the setters append, leaving year, month and day.
	 */
	public String getStartingDate() {
		return this.startDate.substring(0, 6);
	}

	public Calendar getStartingCalendar() {
		Calendar c = Calendar.getInstance();

		// Each two-character field is parsed as decimal. For example, "24031500" gives year 24
		// plus DEVICE_BEGINNING_YEAR, month 3 - 1 = 2 (March in Calendar's zero-based months) and
		// day 15, at 00:00:00.
		byte year = (byte) (Integer.parseInt(this.startDate.substring(0, 2), 10));

		int fullYear = year + Device.DEVICE_BEGINNING_YEAR;

		byte month = (byte) (Integer.parseInt(this.startDate.substring(2, 4), 10) - 1);
		byte day = (byte) Integer.parseInt(this.startDate.substring(4, 6), 10);

		c.set(fullYear, month, day, 0, 0, 0);

		return c;
	}

	public Calendar getExpirationCalendar() {
		Calendar c = Calendar.getInstance();

		// "FF" in the year field marks no expiry, as written by setAlwaysWeeklyPolicy, and maps to
		// 31 December 2099 (month 11 is December). Any other date expires at 23:59:59 on that day.
		if (0 == this.expirationDate.substring(0, 2).compareTo("FF")) {
			c.set(2099, 11, 31);
		} else {
			byte year = (byte) (Integer.parseInt(this.expirationDate.substring(0, 2), 10));

			int fullYear = year + Device.DEVICE_BEGINNING_YEAR;

			byte month = (byte) (Integer.parseInt(this.expirationDate.substring(2, 4), 10) - 1);
			byte day = (byte) Integer.parseInt(this.expirationDate.substring(4, 6), 10);

			c.set(fullYear, month, day, 23, 59, 59);
		}

		return c;
	}

	public String getExpirationgDate() {
		return this.expirationDate.substring(0, 6);
	}

	/**
	 * Maps dayOfTheWeek 1 to 7 onto indexes 0 to 6; any other value returns null.
	 */
	public DailyPolicy getDailyPolicy(int dayOfTheWeek) {
		DailyPolicy out = null;

		if (0 < dayOfTheWeek && 8 > dayOfTheWeek)
			out = weeklyPolicy[dayOfTheWeek - 1];

		return out;

	}

	/**
	 * Writes the local state in two commands, header fields first and the weekly schedule second.
	 * Each command expects the standard success reply.
	 */
	public void update(final User requester) throws CommandErrorException, IOException {
		Command c = new Command();

		Apdu apdu = new Apdu(Apdu.UPDATE_POLICY_APDU);

		// Write frist part

		apdu.addTlv((byte) 0x01, this.objectId);
		// The name is hex text with two characters per byte, so it is cut to 64 characters for the
		// 32-byte limit. It must already hold at least 64 characters, or substring throws.
		apdu.addTlv((byte) 0x08, name.substring(0, 2 * MAX_NAME_SIZE));
		apdu.addTlv((byte) 0x41, startDate);
		apdu.addTlv((byte) 0x42, expirationDate);

		final String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		c.description = "Update Access Policy Object #1";
		c.requester = requester;
		String apduString = apdu.toString();

		c.execute(apduString, expectedRes);

		apdu = new Apdu(Apdu.UPDATE_POLICY_APDU);

		// Write last part

		apdu.addTlv((byte) 0x01, this.objectId);
		apdu.addTlv((byte) 0x40, this.getWeeklyPolicyString());
		apduString = apdu.toString();

		final String expectedRes2 = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		c.description = "Update Access Policy Object #2";
		c.requester = requester;
		c.execute(apduString, expectedRes2);

	}

	public void setName(String value) {
		// Stores the value as hex text sized by MAX_NAME_SIZE; getName converts it back.
		this.name = Util.stringToHexAscii(value, MAX_NAME_SIZE);
	}

	/**
	 * Keeps only the first two characters of each part and appends "00". If any part is null or
	 * shorter than two characters, the date stays unchanged.
	 */
	public void setStartingDate(String year, String month, String day) {
		if (null != year && null != month && null != day)
			if (year.length() >= 2 && month.length() >= 2 && day.length() >= 2)
				this.startDate = year.substring(0, 2) + month.substring(0, 2) + day.substring(0, 2) + "00";
	}

	/**
	 * Follows the same rule as setStartingDate.
	 */
	public void setExpirationDate(String year, String month, String day) {
		if (null != year && null != month && null != day)
			if (year.length() >= 2 && month.length() >= 2 && day.length() >= 2)
				this.expirationDate = year.substring(0, 2) + month.substring(0, 2) + day.substring(0, 2) + "00";

	}

	/**
	 * Month is shifted up from Calendar's zero-based value. Year becomes its offset from
	 * DEVICE_BEGINNING_YEAR, masked to one byte. Each field then goes through Util.fromBytetoBCD
	 * before the string setter.
	 */
	public void setExpirationDate(Calendar c) {
		String day = Util.fromBytetoBCD((byte) c.get(Calendar.DAY_OF_MONTH));
		String month = Util.fromBytetoBCD((byte) (c.get(Calendar.MONTH) + 1));
		String year = Util.fromBytetoBCD((byte) ((c.get(Calendar.YEAR) - Device.DEVICE_BEGINNING_YEAR) & 0xFF));

		this.setExpirationDate(year, month, day);
	}

	public void setStartingDate(Calendar c) {
		String day = Util.fromBytetoBCD((byte) c.get(Calendar.DAY_OF_MONTH));
		String month = Util.fromBytetoBCD((byte) (c.get(Calendar.MONTH) + 1));
		String year = Util.fromBytetoBCD((byte) ((c.get(Calendar.YEAR) - Device.DEVICE_BEGINNING_YEAR) & 0xFF));

		this.setStartingDate(year, month, day);
	}

	/**
	 * Every interval on all seven days runs from 0000 to 2359. The start date becomes "000000" and
	 * the expiry year "FF", which getExpirationCalendar reads as no expiry.
	 */
	public void setAlwaysWeeklyPolicy() {
		String alwaysWeeklyString = "000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359";
		this.setWeeklyPolicyString(alwaysWeeklyString);
		this.setStartingDate("00", "00", "00");
		this.setExpirationDate("FF", "FF", "FF");

	}

	/**
	 * Every interval start and end becomes 0000, and both dates become "00000000".
	 */
	public void setNeverWeeklyPolicy() {
		String alwaysWeeklyString = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		this.setWeeklyPolicyString(alwaysWeeklyString);
		this.setStartingDate("00", "00", "00");
		this.setExpirationDate("00", "00", "00");

	}

	/**
	 * Stores the given object itself, not a copy, so later changes to d show in this policy. Days
	 * outside 1 to 7 are ignored.
	 */
	public void setDailyPolicy(final DailyPolicy d, int dayOfTheWeek) {
		if (dayOfTheWeek < 8 && dayOfTheWeek > 0) {
			// ensuring that is a number from 1 to 7
			// because need to be mapped to the array. Values are from 0 to 6
			dayOfTheWeek--;
			weeklyPolicy[dayOfTheWeek] = d;
		}
	}

	/**
	 * Concatenates days 0 to 6, intervals 0 to 2, start before end. This order must match
	 * setWeeklyPolicyString, which reads the string back.
	 */
	public String getWeeklyPolicyString() {
		String out = "";

		for (int i = 0; i < 7; i++) {
			DailyPolicy x = weeklyPolicy[i];

			for (int k = 0; k < 3; k++) {
				String start = x.getStartTime(k);
				String end = x.getEndTime(k);
				out = out.concat(start + end);
			}
		}
		return out;
	}

	/**
	 * Reads eight characters per interval, four for the start and four for the end, moving j
	 * through 168 characters. A shorter string makes substring throw.
	 */
	public void setWeeklyPolicyString(String weeklyPolicyString) {
		int j = 0;

		for (int i = 0; i < 7; i++) {
			DailyPolicy x = weeklyPolicy[i];

			for (int k = 0; k < 3; k++) {
				String start = weeklyPolicyString.substring(j, j + 4);
				j += 4;
				String end = weeklyPolicyString.substring(j, j + 4);
				j += 4;
				x.setInterval(start, end, k);
			}
		}
	}

	/**
	 * Removes the device object; the local instance keeps its fields and id.
	 */
	public void delete(final User requester) throws CommandErrorException, IOException {
		Command c = new Command();

		Apdu apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);

		apdu.addTlv((byte) 0x01, this.objectId);

		final String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;
		c.description = "Delete Access Point ";
		c.requester = requester;

		String apduString = apdu.toString();

		c.execute(apduString, expectedRes);
	}

}
