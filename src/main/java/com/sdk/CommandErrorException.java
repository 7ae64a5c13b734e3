package com.sdk;

/**
 * Carries the failing command; getSW returns the first response found for tag 0x86, 0xE0 or 0xE1,
 * or null.
 */
public class CommandErrorException extends Exception {
	public Command command;
	public String expectedResponse;
	public String getSW(){
		String sw=command.getResponse((byte)0x86);
		if(null==sw)
			sw=command.getResponse((byte)0xE0);
		if(null==sw)
			sw=command.getResponse((byte)0xE1);
		return sw;
	}

}
