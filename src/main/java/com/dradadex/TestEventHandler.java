/*
 * Process-wide broadcaster: getInstance lazily creates one shared handler, and fire passes each
 * event to the subscribed listeners in subscription order.
 */
package com.dradadex;

import java.util.ArrayList;

public class TestEventHandler {

    private static TestEventHandler Instance = null;
    private TestEventHandler(){}

    private final ArrayList<CanListen> listeners = new ArrayList<>();

    public static synchronized TestEventHandler getInstance() {
        if (Instance == null)
            Instance = new TestEventHandler();

        return Instance;
    }

    public void subscribe(CanListen listener) {
        // Duplicates are kept, so a listener added twice gets each event twice and needs two
        // unsubscribe calls to leave.
        this.listeners.add(listener);
    }

    public void unsubscribe(CanListen listener) {
        try {
            this.listeners.remove(listener);
        } catch (Exception e) {
            System.out.println("Failed to unsubscribe: " + e);
        }
    }

    public void subscribeAlone(CanListen listener) {
        // Drops every other listener, so this one becomes the only receiver.
        this.listeners.clear();
        this.listeners.add(listener);
    }

    public  void fire(TestEvent event){
        for (CanListen listener:listeners){
            listener.onEvent(event);
        }
    }

    interface CanListen {
        void onEvent(TestEvent event);
    }
}
