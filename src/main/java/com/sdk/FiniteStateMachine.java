package com.sdk;

import java.io.IOException;

/**
 * This class abstracts the concept of "Finite State Machine" objects.
 *
 */
public class FiniteStateMachine {

	/**
	 * Maximum size (in bytes) of the name
	 */
	private static final int MAX_NAME_SIZE = 32;
	/**
	 * ObjectId associated to the Object
	 */
	private String objectId;
	/**
	 * Security Domain ID
	 */
	private String securityDomainID;
	/**
	 * Status of a Finite State Machine Object
	 */
	private String status;
	/**
	 * Last output value
	 */
	private String lastOutputValue;
	/**
	 * outputs (GPIO) list
	 */
	private final String gpio[];
	/**
	 * inputs Id list
	 */
	private final String idInput[];
	/**
	 * input wire list
	 */
	private final String inputWireList[];
	/**
	 * time waiting table
	 */
	private final String timeWaitingTable[][];

	/**
	 * Name of a Finite State Machine Object (hex ASCII)
	 */
	private String name;
	/**
	 * Number of possible input bits
	 */
	public static final byte SE_FSM_INPUT_NUMBER = (byte) 0x08;
	/**
	 * Number of possible output bits
	 */
	public static final byte SE_FSM_OUTPUT_NUMBER = (byte) 0x04;
	/**
	 * Number of possible status bits
	 */
	public static final byte SE_FSM_STATUS_NUMBER = (byte) 0x10;
	/**
	 * TAG value
	 */
	public static final String TAG = "000D";
	/**
	 * STATUS status value
	 */
	public static final String SE_FSM_STATUS_ACTIVE = "01";
	public static final String SE_FSM_STATUS_INACTIVE = "02";
	/**
	 * Weekly Policy disabled
	 */
	public static final String SE_FSM_WEEKLY_POLICY_DISABLED = "FFFFFFFE";
	/**
	 * Value of TAG - State Transition Function
	 */
	public static final int SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE = 16;
	public static final int SE_STATE_TRANSITION_FUNCTION_LINE_SIZE = 128;
	/**
	 * Value of TAG - Output Function
	 */
	public static final int SE_NUMBER_OF_OUTPUT_FUNCTION_LINE = 16;
	public static final int SE_OUTPUT_FUNCTION_LINE_SIZE = 128;
	/**
	 * Value of Ouput Function - state - applied on defect
	 */
	public static final String SE_FINITE_STATE_MACHINE_OUT_LOW = "00000000";
	public static final String SE_FINITE_STATE_MACHINE_HIGH = "00000001";

	/**
	 * This method synchronizes FINITE STATE MACHINE fields of an instance.
	 * Since the value of the fields may be changed on the credential, there is a need of keeping the
	 * object consistent with the real state of the object on the credential.
	 *
	 * @param requester
	 * 			the user to login before accessing the Object. It must have sufficient privileges
	 *
	 * @throws CommandErrorException if response from credential is not 9000
	 * @throws ObjectException if the requested Object is not a Finite State Machine
	 * @throws IOException
	 */
	public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException
	{

		// The expected response gives each field a fixed length, and the slicing below relies on
		// it. The 0x65 value is 0x20 bytes (64 hex characters), 0x67 is 4 bytes (8 characters),
		// 0x6C is 8 bytes (16 characters) and the name under 0x08 is 0x20 bytes, matching
		// MAX_NAME_SIZE.
		Command c = new Command();
		//Building Expected Response
		String expectedRes = 	String.format("%02X", (byte) 0x85) + "87" +
				String.format("%02X", (byte) 0x88) + "08????????????????" +
				String.format("%02X", (byte) 0x84) + "71" +
				String.format("%02X", (byte) 0x0C) + "02" + "????" +
				String.format("%02X", (byte) 0x01) + "04" + "????????" +
				String.format("%02X", (byte) 0x0B) + "04" + "????????" +
				String.format("%02X", (byte) 0x0E) + "01" + "??" +
				String.format("%02X", (byte) 0x67) + "04" + "????????" +
				String.format("%02X", (byte) 0x65) + "20????????????????????????????????????????????????????????????????" +
				String.format("%02X", (byte) 0x6C) + "08????????????????" +
				String.format("%02X", (byte) 0x08) + "20????????????????????????????????????????????????????????????????" +
				String.format("%02X", (byte) 0xE2) + "04" + "????????" + "86029000" +
				String.format("%02X", (byte) 0x82) +"08" + "????????????????";

		Apdu apdu = new Apdu (Apdu.READ_OBJECT_BY_ID_APDU);
		apdu.addTlv((byte) 0x01, objectId);

		c.description = "Synchronizing Finite State Machine Object: "+ objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);
		// The type tag is checked before any field is copied, so a non-matching object throws
		// ObjectException with reason 1 and leaves every local value unchanged.
		String tag = c.getResponse((byte) 0x0C);
		if (0 != tag.compareTo(TAG)) {
			ObjectException e = new ObjectException();
			e.reason = ObjectException.TAG_MISMATCH_ERROR;
			throw e;
		}
		else {
			// The object id is overwritten with the credential's own value, not kept from the
			// caller.
			objectId = c.getResponse((byte) 0x01);
			securityDomainID = c.getResponse((byte) 0x0B);
			status = c.getResponse((byte) 0x0E);
			name = c.getResponse((byte) 0x08);
			lastOutputValue = c.getResponse((byte) 0xE2);

			// input list
			String inputList = c.getResponse((byte) 0x65);
			// Eight input ids of 8 hex characters each: entry i is characters 8*i to 8*i+8, so
			// entry 7 ends at 64, the full 0x65 value.
			int j = 0;
			for (int i = 0 ; i < SE_FSM_INPUT_NUMBER; i++) {
				idInput[i] = inputList.substring(j, j+8);
				j += 8;
			}
			// output list
			String outputList = c.getResponse((byte) 0x67);
			// Four outputs of 2 hex characters (one byte) each, 8 characters in all.
			j = 0;
			for (int i = 0 ; i < SE_FSM_OUTPUT_NUMBER; i++) {
				gpio[i] = outputList.substring(j, j+2);
				j += 2;
			}
			// input wire list
			String inputInx = c.getResponse((byte) 0x6C);
			// Eight input wire entries of one byte each, 16 hex characters in all.
			j = 0;
			for (int i = 0 ; i < SE_FSM_INPUT_NUMBER; i++) {
				inputWireList[i] = inputInx.substring(j, j+2);
				j += 2;
			}
		}
	}

	/**
	 * This method synchronizes Time Waiting Table of an instance.
	 * Since the value may be changed on the credential, there is a need of keeping the
	 * object consistent with the real state of the object on the credential.
	 *
	 * @param requester
	 * 			the user to login before accessing the Object. It must have sufficient privileges
	 * @throws CommandErrorException if response from credential is not 9000
	 * @throws ObjectException
	 * @throws IOException
	 */
	public void syncroStateWaitingTable(User requester) throws CommandErrorException, ObjectException, IOException
	{

		Command c = new Command();
		//Building Expected Response
		String expectedRes = 	String.format("%02X", (byte) 0x85) + "6C" +
				String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
				String.format("%02X", (byte) 0x84) +"56" +
				String.format("%02X", (byte) 0x6D) + "50????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????86029000" +
				String.format("%02X", (byte) 0x82) +"08" + "????????????????";

		Apdu apdu = new Apdu (Apdu.READ_OUTPUT_STATE_WAITING_TIME_TABLE_APDU);
		apdu.addTlv((byte) 0x01, objectId);

		c.description = "Synchronizing State Waitng Talbe. ObjectId: "+ objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);

		// time waiting table
		String waitingTable = c.getResponse((byte) 0x6D);
		// The 0x6D value is 0x50 bytes (160 hex characters). The first 32 characters hold 16
		// one-byte next states, so the waiting times start at offset 16*2 = 32 and run as 16
		// entries of 8 characters: 32 + 128 = 160.
		int j = SE_FSM_STATUS_NUMBER * 2;
		int stateOffset = 0;
		for (int i = 0 ; i < SE_FSM_STATUS_NUMBER; i++) {
			timeWaitingTable[0][i] = waitingTable.substring(stateOffset, stateOffset+2); // next state
			timeWaitingTable[1][i] = waitingTable.substring(j, j+8); // waiting time
			j += 8;
			stateOffset += 2;
		}
	}

	/**
	 * Constructor.<BR>
	 * Creates an empty Finite State Machine Object on the
	 * credential.
	 * <BR>
	 * The object updates all the attributes that define the object. The object can then be used to update
	 * an existing Object or to create a new one.
	 *
	 * @param requester
	 * 			the user to login before accessing the Object. It must have sufficient privileges
	 * @throws CommandErrorException if the response is not expected
	 * @throws ObjectException if the requested ObjectId is not an FST Object
	 * @throws IOException
	 */
	public FiniteStateMachine(User requester) throws CommandErrorException, ObjectException, IOException {

		Command c = new Command();
		//Building Command
		Apdu apduObject = new Apdu(Apdu.CREATE_SE_FINITE_STATE_MACHINE_APDU);
		//Building Expected Response
		String expectedRes = String.format("%02X", (byte) 0x85) + "20" +
				String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
				String.format("%02X", (byte) 0x84) + "0A" +
				String.format("%02X", (byte) 0x01) + "04" + "????????" +
				"86" + "02" + "9000" +
				String.format("%02X", (byte) 0x82) + "08" + "????????????????" ;

		c.description = "Create Finite State Machine";
		c.requester = requester;

		c.execute(apduObject.toString(), expectedRes);
		objectId = c.getResponse((byte) 0x01);
		// The arrays must exist before syncroFields runs, because it writes into them. Since they
		// are final, each constructor has to allocate them itself.
		idInput = new String[SE_FSM_INPUT_NUMBER];
		gpio = new String[SE_FSM_OUTPUT_NUMBER];
		inputWireList = new String[SE_FSM_INPUT_NUMBER];
		timeWaitingTable = new String[2][SE_FSM_STATUS_NUMBER];
		// The credential creates only an empty object, so its initial field values are read back
		// right away.
		syncroFields(requester);
		syncroStateWaitingTable(requester);
		Logger.detail("Created Finite State Machinewith ObjecID: "+ objectId);
	}

	/**
	 * Constructor.
	 * <BR>
	 * The object updates all the attributes that define the object. The object can then be used to update
	 * an existing Object or to create a new one.
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 * @param lfbObjectId
	 * 			the objectId associated to the Object in the Credential
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException if the requested ObjectId is not a Finite State Machine Object
	 * @throws IOException when IO error occurs
	 */
	public FiniteStateMachine(User requester, String lfbObjectId) throws CommandErrorException, ObjectException, IOException {
		// No object is created here. The id must already name a Finite State Machine on the
		// credential, or syncroFields throws.
		objectId = lfbObjectId;
		idInput = new String[SE_FSM_INPUT_NUMBER];
		gpio = new String[SE_FSM_OUTPUT_NUMBER];
		inputWireList = new String[SE_FSM_INPUT_NUMBER];
		timeWaitingTable =  new String[2][SE_FSM_STATUS_NUMBER];
		syncroFields(requester);
		syncroStateWaitingTable(requester);
		Logger.detail("Created Local Logical Function Block object with ObjecID: "+ objectId);
	}

	/**
	 * Get the ObjectId associated to the Object.
	 *
	 * @return the ObjectId associated to the Finite State Machine Object
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * Get the Name of the Finite State Machine (local value).
	 *
	 * @return the Name converted from hex ASCII to text
	 */
	public String getName(){
		 return Util.hexStringtoAscii(name);
	}

	/**
	 * Get the SecurityDomain of the Finite State Machine object.
	 *
	 * @return the SecurityDomainID as hex string
	 */
	public String getSecurityDomain(){
		 return securityDomainID;
	}

	/**
	 * An index at or above the output count returns null instead of throwing. The same holds for
	 * the other indexed getters below.
	 */
	public String getGpio(int index){
		String out = null;

		if (index < SE_FSM_OUTPUT_NUMBER) {
			out = gpio[index];
		}
		return out;
	}

	/**
	 * Get the status of a Finite State Machine Object
	 *
	 * @return the state of a Finite State Machine as hex string
	 */
	public String getStatus(){
		 return status;
	}

	public String getInputId(int index){
		String out = null;

		if (index < SE_FSM_INPUT_NUMBER) {
			out = idInput[index];
		}
		return out;
	}

	public String getInputWire(int index){
		String out = null;

		if (index < SE_FSM_INPUT_NUMBER) {
			out = inputWireList[index];
		}
		return out;
	}

	/**
	 * The status argument is a row index into the waiting table, not the object's status field.
	 */
	public String getNextStatusInTimeWaitingTable(int status) {
		String out = null;

		if (status < SE_FSM_STATUS_NUMBER) {
			out = timeWaitingTable[0][status].substring(0,2);
		}
		return out;
	}

	public String getWaitingTimeInTimeWaitingTable(int status) {
		String out = null;

		if (status < SE_FSM_STATUS_NUMBER) {
			out = timeWaitingTable[1][status].substring(0,8);
		}
		return out;
	}

	/**
	 * Function to return a compiled State Transition Function line. <BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 * @param index
	 * 			STF index.
	 * @return the State Transition Function compiled
	 *
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException
	 * @throws IOException when IO error occurs
	 */
	public String getStateTransitionFunction(User requester, int index) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();
		// The index is placed in the command header as two hex digits, so it must lie in 0..255.
		// For example, index 3 gives "ACA38003".
		String apduString = Apdu.READ_FINITE_STATE_MACHINE_FUNCTION_LINE_APDU + String.format("%02X",index);

		Apdu apdu = new Apdu(apduString);

		apdu.addTlv((byte) 0x01, objectId);
		//Building Expected Response
		String expectedRes = 	String.format("%02X", (byte) 0x85) + "9C" +
				String.format("%02X", (byte) 0x88) +"08" + "????????????????" +
				String.format("%02X", (byte) 0x84) +"86" +
				String.format("%02X", (byte) 0x68) + "80????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????86029000" +
				String.format("%02X", (byte) 0x82) + "08" + "????????????????";

		c.description = "Read State Transition Function:" + index;
		c.requester = requester;

		apduString = apdu.toString();
		c.execute(apduString, expectedRes);
		// Returns 0x80 bytes, i.e. 256 hex characters, the same length setStateTransitionFunction
		// expects.
		return c.getResponse((byte) 0x68);
	}

	/**
	 * Function to return a compiled Output Function line. <BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 * @param index
	 * 			State index.
	 * @return the Output Function compiled
	 *
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException
	 * @throws IOException when IO error occurs
	 */
	public String getOutputFunction(User requester, int index) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();
		// Same layout as the transition function read, with 0x81 in the header and the line under
		// tag 0x69.
		String apduString = Apdu.READ_OUTPUT_FUNCTION_LINE_APDU + String.format("%02X",index);

		Apdu apdu = new Apdu(apduString);

		apdu.addTlv((byte) 0x01, objectId);
		//Building Expected Response
		String expectedRes = 	String.format("%02X", (byte) 0x85) + "9C" +
				String.format("%02X", (byte) 0x88) +"08" + "????????????????" +
				String.format("%02X", (byte) 0x84) +"86" +
				String.format("%02X", (byte) 0x69) + "80????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????86029000" +
				String.format("%02X", (byte) 0x82) + "08" + "????????????????";

		c.description = "Read Output Function:" + index;
		c.requester = requester;

		apduString = apdu.toString();
		c.execute(apduString, expectedRes);
		return c.getResponse((byte) 0x69);
	}

	/**
	 * Update ALL modifiable elements of an existing Finite State Machine Object.<BR>
	 * <BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 *
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException if the requested objectId is not a Finite State Machine Object
	 * @throws IOException when IO error occurs
	 */
	public void update(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();
		//Building Command
		Apdu apdu = new Apdu(Apdu.UPDATE_FINITE_STATE_MACHINE_APDU);
		//Adding Object Id
		apdu.addTlv((byte) 0x01, objectId);
		// Only status, name, inputs, input wires and outputs are sent. The waiting table and
		// function lines have their own update methods.
		apdu.addTlv((byte) 0x0E, status.substring(0, 2));
		// The name must hold at least 64 hex characters (32 bytes), which setName and syncroFields
		// provide.
		apdu.addTlv((byte) 0x08, name.substring(0, MAX_NAME_SIZE*2));

		// Every entry must be set, since concatenating a null entry throws. After construction all
		// entries are filled from the credential.
		String buffer = "";
		for (int i = 0; i < SE_FSM_INPUT_NUMBER; i++) {
			String newPiece = idInput[i];
			buffer = buffer.concat(newPiece);
		}
		// 8 ids of 8 characters each give exactly 64 characters; a shorter id makes this substring
		// throw.
		apdu.addTlv((byte) 0x65, buffer.substring(0, 64));
		buffer = "";
		for (int i = 0; i < SE_FSM_INPUT_NUMBER; i++) {
			String newPiece = inputWireList[i];
			buffer = buffer.concat(newPiece);
		}
		// 8 wires of 2 characters each give 16.
		apdu.addTlv((byte) 0x6C, buffer.substring(0, 16));
		buffer = "";
		for (int i = 0; i < SE_FSM_OUTPUT_NUMBER; i++) {
			String newPiece = gpio[i];
			buffer = buffer.concat(newPiece);
		}
		// 4 outputs of 2 characters each give 8.
		apdu.addTlv((byte) 0x67, buffer.substring(0, 8));
		//Building Expected Response
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		c.description = "Update Finite State Machine Object";
		c.requester = requester;

		String apduString = apdu.toString();
		c.execute(apduString, expectedRes);
	}

	/**
	 * Update the waiting timing table value of an existing Finite State Machine Object.<BR>
	 * <BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 *
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException if the requested objectId is not a Finite State Machine Object
	 * @throws IOException when IO error occurs
	 */
	public void updateStateWaitingTable(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();
		//Building Command
		Apdu apdu = new Apdu(Apdu.UPDATE_FINITE_STATE_MACHINE_APDU);
		//Adding Object Id
		apdu.addTlv((byte) 0x01, objectId);

		// Rebuilds the 160-character layout read by syncroStateWaitingTable: all 16 next states
		// first, then all 16 waiting times.
		String buffer = "";
		for (int i = 0; i < SE_FSM_STATUS_NUMBER; i++) {
			String newPiece = timeWaitingTable[0][i];
			buffer = buffer.concat(newPiece);
		}
		for (int i = 0; i < SE_FSM_STATUS_NUMBER; i++) {
			String newPiece = timeWaitingTable[1][i];
			buffer = buffer.concat(newPiece);
		}
		apdu.addTlv((byte) 0x6D, buffer);
		//Building Expected Response
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		c.description = "Update Finite State Machine Object: state waiting table";
		c.requester = requester;

		String apduString = apdu.toString();
		c.execute(apduString, expectedRes);
	}

	/**
	 * Update the state transition function of an existing Finite State Machine Object.<BR>
	 * <BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 * @param functionLine
	 * 			compiled function line
	 * @param index
	 * 			Function line index
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException if the requested objectId is not a Finite State Machine Object
	 * @throws IOException when IO error occurs
	 */
	public void setStateTransitionFunction(User requester, String functionLine, int index) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();
		//Building Command
		Apdu apdu = new Apdu(Apdu.UPDATE_FINITE_STATE_MACHINE_APDU);
		//Adding Object Id
		apdu.addTlv((byte) 0x01, objectId);

		// The line index goes first as one byte, followed by the line itself, so the 0x68 value is
		// 1 + 128 bytes.
		String buffer = String.format("%02X", index);
		// functionLine must hold at least 256 hex characters or substring throws; anything beyond
		// is dropped.
		buffer += functionLine.substring(0, (2 * SE_STATE_TRANSITION_FUNCTION_LINE_SIZE));
		apdu.addTlv((byte) 0x68, buffer);
		//Building Expected Response
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		c.description = "Update State Transition Function Line:" + index;
		c.requester = requester;

		String apduString = apdu.toString();
		c.execute(apduString, expectedRes);
	}

	/**
	 * Update the output function of an existing Finite State Machine Object.<BR>
	 * <BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 * @param functionLine
	 * 			compiled function line
	 * @param index
	 * 			Function line index
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException if the requested objectId is not a Finite State Machine Object
	 * @throws IOException when IO error occurs
	 */
	public void setOutputFunction(User requester, String functionLine, int index) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();
		//Building Command
		Apdu apdu = new Apdu(Apdu.UPDATE_FINITE_STATE_MACHINE_APDU);
		//Adding Object Id
		apdu.addTlv((byte) 0x01, objectId);

		String buffer = String.format("%02X", index);
		// Same rule as for the transition function: at least 256 hex characters, and any extra is
		// dropped.
		buffer += functionLine.substring(0, (2 * SE_OUTPUT_FUNCTION_LINE_SIZE));
		apdu.addTlv((byte) 0x69, buffer);
		//Building Expected Response
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		c.description = "Update Output Function Line:" + index;
		c.requester = requester;

		String apduString = apdu.toString();
		c.execute(apduString, expectedRes);
	}

	/**
	 * Set the status of the Finite State Machine (local value).<BR>
	 * The object must be updated ({@link #update update()}) to become active on the Credential.
	 *
	 * @param lfbStatus one of the available states
	 */
	public void setStatus(String lfbStatus){
		// Only the first two hex characters (one byte) are kept, e.g. SE_FSM_STATUS_ACTIVE. A
		// shorter value throws.
		status = lfbStatus.substring(0, 2);
	}

	/**
	 * Set the Name of the Finite State Machine (local value).<BR>
	 * The object must be updated ({@link #update update()}) to become active on the Credential.
	 *
	 * @param newName a new name
	 */
	public void setName(String newName){
		// Stores the name as hex ASCII sized by MAX_NAME_SIZE, so getName converts it back.
		name = Util.stringToHexAscii(newName, MAX_NAME_SIZE);
	}

	/**
	 * An index at or above the output count is silently ignored. The value must have at least 2
	 * characters.
	 */
	public void setGpio(int index, String newValue){
		if (index < SE_FSM_OUTPUT_NUMBER) {
			gpio[index] = newValue.substring(0, 2);
		}
	}

	/**
	 * Keeps exactly 8 hex characters, the size update expects for each id.
	 */
	public void setInputId(String newId, int index){
		if (index < SE_FSM_INPUT_NUMBER) {
			idInput[index] = newId.substring(0, 8);
		}
	}

	public void setInputWire(String newWire, int index){
		if (index < SE_FSM_INPUT_NUMBER) {
			inputWireList[index] = newWire.substring(0, 2);
		}
	}

	/**
	 * The values are stored as fixed-width hex: nextStatus 5 becomes "05" and waitingTime 10
	 * becomes "0000000A". nextStatus must be 0..255 to stay one byte wide.
	 */
	public void setTimeWaitingTable(int nextStatus, int waitingTime, int status) {
		if (status < SE_FSM_STATUS_NUMBER) {
			timeWaitingTable[0][status] = String.format("%02X", nextStatus);
			timeWaitingTable[1][status] = String.format("%08X", waitingTime);
		}
	}

	/**
	 * This method deletes a Finite State Machine Object from the credential.<BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle a Finite State Machine Object
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException if the ObjectId is not associated to a Finite State Machine Object
	 * @throws IOException
	 */
	public void delete(User requester) throws CommandErrorException, ObjectException, IOException {
		Command c = new Command();
		//Building Command
		Apdu apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);
		//Adding Object Id
		apdu.addTlv((byte) 0x01, objectId);
		//Building Expected Response
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		c.description = "Delete Finite State Machine ";
		c.requester = requester;

		String apduString = apdu.toString();
		c.execute(apduString, expectedRes);
	}

	/**
	 * Function to get the last output value of a Finite State Machine  Object.<BR>
	 *
	 * @param requester
	 * 			the user that it must have sufficient privileges to handle the Finite State Machine Objects
	 * @return the last output value read from the credential
	 * @throws CommandErrorException if the response is not 9000
	 * @throws ObjectException if the requested objectId is not a Finite State Machine Object
	 * @throws IOException when IO error occurs
	 */
	public String getOutput(User requester) throws CommandErrorException, ObjectException, IOException {
		Command c = new Command();
		//Building Command
		Apdu apdu = new Apdu(Apdu.TELEMETRY_APDU);

		apdu.addTlv((byte) 0x01, objectId);
		//Building Expected Response
		String expectedRes = String.format("%02X", (byte) 0x85) + "20" +
				String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
				String.format("%02X", (byte) 0x84) + "0A" +
				String.format("%02X", (byte) 0xE2) + "04" + "????????" +
				"86" + "02" + "9000" +
				String.format("%02X", (byte) 0x82) + "08" + "????????????????" ;

		c.description = "Get DFB Value";
		c.requester = requester;

		String apduString = apdu.toString();
		c.execute(apduString, expectedRes);
		// Refreshes the cached value that getLastOutput returns.
		lastOutputValue = c.getResponse((byte) 0xE2);

		return lastOutputValue;
	}

	/**
	 * Function to get the last Finite State Machine  Output Value
	 *
	 * @return the Last Output Value (local value)
	 */
	public String getLastOutput(){
		// Cached value from the last syncroFields or getOutput. No call to the credential is made.
		return lastOutputValue;
	}
}
