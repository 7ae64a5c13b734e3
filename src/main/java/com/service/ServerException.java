/*
 * An exception that carries a numeric error, a numeric code and a message of its own, along with
 * constants that name error kinds. getMessage is overridden to return the stored message, since
 * super() is called without one.
 */
package com.service;

public class ServerException extends Exception {
    
    /**
     * error and code are stored apart and read back unchanged; this class gives them no other
     * meaning.
     */
    private int error;
    private int code;
    private String message;
    
    /**
     * The kind constants are distinct int values written in hex; comparisons should use the names,
     * not the raw numbers.
     */
    public final static int SERVICE_EXCEPTION_INVALID_VALIDATION_TOKEN      = 0x00000001;
    public final static int SERVICE_EXCEPTION_INVALID_PARAMETERS            = 0x00000002;    
    public final static int SERVICE_EXCEPTION_GENERIC                       = 0x00000003;
    public final static int SERVICE_EXCEPTION_INVALID_PASSWORD              = 0x00000004;
    public final static int SERVICE_EXCEPTION_SQL_ERROR                     = 0x00000005;
    public final static int SERVICE_EXCEPTION_NOT_FOUND_ERROR               = 0x00000006;
    public final static int SERVICE_EXCEPTION_CREATE_UPDATE_ERROR           = 0x00000007;
    public final static int SERVICE_EXCEPTION_INVALID_CERTIFICATE           = 0x00000008;
    public final static int SERVICE_EXCEPTION_INVALID_CERTIFICATE_SIGNING_REQUEST = 0x00000009;
    public final static int SERVICE_EXCEPTION_KEY_STORE                     = 0x00000010;
    public final static int SERVICE_EXCEPTION_CRYPTO                        = 0x00000011;
    public final static int SERVICE_EXCEPTION_EMAIL_ERROR                   = 0x00000012;
    public final static int SERVICE_EXCEPTION_INVALID_JWT                   = 0x00000014;
    public final static int SERVICE_EXCEPTION_ACCESS_DENIED                 = 0x00000015;
    public final static int SERVICE_EXCEPTION_USER_ALREADY_REGISTERED       = 0x00000016;
    public final static int SERVICE_EXCEPTION_USER_NOT_ALLOWED              = 0x00000017;
    public final static int SERVICE_EXCEPTION_INVALID_DEVICE_INITIAL_PASSWORD = 0x00000018;
    public final static int SERVICE_EXCEPTION_DUPLICATED_SUPERA             = 0x00000019;
    
    public ServerException( int error , int code, String message ) {
        super();
        this.error = error;
        this.code = code;
        this.message = message;
    }
    
    public int getError() {
        return error;
    }

    public int getCode() {
        return code;
    }

    /**
     * Throwable.toString and getLocalizedMessage go through getMessage, so they also show this
     * stored message, which may be null.
     */
    @Override
    public String getMessage() {
        return message;
    }
 
}
