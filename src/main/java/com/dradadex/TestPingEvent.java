/*
 * Records one ping: the ping text and its response. Setting the response stamps the response time
 * and overwrites any earlier stamp. toHtml fills the base template with both texts and the
 * duration.
 */
package com.dradadex;

public class TestPingEvent extends TestEvent {

    private String ping;
    private String pingResponse;

    public TestPingEvent() {
        super();
        eventDescription = "Ping event";
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }

    public String getPingResponse() {
        return pingResponse;
    }

    public void setPingResponse(String pingResponse) {
        this.responseTimestamp = System.currentTimeMillis();
        this.pingResponse = pingResponse;
    }

    @Override
    public String toHtml() {
        String base = super.toHtml();

        // Append the info for this specific event.
        StringBuilder detailed = new StringBuilder();
        detailed.append("Ping command : ").append(ping);
        detailed.append("\nPing response : ").append(pingResponse);
        // Prints -1 when no response was set.
        detailed.append("\nPing duration (ms) : ").append(getEventDuration());

        return base.replace("%detailed%", detailed.toString());
    }
}
