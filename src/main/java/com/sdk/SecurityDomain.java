/*
 * Holds the ID string of the initial security domain.
 */
package com.sdk;

public class SecurityDomain {
    public final static String INITIAL_SD_ID = "00000001";


}
