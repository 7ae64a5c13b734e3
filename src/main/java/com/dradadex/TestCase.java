/*
 * Records one test case: its start and end times, descriptive texts, a pass/fail state and the
 * events it receives as a TestEventHandler listener. Events are kept in arrival order until toHtml
 * sorts them by timestamp. toJson and toHtml render the case for the report that TestUnit builds.
 * The case counts as ongoing from construction or reset until testCompleted fixes its end time and
 * state.
 */
package com.dradadex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestCase implements TestEventHandler.CanListen {

    private long startTimestamp;
    private long endTimestamp = 0;

    private String purpose;
    private String caseTitle;
    private String caseTargets;

    private String statusDescription;



    /**
     * State codes. toJson writes them as plain numbers, and TestUnit builds CSS class names from
     * them, so PASSED gives tc_index_0 and ONGOING gives tc_index_16.
     */
    public static final byte TESTCASE_PASSED = 0x00;
    public static final byte TESTCASE_FAILED = 0x01;
    public static final byte TESTCASE_ONGOING = 0x10;
    public static final byte TESTCASE_INIT = 0x11;

    private byte testCaseState ;

    /**
     * Filled by onEvent. getCaseEventList returns this same list object, and toHtml sorts it in
     * place.
     */
    private final ArrayList<TestEvent> caseEventList = new ArrayList<>();

    public TestCase() {
        startTimestamp = System.currentTimeMillis();
        testCaseState = TESTCASE_ONGOING;
    }

    public TestCase(String title) {
        startTimestamp = System.currentTimeMillis();
        testCaseState = TESTCASE_ONGOING;
        caseTitle = title;
    }

    /**
     * Maps true to PASSED and false to FAILED. Calling it again moves the end time and overwrites
     * the state and comment.
     */
    public void testCompleted(boolean result, String comment){
        endTimestamp = System.currentTimeMillis();
        testCaseState = (result) ? TESTCASE_PASSED : TESTCASE_FAILED;
        this.statusDescription = comment;
    }

    public long getCaseDuration(){
        if(endTimestamp!=0){
            return endTimestamp - startTimestamp;
        }
        return 0;
    }

    /**
     * Restarts the case at the current time and empties the events and all texts, so nothing
     * received before the call appears in later reports.
     */
    public void reset(){
        startTimestamp = System.currentTimeMillis();
        endTimestamp = 0;
        testCaseState = TESTCASE_ONGOING;
        statusDescription = "";
        caseEventList.clear();

        caseTitle = "";
        purpose = "";
        caseTargets = "";
    }

    /**
     * Event durations come out as -1 when no response was recorded, and the case duration is 0
     * while the case is ongoing.
     */
    public String toJson (){
        JSONArray events = new JSONArray();
        for (TestEvent e: caseEventList) {
            events.put(new JSONObject().put("description", e.getEventDescription()).put("level", e.getEventLevel())
                    .put("levelDescription", e.getLevelDescription()).put("time", e.getTimestamp()).put("duration", e.getEventDuration()));
        }
        return new JSONObject().put("title", caseTitle).put("purpose", purpose).put("targets", caseTargets).put("state", testCaseState)
                .put("statusDescription", statusDescription).put("duration", getCaseDuration()).put("events", events).toString();
    }

    public String toHtml (){
        StringBuilder ret = new StringBuilder();

        // TestEvent.compareTo orders events by creation time.
        caseEventList.sort(Comparator.naturalOrder());
        for (TestEvent e: caseEventList) {

            // Time since the case started, split into fields. For example, 3723456 ms gives 1
            // hour, 62 mod 60 = 2 minutes, 3723 mod 60 = 3 seconds and 456 ms, printed as
            // 01:02:03:456.
            long deltaT = e.getTimestamp() - startTimestamp;
            long HH = TimeUnit.MILLISECONDS.toHours(deltaT);
            long MM = TimeUnit.MILLISECONDS.toMinutes(deltaT)%60;
            long SS = TimeUnit.MILLISECONDS.toSeconds(deltaT)%60;
            long ms = deltaT%1000;

            String deltaFormatted = String.format("%02d:%02d:%02d:%03d", HH, MM, SS, ms).replace(" ", "0");

            // The class is entry_ plus the level number; the page CSS styles levels 0 and 1.
            ret.append("<div class = 'entry_").append(e.getEventLevel()).append("'>\n");
            ret.append(deltaFormatted).append(" ");
            ret.append(e.toHtml());

            ret.append("\n</div>\n");
        }

        return ret.toString();

    }

    public double getTestResult(){
        return 0;
    }

    public double getStartTimestamp(){
        return startTimestamp;
    }

    public double getEndTimestamp(){
        return endTimestamp;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public ArrayList<TestEvent> getCaseEventList() {
        return caseEventList;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getCaseTitle() {
        return caseTitle;
    }

    public String getCaseTargets() {
        return caseTargets;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setCaseTitle(String caseTitle) {
        this.caseTitle = caseTitle;
    }

    public void setCaseTargets(String caseTargets) {
        this.caseTargets = caseTargets;
    }

    public byte getTestCaseState() {
        return testCaseState;
    }

    public void setTestCaseState(byte testCaseState) {
        this.testCaseState = testCaseState;
    }

    /**
     * Called by TestEventHandler.fire for each event while this case is subscribed.
     */
    @Override
    public void onEvent(TestEvent e) {
        caseEventList.add(e);
    }
}
