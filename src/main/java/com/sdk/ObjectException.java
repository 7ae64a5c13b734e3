/*
 * Object error that carries a reason code, such as a tag mismatch.
 */
package com.sdk;

public class ObjectException extends Exception{

    public int reason;

    public static final int TAG_MISMATCH_ERROR = 0x01;

}
