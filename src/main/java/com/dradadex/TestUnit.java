/*
 * Collects the test cases of one run against a device or connection and writes the run as a
 * report. Cases are added in order. testCompleted fixes the end time and state, then saves toHtml
 * to a file under ./testlogs. toHtml builds one page: a summary, a numbered index of cases linking
 * to anchors, then each case's section with its events. toJson gives the same data as nested JSON.
 * A set device takes precedence over connection details for both the page header and the file
 * name.
 */
package com.dradadex;

import com.sdk.ConnectionDetails;
import com.sdk.ConnectionDetailsMqtt;
import com.sdk.Device;
import com.sdk.Util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestUnit {

    private Device device = null;
    private ConnectionDetails details = null;

    private long startTimestamp;
    private long endTimestamp = 0;



    /**
     * The TestCase state values. toHtml compares each case's state against them.
     */
    public final byte TEST_PASSED = TestCase.TESTCASE_PASSED;
    /**
     * Each of these is final and initialised from a constant, which makes them constant variables;
     * that is what lets toHtml use them as switch case labels.
     */
    public final byte TEST_FAILED = TestCase.TESTCASE_FAILED;
    public final byte TEST_ONGOING = TestCase.TESTCASE_ONGOING;
    public final byte TEST_INIT = TestCase.TESTCASE_INIT;


    /**
     * These classes match the generated markup. details, show and hide drive the event toggles.
     * entry_0 and entry_1 style error and warning events. tc_index_0 and tc_index_1 style passed
     * and failed index links. sticky pins the back-to-top link to the bottom right corner.
     */
    public final String CSS_STYLE = ".details,.show,.hide:target {display: none;}.hide:target + .show,.hide:target ~ .details {display: block;  background-color: #eee;}.entry_1{background-color:#FFFFE0;}.entry_0{background-color:#FF6347;}.tc_index_1{background-color:#FF6347;}.tc_index_0{background-color:#98FB98;}.sticky {\n" +
            "  position: fixed;\n" +
            "  bottom: 10px;\n" +
            "   right: 10px;\n" +
            "  padding: 10px;\n" +
            "  background-color: #98FB98;\n" +
            "}\n";

    /**
     * Resolved against the working directory of the process.
     */
    public final String LOGFILE_PATH = "./testlogs";

    private byte testState;
    private String statusDescription;

    private String purpose;
    private String testTitle;
    private String testTargets;

    /**
     * Not final, because reset swaps in a new list.
     */
    private ArrayList<TestCase> testCaseList = new ArrayList<>();

    public TestUnit() {
        startTimestamp = System.currentTimeMillis();
        testState = TEST_ONGOING;
    }

    /**
     * Finishes the run and saves the report. The file name starts with the device id when a device
     * is set, else with the MQTT client id when MQTT details are set, else with no prefix. It
     * continues with the formatted start time and the title, joined by underscores and ending in
     * .html. A null title appears as the text null. Write failures are printed, not rethrown, so
     * the state is updated even when no file is saved.
     */
    public void testCompleted(boolean result, String comment) {
        endTimestamp = System.currentTimeMillis();
        testState = result ? TEST_PASSED : TEST_FAILED;
        statusDescription = comment;

        String fileName;
        if(device!=null)
            fileName = device.getDeviceId()+"_"+ Util.timestampToString(startTimestamp)+"_"+testTitle+".html";
        else if(details!=null){
            if(details instanceof ConnectionDetailsMqtt)
                fileName = ((ConnectionDetailsMqtt) details).getClientId() + "_" + Util.timestampToString(startTimestamp) + "_" + testTitle + ".html";
            else fileName = Util.timestampToString(startTimestamp)+"_"+testTitle+".html";
        }
        else fileName = Util.timestampToString(startTimestamp)+"_"+testTitle+".html";


        Path path = Paths.get(LOGFILE_PATH+"/"+fileName);
        try {
            // Creates the folder and any missing parents, and does nothing if it already exists.
            // Files.write then creates or overwrites the file.
            Files.createDirectories(Paths.get(LOGFILE_PATH));
            Files.write(path, toHtml().getBytes(StandardCharsets.UTF_8));

        } catch (IOException e){
            System.out.println("Could not save file to specified path!!");
            System.out.println(e);
        }
    }


    public Date getTestStartDate(){
        return new Date(startTimestamp);
    }

    /**
     * Before completion the end time is 0, which gives the epoch date.
     */
    public Date getTestStopDate(){
        return new Date(endTimestamp);
    }

    /**
     * Returns 0 until testCompleted runs.
     */
    public long getTestDuration(){
        if(endTimestamp!=0){
            return endTimestamp - startTimestamp;
        }
        return 0;
    }

    public void addTestCase(TestCase testCase){
        this.testCaseList.add(testCase);
    }

    /**
     * Start time becomes now, and details and statusDescription keep their values. A new list
     * replaces the old one, so lists fetched earlier stop tracking this unit.
     */
    public void reset(){
        device = null;
        testState = TEST_ONGOING;
        startTimestamp = System.currentTimeMillis();
        endTimestamp = 0;
        purpose = null;
        testTargets = null;
        testTitle = null;
        testCaseList = new ArrayList<>();
    }

    public String toJson (){
        JSONArray cases = new JSONArray();
        for (TestCase item : testCaseList) {
            // Each case's JSON string is parsed back into an object, so cases nest as objects
            // rather than as strings.
            cases.put(new JSONObject(item.toJson()));
        }
        return new JSONObject().put("title", testTitle).put("purpose", purpose).put("targets", testTargets).put("state", testState)
                .put("statusDescription", statusDescription).put("start", startTimestamp).put("end", endTimestamp)
                .put("duration", getTestDuration()).put("details", getHeaderDetail()).put("cases", cases).toString();
    }

    private String getHeaderDetail() {
        if(device!=null)
            return device.toString();
        else if(details!=null)
            return details.toString();
        else
            return "NO DEVICE OR CONNECTION DETAIL WAS SET.";
    }

    public String toHtml (){
        StringBuilder ret = new StringBuilder();

        String headerDetail = getHeaderDetail();

        // Used both as the page title and as the top heading.
        String title = testTitle + " - " + getTestStartDate();
        String header =
                "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n" +
                "        \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head><title>"+title+"</title>\n" +
                "    <style type=\"\">\n" +
                CSS_STYLE +
                "    </style>\n" +
                "</head>";

        ret.append(header + "\n<body>\n");

        ret.append("<div class='summary'>\n");
        ret.append("<h1>"+title+"</h1>\n");
        ret.append("<h3>Total duration (ms) : "+Util.msToTime(getTestDuration())+"</h3>\n");

        ret.append("<pre class='device'>\n");
        ret.append(headerDetail);
        ret.append("</pre>\n");

        ret.append("<div class='index'>\n");

        // Indices start at 1, so the link to #tc1 reaches the section with id tc1 that the second
        // loop gives the first case.
        for(int i = 1; i<=testCaseList.size(); i++){
            TestCase item = testCaseList.get(i-1);

            // The class suffix is the case state as a number, so only passed and failed cases get
            // CSS colours.
            ret.append("<a href='#tc"+ i +"' class='tc_index_"+item.getTestCaseState()+"'>");
            switch (item.getTestCaseState()) {
                case TEST_PASSED:
                    ret.append("PASSED - ");
                    break;
                case TEST_FAILED:
                    ret.append("FAILED - ");
                    break;
                default:
                    // Any other state, such as ongoing or init, is reported as unfinished.
                    ret.append("UNFINISHED - ");
                    break;
            }
            ret.append("#" + i+" '"+item.getCaseTitle()+ "' - time elapsed: " + Util.msToTime(item.getCaseDuration()));
            ret.append("</a>\n</br>\n");

        }
        ret.append("</div>\n");
        ret.append("</div>\n");

        ret.append("<a href='#' class='sticky'> ^^ BACK TO TOP ^^ </a></br>\n");

        for(int i = 1; i<=testCaseList.size(); i++){
            TestCase item = testCaseList.get(i-1);

            ret.append("<h2 id='tc"+ i +"'>");
            switch (item.getTestCaseState()) {
                case TEST_PASSED:
                    ret.append("PASSED - ");
                    break;
                case TEST_FAILED:
                    ret.append("FAILED - ");
                    break;
                default:
                    ret.append("UNFINISHED - ");
                    break;
            }
            ret.append("#" + i+" '"+item.getCaseTitle()+"'");
            ret.append("</h2>\n");
            ret.append("<h3>Time elapsed : "+Util.msToTime(item.getCaseDuration())+"</h3>\n");
            // Rendering a case sorts its event list in place.
            ret.append(item.toHtml());
        }
        ret.append("\n</body>\n");



        return ret.toString();
    }

    public long getStartTimestamp(){
        return startTimestamp;
    }

    public long getEndTimestamp(){
        return endTimestamp;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getTestTitle() {
        return testTitle;
    }

    public String getTestTargets() {
        return testTargets;
    }

    public ArrayList<TestCase> getTestCaseList() {
        return testCaseList;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setTestTitle(String testTitle) {
        this.testTitle = testTitle;
    }

    public void setTestTargets(String testTargets) {
        this.testTargets = testTargets;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public ConnectionDetails getDetails() {
        return details;
    }

    public void setDetails(ConnectionDetails details) {
        // Used for the header and the file name only when no device is set.
        this.details = details;
    }

    public byte getTestState() {
        return testState;
    }

    private void setTestState(byte testState) {
        this.testState = testState;
    }
}
