/*
 * Records one command exchange: the command and response in clear and encrypted form, the expected
 * response, a result text and a sync fault count. Setting either response stamps the response time
 * only once, so getEventDuration measures up to whichever response arrives first. toHtml fills the
 * base template's %detailed% placeholder with the command, the responses and that duration.
 */
package com.dradadex;

public class TestCommandEvent extends TestEvent {

    private String clearCommand;
    private String encryptedCommand;
    private String encryptedResponse;
    private String clearResponse;
    private String expectedResponse;
    private String testResult;
    private int syncFaultCount;

    public int getSyncFaultCount() {
        return syncFaultCount;
    }

    public void setSyncFaultCount(int syncFaultCount) {
        this.syncFaultCount = syncFaultCount;
    }

    /**
     * The implicit super() call stamps the creation time and sets LEVEL_INFO; only the description
     * comes from the argument.
     */
    public TestCommandEvent(String description) {
        this.eventDescription = description;
    }

    public String getDescription() {
        return eventDescription;
    }

    public void setDescription(String description) {
        this.eventDescription = description;
    }

    public String getClearCommand() {
        return clearCommand;
    }

    public void setClearCommand(String clearCommand) {
        this.clearCommand = clearCommand;
    }

    public String getEncryptedCommand() {
        return encryptedCommand;
    }

    public void setEncryptedCommand(String encryptedCommand) {
        this.encryptedCommand = encryptedCommand;
    }

    public String getEncryptedResponse() {
        return encryptedResponse;
    }

    public void setEncryptedResponse(String encryptedResponse) {
        // Only the first response setter to run stamps the time. For example, an encrypted
        // response 120 ms after creation followed by the clear one at 130 ms gives a duration of
        // 120.
        if(responseTimestamp==0)
            responseTimestamp = System.currentTimeMillis();
        this.encryptedResponse = encryptedResponse;
    }

    public String getClearResponse() {
        return clearResponse;
    }

    public void setClearResponse(String clearResponse) {
        if(responseTimestamp==0)
            responseTimestamp = System.currentTimeMillis();
        this.clearResponse = clearResponse;
    }

    public String getExpectedResponse() {
        return expectedResponse;
    }

    public void setExpectedResponse(String expectedResponse) {
        this.expectedResponse = expectedResponse;
    }

    public String getTestResult() {
        return testResult;
    }

    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }

    @Override
    public String toHtml() {
        String base = super.toHtml();

        // Append the info for this specific event.
        StringBuilder detailed = new StringBuilder();
        detailed.append("Command in clear : ").append(clearCommand);
        detailed.append("\nCommand encrypted : ").append(encryptedCommand);
        detailed.append("\nResponse encrypted : ").append(encryptedResponse);
        detailed.append("\nResponse in clear : ").append(clearResponse);
        detailed.append("\nExpected response : ").append(expectedResponse);
        // Prints -1 when no response setter has run.
        detailed.append("\nCommand duration (ms) : ").append(getEventDuration());

        return base.replace("%detailed%", detailed.toString());
    }



}
