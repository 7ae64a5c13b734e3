/*
 * Records one subscribe or publish attempt by a client on a topic. The kind is fixed at
 * construction and appears in both the description and the details. setResult stamps the response
 * time and sets the level by comparing the outcome with the expected one.
 */
package com.dradadex;

public class TestSubscribeOrPublishEvent extends TestEvent {

    private String clientId;
    private String topic;
    private boolean result;
    private boolean expectedResult;
    private boolean isPub = false;

    /**
     * Without the flag the event counts as a subscribe.
     */
    public TestSubscribeOrPublishEvent(String clientId, String topic) {
        super();
        this.clientId = clientId;
        this.topic = topic;
        eventDescription = getEventType()+" of client "+ clientId+" to "+topic;
    }

    public TestSubscribeOrPublishEvent(String clientId, String topic, boolean isPub) {
        super();
        this.clientId = clientId;
        this.topic = topic;
        this.isPub = isPub;
        // Built after isPub is assigned, so the description names the right kind.
        eventDescription = getEventType()+" of client "+ clientId+" to "+topic;
    }

    public void setResult(boolean result, boolean expected) {
        this.result = result;
        this.expectedResult = expected;
        responseTimestamp = System.currentTimeMillis();

        // Matching outcomes give INFO even when both are failures; a mismatch gives ERROR.
        if(result==expected)
            setEventLevel(LEVEL_INFO);
        else
            setEventLevel(LEVEL_ERROR);
    }

    @Override
    public String toHtml() {
        String base = super.toHtml();
        StringBuilder detailed = new StringBuilder();
        detailed.append("\n").append(getEventType()).append(" result : ").append(result?"Success":"Failure");
        detailed.append("\nExpected result : ").append(expectedResult?"Success":"Failure");
        detailed.append("\nResponse time (ms) : ").append(getEventDuration());

        return base.replace("%detailed%", detailed.toString());
    }

    private String getEventType(){
        return isPub?"Publish":"Subscribe";
    }

}
