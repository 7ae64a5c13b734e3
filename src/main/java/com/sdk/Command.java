/*
 * Sends one command to a device through a requester's security context and checks the reply.
 * execute wraps the command with addressing and a transaction counter, signs and encrypts the 0x83
 * block, sends it, then decrypts the response into commandResponse, which getResponse later
 * searches. A 0xE1 tag in the reply triggers a resync of the counter and a retry, up to three
 * attempts while checkSynchro is set. The static flags are shared by every Command and select
 * which failures throw CommandErrorException; a test event describing each run is fired whether or
 * not it succeeds.
 */
package com.sdk;

import com.dradadex.TestCommandEvent;
import com.dradadex.TestEventHandler;

import java.io.IOException;

public class Command{
	/**
	 * Decrypted response tree of the last execute; reset to null when execute starts.
	 */
	private TlvBuff commandResponse;
	private final byte[] resetSequence={0x3B, 0x05, (byte) 0xA1, 0x03, (byte) 0xA5, 0x55, 0x5A};
	public static final byte ALT_ON_ERROR = 1;
	public static final byte CONTINUE_ON_ERROR = 0;
	/**
	 * Static and shared by all instances; a response that does not match the expected one throws
	 * only while this is ALT_ON_ERROR.
	 */
	public static byte onError = Command.ALT_ON_ERROR;
	public static boolean checkMac=true;
	public static boolean checkSynchro=true;
	public static boolean showEncryptedData=true;
	public static boolean isStopOnSynchroError=false;
	public String description;
	public User requester;
	/**
	 * Expected-response pattern in which each '?' matches any character, as checkResult compares
	 * it.
	 */
	public static final String COMMAND_EXPECTED_SUCCESSFUL_RESPONSE=String.format("%02X",(byte)0x85)+"1A"+String.format("%02X",(byte)0x88)+"08"+"????????????????"+
			String.format("%02X",(byte)0x84)+"04"+"8602"+"9000"+
			String.format("%02X",(byte)0x82)+"08"+"????????????????";
	
	/**
	 * Returns true when the response does not match: false for an empty pattern, otherwise false
	 * only when both strings have the same length and each character equals the pattern's or the
	 * pattern has '?'; "90??" against "9012" gives false, against "6A82" true.
	 */
	public boolean checkResult(String response, String expectedResponse){
		boolean out=false;
		if(!"".equals(expectedResponse)){
			out=true;
			if(response.length()==expectedResponse.length()){
				int i;
				for(i=0;i<response.length()&&( expectedResponse.charAt(i)==response.charAt(i) || expectedResponse.charAt(i)=='?');i++);
				if(i==response.length()){
					out=false;
				}
			}
		}
		return out;
		
	}
	/**
	 * Returns the found TLV as tag, length and value in hex, or null; 0xE0, 0xE1 and 0x85 are
	 * searched at the top level, other tags inside the first 0x3B node or, without one, inside
	 * 0x84 within 0x85.
	 */
	public String getResponse(byte tag){
		Atlv tlv;
		if((byte)0xE0==tag || (byte)0xE1==tag || (byte)0x85==tag){
			tlv=commandResponse.lookUpFirstTlvOccurrence(tag);
		}
		else{
			tlv=commandResponse.lookUpFirstTlvOccurrence((byte)0x3b);
			if(null!=tlv)
				tlv=((BerTlv)tlv).lookUpFirstTlvOccurrence(tag);
			else{
				tlv=commandResponse.lookUpFirstTlvOccurrence((byte)0x85);
				if(tlv!=null){
					tlv=((BerTlv)tlv).lookUpFirstTlvOccurrence((byte)0x84);
					tlv=((BerTlv)tlv).lookUpFirstTlvOccurrence(tag);
				}
			}
		}
		String out=null;
		if(tlv!=null)
			out=tlv.toString();
		return out;
	}

	/**
	 * Same search as getResponse(byte), but picks the given occurrence of the tag in the last
	 * step.
	 */
	public String getResponse(byte tag, int occurrence){
		Atlv tlv;
		if((byte)0xE0==tag || (byte)0xE1==tag || (byte)0x85==tag){
			tlv=commandResponse.lookUpTlv(tag, occurrence);
		}
		else{
			tlv=commandResponse.lookUpFirstTlvOccurrence((byte)0x3b);
			if(null!=tlv)
				tlv=((BerTlv)tlv).lookUpTlv(tag, occurrence);
			else{
				tlv=commandResponse.lookUpFirstTlvOccurrence((byte)0x85);
				if(tlv!=null){
					tlv=((BerTlv)tlv).lookUpFirstTlvOccurrence((byte)0x84);
					tlv=((BerTlv)tlv).lookUpTlv(tag, occurrence);
				}
			}
		}
		String out=null;
		if(tlv!=null)
			out=tlv.toString();
		return out;
	}

	/**
	 * Wraps the command hex string as a 0x81 value.
	 */
	public Atlv execute(String commandString,String expectedResponse) throws CommandErrorException, IOException{
		SimpleTlv commData=new SimpleTlv((byte) 0x81, commandString);
		return execute(commData, expectedResponse);
	}
	
	public Atlv execute(Atlv commandTlv,String expectedResponse) throws CommandErrorException, IOException {

		TestCommandEvent comEvent = new TestCommandEvent(this.description);
		comEvent.setExpectedResponse(expectedResponse);
		
		String comm="",result="";
		commandResponse=null;
		boolean isSyncro=false;
		int syncroFaultCounter=0;
		try{
			if(null!=requester){
				do{
					RemoteAuthenticator rao=requester.getRemoteAuthenticatorObject();         						        	 
					byte[] response=new byte[256];
					TlvBuff commData=new TlvBuff();
					Device device =requester.getDevice();
					// Without a device nothing is sent: the loop breaks while unsynchronized and
					// execute throws below.
					if(null!=device){
						if(null!=device.getGatewayDeviceId()){
							String deviceId=device.getDeviceId();
							// The device id is added only when the device is reached through a
							// gateway.
							commData.addTlv((byte)0xE4, deviceId);
						}
						commData.addTlv((byte) 0x80,requester.getObjectId());                   
						commData.addTlv((byte)0x87, "161800000000");                   
						// The empty 0x83 node receives the command and counter below, since
						// appendTlv nests into the last child; it is the block applySecurity then
						// signs and encrypts.
						commData.addEmptyBerTlv((byte) 0x83);
						commData.appendTlv(commandTlv);
						String transactionCounter=rao.getTransactionCounter();
						commData.appendTlv((byte) 0x88,transactionCounter);
						comm=commData.toString();

						Logger.command(comm, description+" - Command in Clear");
						comEvent.setClearCommand(comm);
						
						// Replaces the first 0x83 child with its MACed and encrypted form; the
						// clear text was logged before this.
						commData.applySecurity(rao,(byte) 0x83,(byte)0x01,(short)0x1618);
						if (showEncryptedData) {
							Logger.command(commData.toString(), " - Command Encrypted");
						}
						comEvent.setEncryptedCommand(commData.toString());
						
						byte[] command=new byte[256];
						commData.toArray(command, 0);
						int len = device.sendAndReceive(command, 0, command.length, response, 0);
						// len bytes give len * 2 hex characters.
						result = Util.bytesToHexString(response).substring(0, len << 1);
						if (showEncryptedData) {
							Logger.response(result, "Response Encrypted");
						}
						comEvent.setEncryptedResponse(result);
						commandResponse=new TlvBuff();
						// Fills a fresh tree with the decrypted response; the returned flag covers
						// only top-level 0x85 blocks.
						boolean macVerified = commandResponse.parseAndDecrypt(rao, response, 0,len);

						// an unverified MAC stops the execution only while checkMac is true
						if(checkMac && !macVerified){
							Logger.error(comm, result,expectedResponse, "");
							comEvent.setEventLevelError();
							CommandErrorException e = new CommandErrorException();
							e.command=this;
							e.expectedResponse=expectedResponse;
							comEvent.setLevelDescription("MAC is not verified!");

							throw e;
						} 

						Atlv transactionCounterTlv = commandResponse
								.lookUpFirstTlvOccurrence((byte) 0xe1);
						// A 0xE1 tag marks a counter out of step: the device's counter from 0x88
						// inside 0x85 is passed to syncro past its header, and the loop sends the
						// command again.
						if (null != transactionCounterTlv) {
							transactionCounterTlv = commandResponse
									.lookUpFirstTlvOccurrence((byte) 0x85);
							transactionCounterTlv = ((BerTlv) transactionCounterTlv)
									.lookUpFirstTlvOccurrence((byte) 0x88);
							byte[] syncroBytes = new byte[10];
							transactionCounterTlv.toArray(syncroBytes, 0);
							rao.syncro(syncroBytes,1+Atlv.getLenSize(syncroBytes, 0));
							syncroFaultCounter++;
							comEvent.setSyncFaultCount(syncroFaultCounter);

							comEvent.setEventLevelWarning();
							comEvent.setLevelDescription("Synchronization faults detected: " + syncroFaultCounter);

							Logger.detail("SYNCHRO ERROR: Starting resync procedure");
						}else
							isSyncro=true;
						len = commandResponse.toArray(response, 0);
						result = Util.bytesToHexString(response).substring(0, len << 1);
						Logger.response(result, "Response Decrypted");
						comEvent.setClearResponse(result);

						if(null!=expectedResponse){
							// With expectedResponse null no comparison is made; a mismatch throws
							// only when synchronized and onError is ALT_ON_ERROR, while an
							// unsynchronized attempt throws here if isStopOnSynchroError is set.
							if((checkResult(result,expectedResponse) && Command.ALT_ON_ERROR == Command.onError && isSyncro)
									|| (!isSyncro && Command.isStopOnSynchroError)){
								Logger.error(comm, result, expectedResponse, description);
								comEvent.setEventLevelError();
								comEvent.setLevelDescription("Response does not match with expected!");

								CommandErrorException e = new CommandErrorException();
								e.command=this;
								e.expectedResponse=expectedResponse;
								throw e;
							}

						}
					}else break;
				}while(checkSynchro && syncroFaultCounter<3 && !isSyncro);
				// Reached after three resync attempts, after one when checkSynchro is false, or
				// when there was no device.
				if(!isSyncro) {
					Logger.error(comm, result, expectedResponse, description);
					comEvent.setEventLevelError();
					comEvent.setLevelDescription("Exceeded max resync attempts (" + syncroFaultCounter + ") !");

					CommandErrorException e = new CommandErrorException();
					e.command=this;
					e.expectedResponse=expectedResponse;
					throw e;
				} 
			}
		} finally {
			// Fires the event on success and on every exception path.
			TestEventHandler.getInstance().fire(comEvent);
		}

		// Null when requester is null, as nothing is sent.
		return commandResponse;

	}
}
