package com.sdk;

import com.dradadex.TestEvent;

/**
 * The logger is responsible for logs recording. The entries are printed to the standard output.
 * One can set the Log level to one of the following:
 * <ul>
 * <li> <code>Logger.FULL_DETAILS</code> - All events are printed </li>
 * <li> <code>Logger.TEST_RESULTS_ERRORS</code> - Only test events and errors are printed </li>
 * <li> <code>Logger.TEST_RESULTS</code> - Only test results are printed </li>
 * <li> <code>Logger.LOG_OFF</code> - no log is done </li>
 * </ul>
 */

public class Logger {

    private static final String logTag = "Babuino";
    public static final byte FULL_DETAILS = 0x00;
    public static final byte TEST_RESULTS_ERRORS = 0x01;
    public static final byte TEST_RESULTS = 0x02;
    public static final byte LOG_OFF = 0x03;

    /**
     * Global for all callers. Each method tests for an exact level, and LOG_OFF silences all
     * output except testResult.
     */
    public static byte details = FULL_DETAILS;

    public static void testCase(String testCase){
        // Spaces matching the name length keep the banner rows the same width.
        String padding = "";
        for(int i=0; i<testCase.length(); i++){
            padding = padding.concat(" ");
        }
        if(LOG_OFF != details) {
            logEntry();
            logEntry();
            logEntry(">>>>>>>>>>>>>> " + padding + " <<<<<<<<<<<<");
            logEntry(">>>>>>>>>>>>>> " + padding + " <<<<<<<<<<<<");
            logEntry(">>>>>>>>>>>>>> " + testCase + " <<<<<<<<<<<<");
            logEntry(">>>>>>>>>>>>>> " + padding + " <<<<<<<<<<<<");
            logEntry(">>>>>>>>>>>>>> " + padding + " <<<<<<<<<<<<");
            logEntry();
            logEntry();
        }
    }

    /**
     * Log a detail
     * @param detail The detail to be logged
     */
    public static void detail(String detail){
        // The event goes to TestEvent only at FULL_DETAILS.
        if(FULL_DETAILS == details ) {
            TestEvent.DetailEvent(detail);
            logEntry("Detail: " + detail);
            logEntry();
        }
    }

    /**
     * Log a command
     * @param command The command to be logged
     * @param commandDescription The description to be logged
     */
    public static void command(String command, String commandDescription){
        if(FULL_DETAILS == details) {
            logEntry("--- " + commandDescription + " ---");
            logEntry("cmd: " + command);
        }
    }

    /**
     * Log a response
     * @param response The response to be logged
     * @param responseDescription The description to be logged
     */
    public static void response(String response, String responseDescription){
        if(FULL_DETAILS == details) {
            logEntry("--- " + responseDescription + " ---");
            logEntry("res: " + response);
            logEntry();
        }
    }

    /**
     * Log a response
     * @param response The response to be logged
     */
    public static void response(String response){
        if(FULL_DETAILS == details) {
            logEntry("res: " + response);
            logEntry();
        }
    }

    /**
     * Log an error
     * @param commandDescription The command to be logged
     * @param res The actual response to be logged
     * @param exRes The expected response to be logged
     * @param description The context of the error
     */
    public static void error(String commandDescription, String res, String exRes, String description){
        // At FULL_DETAILS the command and actual response are left out, while TEST_RESULTS_ERRORS
        // prints all three. description is never printed, and TEST_RESULTS prints nothing.
        if(LOG_OFF != details) {
            if (FULL_DETAILS == details) {
                logEntry("exR: " + exRes);
                logEntry("-------------- ERROR ----------------");
                logEntry();
            } else if (TEST_RESULTS_ERRORS == details) {
                logEntry("cmd: " + commandDescription);
                logEntry("res: " + res);
                logEntry("exR: " + exRes);
                logEntry("-------------- ERROR ----------------");
                logEntry();
            }
        }
    }

    /**
     * Log PING
     * @param pingCommand The raw command to be logged
     */
    public static void ping(String pingCommand){
        if(FULL_DETAILS == details) {
            logEntry("PING Command: " + pingCommand);
        }
    }

    /**
     * Log response of PING
     * @param pingRes The raw response to be logged
     */
    public static void pingResponse(String pingRes){
        if(FULL_DETAILS == details) {
            logEntry("PingResponse: " + pingRes);
            logEntry();
        }
    }

    /**
     * Log a test result
     * @param testResult Test result to be logged
     */
    public static void testResult(boolean testResult){
        // Printed at every level, including LOG_OFF.
        logEntry();
        logEntry();
        logEntry(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<");
        if(testResult)
            logEntry("TEST PASSED!!!!");
        else
            logEntry("TEST NOT PASSED!!!!");
        logEntry();
        logEntry();
        logEntry();
        logEntry(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<");
    }

    /**
     * Log device settings
     * @param device Device to be logged
     */
    public static void device(Device device){
        if(FULL_DETAILS == details) {
            logEntry("-------------------------------------");
            logEntry("- Device Id: " + device.getDeviceId());
            logEntry("- Device Nick: " + device.getDeviceName());
            logEntry("- Device IP: " + device.getConnectionDetails().getHostName());
            logEntry("- Device Port: " + device.getConnectionDetails().getPort());
            String bearerName = "WiFi";
            // The WiFi bearer is shown as WiFi; any other value is shown as Ethernet.
            if(0 != ConnectionDetails.BEARER_WIFI.compareTo(device.getConnectionDetails().getBearer())){
                bearerName = "Ethernet";
            }
            logEntry("- Bearer: " + bearerName);
            logEntry("- SW Ver: " + device.getSwVersion());
            logEntry("- HW Ver: " + device.getHwVersion());
            logEntry("- APP Pack Ver: " + device.getAppPackVersion());
            logEntry("- APP Type: " + device.getAppPackType());
            logEntry("-------------------------------------");
        }
    }

    /**
     * @param content content to be logged
     */
    private static void logEntry(String content){
        System.out.println(content);
    }

    /**
     * Prints a row break
     */
    private static void logEntry(){
        System.out.println();
    }

    static void onEvent(TestEvent e){

    }
}
