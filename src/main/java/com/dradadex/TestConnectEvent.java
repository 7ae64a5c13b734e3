/*
 * Records one connection attempt: the connection details and the actual and expected outcome.
 * setResult stamps the response time and sets the level. toHtml fills the base template with the
 * details, both outcomes and the response time.
 */
package com.dradadex;

import com.sdk.ConnectionDetails;
import com.sdk.ConnectionDetailsMqtt;

public class TestConnectEvent extends TestEvent{

    private ConnectionDetails details;
    private boolean result;
    private boolean expectedResult;

    public TestConnectEvent() {
        super();
        eventDescription = "Connection attempt";
    }

    public ConnectionDetails getDetails() {
        return details;
    }

    public void setDetails(ConnectionDetails details) {
        this.details = details;
        // For MQTT details the client id is appended to the description, and this happens on every
        // call.
        if(details instanceof ConnectionDetailsMqtt)
            eventDescription += " - MQTT client : "+((ConnectionDetailsMqtt)details).getClientId();
    }

    public void setResult(boolean result, boolean expected) {
        this.result = result;
        this.expectedResult = expected;
        responseTimestamp = System.currentTimeMillis();

        // The level reflects agreement, not success: an expected failure that does fail stays at
        // INFO.
        if(result==expected)
            setEventLevel(LEVEL_INFO);
        else
            setEventLevel(LEVEL_ERROR);
    }

    @Override
    public String toHtml() {
        String base = super.toHtml();
        StringBuilder detailed = new StringBuilder();
        // Details must be set before rendering, since their toString is called directly.
        detailed.append(details.toString());
        detailed.append("\nConnect result : ").append(result?"Success":"Failure");
        detailed.append("\nExpected result : ").append(expectedResult?"Success":"Failure");
        detailed.append("\nResponse time (ms) : ").append(getEventDuration());

        return base.replace("%detailed%", detailed.toString());
    }
}
