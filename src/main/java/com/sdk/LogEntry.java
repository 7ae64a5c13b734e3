package com.sdk;

/**
 * Represents a sample from the event log stored on the ACMA
 */
public class LogEntry{
    /**
     * Object Id of the event target
     */
    public String objectId;

    /**
     * Object Id of the event requester
     */
    public String requesterId;
    /**
     * Hex string; getEventInt parses it base 16, so "1A" gives 26. Non-hex text throws
     * NumberFormatException.
     */
    public String event;
    public String result;
    /**
     * timestamp of the log entry
     */
    public String timestamp;

    /**
     * @return the date of the log entry
     */
    public String getDate(){
        return Device.getTimestampDate(timestamp);
    }

    /**
     * @return the time of the log entry
     */
    public String getTime(){
        return Device.getTimestampTime(timestamp);
    }

    /**
     * @return the event as an integer
     */
    public int getEventInt(){
        return (Integer.parseInt(event,16));
    }

    /**
     * @return a readable summary of the log entry
     */
    @Override
    public String toString(){
        String out = "Event: " + event + "\r\n";
        out = out + "Requester: " + requesterId + "\r\n";
        out = out + "Target: " + objectId + "\r\n";
        out = out + getTime() + " " + getDate() + " (" + timestamp + ")\r\n";

        return out;

    }

    /**
     * checks if two log entries are equal
     * @return true if equal, otherwise false
     */
    public boolean equals( LogEntry other){
        // equals(Object) hands on to this, so collections use it too. result is not compared,
        // and a null field throws.
        boolean res = (0 == this.event.compareTo(other.event) &&
                       0 == this.objectId.compareTo(other.objectId) &&
                       0 == this.requesterId.compareTo(other.requesterId) &&
                       0 == this.timestamp.compareTo(other.timestamp)    );

        return res;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LogEntry && equals((LogEntry) other);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(event, objectId, requesterId, timestamp);
    }
}
