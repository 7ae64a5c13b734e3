/*
 * Holds the object id that PolicyLink uses as the starting value.
 */
package com.sdk;

public class NotificationPolicy {

    public static final String INITIAL_NOTIFICATION_OBJECT_ID = "FFFFFFFE";
}
