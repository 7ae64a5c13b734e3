package com.service;

/**
 * Exception carrying an integer code that identifies the kind of error.
 */
public class ServiceException extends Exception {

   /** An unknown exception */
   public static final int SERVICE_EXCEPTION_UNKNOWN = 1;

   /** An exception thrown on connection problem */
   public static final int SERVICE_EXCEPTION_CONNECTION_PROBLEM = 5;

   /** An exception thrown for invalid parameters */
   public static final int SERVICE_EXCEPTION_INVALID_PARAMETERS = 2;

   /** Exception thrown for invalid password */
   public static final int SERVICE_EXCEPTION_INVALID_PASSWORD = 6;
   
   /** Exception thrown for an invalid JSON Web Token */
   public static final int INVALID_JWT_SERVICE_EXCEPTION = 4;

   /** Exception thrown for a cryptographic error */
   public static final int SERVICE_EXCEPTION_CRYPTO_ERROR = 7;

   /** Exception thrown when an algorithm is not available */
   public static final int SERVICE_EXCEPTION_NO_SUCH_ALGO = 8;

   /** Exception thrown when a key is not found */
   public static final int SERVICE_EXCEPTION_NO_SUCH_KEY = 9;

   /** Exception thrown for data that is not Base64 encoded */
   public static final int SERVICE_NOT_BASE_64_ENCODED = 10;



   /** If a data stream or encryption problem occurs */
   public static final int SERVICE_EXCEPTION_ENCRYPTION_ERROR = 3;

   /**
    * Set only at construction. No message is passed to Exception, so getMessage() returns null and
    * the code is the only error detail.
    */
   private int code;

   /**
    * Description of initialization of ServiceException.
    * 
    * @param errorCode
    *        - Integer value of the type of error to be returned.
    */
   public ServiceException(int errorCode) {
      // Any int is accepted and not checked against the constants. The constants are not declared
      // in numeric order; for example, ENCRYPTION_ERROR is 3.
      this.code = errorCode;
   }

   /**
    * Description The ServiceException code is an integer value returned that indicates type of
    * error occurred.
    * 
    * @return an integer value of the type of error found.
    */
   public int getCode() {
      return this.code;
   }
 }
