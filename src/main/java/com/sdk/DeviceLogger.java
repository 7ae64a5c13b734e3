/*
 * Reads the device's event log with READ_LOG_ENTRY and GET_LOG_ENTRY_COUNT APDUs, each method
 * static and building its own Command. Every entry comes back as a 16-byte tag-0x50 value. It is
 * cut into requester ID, object ID, event code, result and timestamp hex strings stored in a
 * LogEntry. getLastEntryIndex scans from index 0 for the first unused slot, getEntry reads one
 * index, getEntries reads blocks of eight, and getLogCount returns the count the device reports.
 * The paired constants give each event code as hex text and as an int, for example "000A" and 10,
 * "ABBA" and 43962.
 */
package com.sdk;

import com.dradadex.TestEvent;
import com.dradadex.TestEventHandler;

import java.io.IOException;

public class DeviceLogger {

    /**
     * Upper bound for the scan; the highest index, 2047 = 0x07FF, fits in P1 and P2.
     */
    public static final int LOG_ENTRY_NUMBER = 2048;
    public static final String SE_LOG_ACTUATOR_FIRE_EVENT = "0001";
    public static final String SE_LOG_APDU_CREATE_EVENT = "0002";
    public static final String SE_LOG_SENSOR_ACTIVATE_EVENT = "0003";
    public static final String SE_LOG_PINPAD_AUTH_EVENT = "0004";
    public static final String SE_LOG_APDU_DELETE_EVENT = "0005";
    public static final String SE_LOG_SENSOR_ON_EVENT = "0006";
    public static final String SE_LOG_APDU_UNREGISTER_EVENT = "0007";
    public static final String SE_LOG_APDU_REGISTER_EVENT = "0008";
    public static final String SE_LOG_APDU_UPDATE_KEY = "0009";
    public static final String SE_LOG_APDU_RESET_KEY = "000A";
    public static final String SE_LOG_APDU_UPDATE_PIN = "000B";
    public static final String SE_LOG_APDU_CHANGE_PIN = "000C";
    public static final String SE_LOG_APDU_RESET_PIN = "000D";
    public static final String SE_LOG_APDU_UPDATE = "000F";
    public static final String SE_LOG_APDU_TRIGGERR = "0010";
    public static final String SE_LOG_APDU_RESET = "0011";
    public static final String SE_LOG_SET_TIME = "0012";
    public static final String SE_LOG_ACTUATOR_ON = "0013";
    public static final String SE_LOG_ACTUATOR_OFF = "0014";
    public static final String SE_LOG_GLOBAL_ERROR = "0015";
    public static final String SE_LOG_POWER_ON = "0016";
    public static final String SE_LOG_EVENT_DFB_ON = "0017";
    public static final String SE_LOG_EVENT_DFB_OFF = "0018";
    public static final String SE_LOG_EVENT_START = "ABBA";
    public static final int LOG_ACTUATOR_FIRE_EVENT = 1;
    public static final int LOG_APDU_CREATE_EVENT = 2;
    public static final int LOG_SENSOR_ACTIVATE_EVENT = 3;
    public static final int LOG_PINPAD_AUTH_EVENT = 4;
    public static final int LOG_APDU_DELETE_EVENT = 5;
    public static final int LOG_SENSOR_ON_EVENT = 6;
    public static final int LOG_APDU_UNREGISTER_EVENT = 7;
    public static final int LOG_APDU_REGISTER_EVENT = 8;
    public static final int LOG_APDU_UPDATE_KEY = 9;
    public static final int LOG_APDU_RESET_KEY = 10;
    public static final int LOG_APDU_UPDATE_PIN = 11;
    public static final int LOG_APDU_CHANGE_PIN = 12;
    public static final int LOG_APDU_RESET_PIN = 13;
    public static final int LOG_APDU_UPDATE = 15;
    public static final int LOG_APDU_TRIGGERR = 16;
    public static final int LOG_APDU_RESET = 17;
    public static final int LOG_SET_TIME = 18;
    public static final int LOG_ACTUATOR_ON = 19;
    public static final int LOG_ACTUATOR_OFF = 20;
    public static final int LOG_GLOBAL_ERROR = 21;
    public static final int LOG_POWER_ON = 22;
    public static final int LOG_EVENT_DFB_ON = 23;
    public static final int LOG_EVENT_DFB_OFF = 24;
    public static final int LOG_EVENT_START = 43962;
    /**
     * Timestamp value that marks an unused log slot and stops the scan.
     */
    private static final String EMPTY_TIME_STAMP = "FFFFFFFF";

    /**
     * Returns -1 if none of the 2048 slots has the empty timestamp. Otherwise, with the first
     * empty slot at k, the loop ends with i = k + 1 and the method returns k - 1, the last written
     * entry. Example: k = 5 gives 4. An empty log (k = 0) gives i = 1, which is reset to 0, so the
     * method returns -2.
     */
    public static int getLastEntryIndex(User requester)
            throws CommandErrorException, IOException {

        Command command = new Command();
        byte[] p1p2 = new byte[2];
        LogEntry logEntry = new LogEntry();

        TestEventHandler.getInstance().fire(new TestEvent("------------ Looking for Last Log Entry ------------",TestEvent.LEVEL_WARNING));
        Logger.detail("------------ Looking for Last Log Entry ------------");
        // get Log Entry
        String expectedRes = String.format("%02X", (byte) 0x85) + "2C"
                + String.format("%02X", (byte) 0x88) + "08"
                + "????????????????" + String.format("%02X", (byte) 0x84)
                + "16" + String.format("%02X", (byte) 0x50) + "10"
                + "????????????????????????????????"
                + "86029000"
                + String.format("%02X", (byte) 0x82) + "08"
                + "????????????????";
        String readEntryApdu = Apdu.READ_LOG_ENTRY_APDU;

        int i = 0;

		/*
         * ****************************************************************
		 * Find latest log entry - scan until an empty timestamp is found
		 * ****************************************************************
		 */

        command.requester = requester;

        do {
            // P2
            p1p2[1] = (byte) (i & 0x000000FF);
            // P1
            p1p2[0] = (byte) (i >> 8);

            // Replaces hex characters 4 to 7 of the header with P1 P2. Example: index 300 = 0x012C
            // gives P1 01 and P2 2C.
            readEntryApdu = readEntryApdu.substring(0, 4) + Util.bytesToHexString(p1p2)
                    + readEntryApdu.substring(8);

            command.description = "Get Log Entry number:" + i;
            command.execute(readEntryApdu, expectedRes);

            String entry = command.getResponse((byte) 0x50);
            // Fixed hex positions: 8 digits requester ID, 8 object ID, 4 event, 4 result, and the
            // remaining 8 the timestamp.
            logEntry.requesterId = entry.substring(0, 8);
            logEntry.objectId = entry.substring(8, 16);
            logEntry.event = entry.substring(16, 20);
            logEntry.result = entry.substring(20, 24);
            logEntry.timestamp = entry.substring(24);

            i++;
        }
        // One LogEntry is reused across iterations, so only the last entry read is kept, and it is
        // used only to test its timestamp.
        while ((i < LOG_ENTRY_NUMBER)
                && (0 != logEntry.timestamp.compareTo(EMPTY_TIME_STAMP)));

        if (i >= LOG_ENTRY_NUMBER)
            return -1;

        if (i == 1)
            i = 0;

        Logger.detail("------------ Found Last Log Entry ------------");
        TestEventHandler.getInstance().fire(new TestEvent("------------ Found Last Log Entry ------------",TestEvent.LEVEL_WARNING));
        return i - 2;
    }

    /**
     * Reads one entry at the given index. The index is not range-checked, and only its low 16 bits
     * reach P1 and P2.
     */
    public static LogEntry getEntry(User requester, int index)

            throws CommandErrorException, IOException {
        LogEntry logEntry = new LogEntry();
        Command command = new Command();
        byte[] p1p2 = new byte[2]; // P1 and P2 bytes

        Logger.detail("------------ Get Entry Length ------------");
        TestEventHandler.getInstance().fire(new TestEvent("------------ Get Entry Length ------------",TestEvent.LEVEL_WARNING));
        String readEntryApdu = Apdu.READ_LOG_ENTRY_APDU;

        // P2
        p1p2[1] = (byte) (index & 0x000000FF);
        // P1
        p1p2[0] = (byte) (index >> 8);

        readEntryApdu = readEntryApdu.substring(0, 4) + Util.bytesToHexString(p1p2)
                + readEntryApdu.substring(8);

        String expectedRes = String.format("%02X", (byte) 0x85) + "2C"
                + String.format("%02X", (byte) 0x88) + "08"
                + "????????????????" + String.format("%02X", (byte) 0x84)
                + "16" + String.format("%02X", (byte) 0x50) + "10"
                + "????????????????????????????????"
                + "86029000"
                + String.format("%02X", (byte) 0x82) + "08"
                + "????????????????";


        command.requester = requester;

        command.description = "Get Log Entry number:" + index;
        command.execute(readEntryApdu, expectedRes);

        String entry = command.getResponse((byte) 0x50);
        logEntry.requesterId = entry.substring(0, 8);
        logEntry.objectId = entry.substring(8, 16);
        logEntry.event = entry.substring(16, 20);
        logEntry.result = entry.substring(20, 24);
        logEntry.timestamp = entry.substring(24);
        return logEntry;
    }

    /**
     * Reads from index onward in blocks. P1 has bit 0x80 set, and the expected reply holds eight
     * tag-0x50 entries. Entries are gathered with getResponse(0x50, n) for n = 1, 2, ... until it
     * returns null, and i advances by the number found.
     */
    public static LogEntryList getEntries(User requester, int index, int length)
            throws CommandErrorException, IOException {

        LogEntryList logEntryList = new LogEntryList();
        String response;
        Command command = new Command();

        Logger.detail("------------ Log List ------------");
        TestEventHandler.getInstance().fire(new TestEvent("------------ Log List ------------",TestEvent.LEVEL_WARNING));
        // get 8 Log Entries
        String expectedRes = String.format("%02X", (byte) 0x85) + "AA"
                + String.format("%02X", (byte) 0x88) + "08" + "????????????????"
                + String.format("%02X", (byte) 0x84) + "94"

                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"
                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"
                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"
                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"
                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"
                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"

                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"
                + String.format("%02X", (byte) 0x50) + "10" + "????????????????????????????????"

                + "86029000"
                + String.format("%02X", (byte) 0x82) + "08"
                + "????????????????";

        Apdu apdu = new Apdu(Apdu.READ_LOG_ENTRY_APDU);

        for (int i = index; i < index + length; ) {
            // P1
            apdu.setP1((byte) (((byte) (i >> 8) | (byte) 0x80)));
            // P2
            apdu.setP2((byte) (i & 0x000000FF));

            command.requester = requester;

            command.description = "Get 8 Log Entries starting from:" + i;
            command.execute(apdu.toString(), expectedRes);
            int entryNumber = 0;
            response = command
                    .getResponse((byte) 0x50, entryNumber + 1);

            while (null != response) {
                LogEntry logEntry = new LogEntry();
                logEntry.requesterId = response.substring(0, 8);
                logEntry.objectId = response.substring(8, 16);
                logEntry.event = response.substring(16, 20);
                logEntry.result = response.substring(20, 24);
                logEntry.timestamp = response.substring(24);

                logEntryList.add(logEntry);

                entryNumber++;
                response = command.getResponse((byte) 0x50,
                        entryNumber + 1);

            }
            i += entryNumber;
        }
        // Whole blocks can overshoot the requested length, so the excess is dropped from the end.
        // Example: length 10 reads two blocks, 16 entries; 10 & 7 = 2, so diff = 6 and 10 entries
        // remain. A multiple of 8 skips the trim.
        if (0 != (length & 0x07)) {
            int entryCount = logEntryList.size();
            int diff = 8 - (length & 0x07);

            for (int i = 0; i < diff; i++) {
                logEntryList.remove(entryCount - i - 1);
            }
        }
        return logEntryList;
    }

    public static int getLogCount(User requester)
            throws CommandErrorException, IOException {

        Command command = new Command();
        Apdu apdu = new Apdu(Apdu.GET_LOG_ENTRY_COUNT_APDU);
        // 0x84 length 0x0A = 10 covers E3 04 plus 4 count bytes (6) and 86 02 9000 (4).
        String expectedRes = String.format("%02X", (byte) 0x85) + "20"
                + String.format("%02X", (byte) 0x88) + "08"
                + "????????????????" + String.format("%02X", (byte) 0x84)
                + "0A" + String.format("%02X", (byte) 0xE3)
                + "04" + "????????"
                + "86029000"
                + String.format("%02X", (byte) 0x82) + "08"
                + "????????????????";

        command.requester = requester;
        command.description = "Get Log Count";
        command.execute(apdu.toString(), expectedRes);

        String response = command.getResponse((byte) 0xE3);
        Logger.detail("------------ Log Count:" + response);
        TestEventHandler.getInstance().fire(new TestEvent("------------ Log Count:" + response,TestEvent.LEVEL_WARNING));
        // The 4-byte count is parsed as hex; for example "00000123" gives 291.
        return Integer.parseInt(response, 16);
    }

}
