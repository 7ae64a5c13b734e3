/*
 * Checked exception carrying an int reason code, such as TAG_DEVICE_NOT_FOUND.
 */
package com.sdk;

public class DiscoveryException extends Exception
{
    public int reason;
    public static final int TAG_DEVICE_NOT_FOUND  = 1;
}
