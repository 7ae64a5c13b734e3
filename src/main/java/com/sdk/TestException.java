package com.sdk;

/**
 * The Class TestException provide an object to define an Exception.
 */
public class TestException extends Exception {
	
	/** The reason. It indicates the reason of the generated error*/
	public int reason;

	/**
	 * Instantiates a new test exception.
	 */
	public TestException() {
		// The reason defaults to 0. No message or cause is set.
		reason = 0;
	}

	/**
	 * Instantiates a new test exception.
	 * 
	 * @param p_reason
	 *            the reason
	 */
	public TestException(int p_reason) {
		super();
		reason = p_reason;
	}
}
