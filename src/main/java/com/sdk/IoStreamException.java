package com.sdk;

/**
 * This class represents an exception launched by the SDK library underlying Stream when it cannot reach a credential
 * or something (not defined, or unknown to the library) stopped the communication
 */
public class IoStreamException extends Exception {

	/**
	 * Internally used attribute that give an hint on what went wrong
	 */
	private final int internalReason;
	//
	// Exception identifiers
	//
	/**
	 * Reason identifier. The IoStream that raised this exception is not recognised
	 */
	public static final int IOSTREAM_EXCEPTION_NO_SUCH_BEARER = 1;
	/**
	 * Reason identifier. Missing or incomplete IoStream parameters
	 */
	public static final int IOSTREAM_MISSING_CONNECTION_PARAMETERS = 2;
	/**
	 * Reason identifier. Connection failed
	 */
	public static final int IOSTREAM_CONNECTION_NOT_ACCEPTED = 3;
	/**
	 * Reason identifier. Communication error
	 */
	public static final int IOSTREAM_CONNECTION_NERROR = 4;
	/**
	 * Reason identifier. Buffer lenght error
	 */
	public static final int IOSTREAM_BUFFER_LEN_NERROR = 5;

	/**
	 * Constructor. It just assigns reason of the exception
	 * @param reason The reason of the exception
	 */
	public IoStreamException(int reason){
		// The reason is fixed at construction. It is meant to be one of the identifiers above, but
		// any int is accepted.
		internalReason = reason;
	}

	/**
	 * Function used to obtain the reason of the exception.<BR>
	 * It is used inside the class, but can be used to perform a debug operation (if so, the IDE autocompletes the Identifiers
	 * defined as static in the class!)
	 * @return The reason of the exception
	 */
	public int getTheReason(){
		// Returns the constructor's value unchanged.
		return internalReason;
	}
}
