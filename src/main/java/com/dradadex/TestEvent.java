/*
 * Base log entry with a creation time, an optional response time, a description and a level.
 * Subclasses store their own data and override toHtml: they call this version and replace its
 * %detailed% placeholder with their fields. DetailEvent broadcasts a plain FINE entry through
 * TestEventHandler, and compareTo orders entries by creation time so that TestCase can sort them.
 */
package com.dradadex;

public class TestEvent implements Comparable<TestEvent>{

    protected long timestamp = 0;
    /**
     * Zero until a response is recorded; getEventDuration returns -1 in that case.
     */
    protected long responseTimestamp = 0;
    public String eventDescription = "-";

    private String levelDescription = "-";

    public static final byte LEVEL_ERROR = 0x00;
    public static final byte LEVEL_WARNING = 0x01;
    public static final byte LEVEL_INFO = 0x10;
    public static final byte LEVEL_FINE = 0x11;

    private byte eventLevel;

    public TestEvent() {
        timestamp = System.currentTimeMillis();
        eventLevel = LEVEL_INFO;
    }

    public TestEvent(String description, byte level) {
        timestamp = System.currentTimeMillis();
        eventDescription = description;
        eventLevel = level;
    }

    /**
     * FINE entries render as one line. Other levels render as a pair of links with ids built from
     * the timestamp, plus a details block that the page CSS keeps hidden.
     */
    public String toHtml() {
        String toReturn = " " +eventDescription;
        StringBuilder builder = new StringBuilder();
        if (eventLevel == LEVEL_FINE) {
            // detailled log Event;
            builder.append("<a class='comment'>");
            builder.append(">> ");
            builder.append(toReturn);
            builder.append("</a>\n");
        } else {
            // Each link targets its own id. Clicking [+] makes it the target, which hides it and
            // reveals [-] and the details. Clicking [-] moves the target away, so the default view
            // returns.
            builder.append("<a class='hide' href='#show").append(timestamp).append("' id='show");
            builder.append(timestamp);
            builder.append("'>[+]    ").append(toReturn).append("</a><a class='show' href='#hide").append(timestamp).append("' id='hide");
            builder.append(timestamp).append("'>[-]    ").append(toReturn).append("</a>");

            builder.append("<div class='details'>");

            // Details of a test event are filled in by each subclass
            builder.append("<pre>%detailed%");

            // Append level status
            builder.append("\nEvent level: ");
            builder.append(getLevelString());
            builder.append("\nLevel description: ");
            builder.append(levelDescription);
            builder.append("</pre> \n");

            // Close the detailled div
            builder.append("\n</div>");
        }
        return builder.toString();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLevelDescription() {
        return levelDescription;
    }

    public void setLevelDescription(String levelDescription) {
        this.levelDescription = levelDescription;
    }

    public byte getEventLevel() {
        return eventLevel;
    }

    public void setEventLevelError(){
        setEventLevel(LEVEL_ERROR);
    }
    public void setEventLevelWarning(){
        setEventLevel(LEVEL_WARNING);
    }
    public void setEventLevelInfo(){
        setEventLevel(LEVEL_INFO);
    }

    public void setEventLevelFine(){
        setEventLevel(LEVEL_FINE);
    }

    public long getResponseTimestamp() {
        return responseTimestamp;
    }

    public void setResponseTimestamp() {
        this.responseTimestamp = System.currentTimeMillis();
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    /**
     * Example: created at 1000 and answered at 1250 gives 250 ms.
     */
    public long getEventDuration() {
        if(responseTimestamp == 0)
            return -1;
        return responseTimestamp - timestamp;
    }


    /**
     * Creates a FINE entry from the text and hands it to every current subscriber.
     */
    public static void DetailEvent(String detail) {
        TestEvent e = new TestEvent(detail, TestEvent.LEVEL_FINE);
        TestEventHandler.getInstance().fire(e);
    }

    @Override
    public int compareTo(TestEvent testEvent) {
        // Negative, zero or positive as this entry was created before, at the same time as, or
        // after the other.
        return (int) (timestamp - testEvent.timestamp);
    }

    protected String getLevelString(){
        // LEVEL_INFO and LEVEL_FINE both print INFO.
        switch (eventLevel){
            case LEVEL_ERROR:
                return "ERROR";
            case LEVEL_WARNING:
                return "WARNING";
            default:
                return "INFO";
        }
    }

    protected void setEventLevel(byte eventLevel) {
        this.eventLevel = eventLevel;
    }
}
