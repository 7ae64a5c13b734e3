package com.sdk;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents a log sample list
 */
public class LogEntryList extends ArrayList<LogEntry> {

    /**
     * Reverses this list in place.
     */
    public void reverse(){
        Collections.reverse(this);
    }
}
