/*
 * Mirrors one logic function block object held on a secure element, keeping each of its properties
 * as a hex string and moving them over APDU commands sent through Command. Both constructors end
 * in syncroFields, which reads the object by its id and fills every cached field from the response
 * tags, so callers see card values from the start. Setters change only the local cache; update
 * then writes the whole cache back in one APDU, and delete removes the card object. getOutput
 * queries the current output and stores it, while getLastOutputValue returns that stored value
 * without a card command.
 */
package com.sdk;

import java.io.IOException;

public class DigitalFunctionBlock
{  
    /**
     * Byte limit passed to Util when encoding the name; 32 bytes become the 64 hex digits that
     * update sends and that the read response reserves under tag 0x08.
     */
    private static final int MAX_NAME_SIZE     = 32;    
    
    /**
     * Hex id of the card object; it must be set before syncroFields runs because the read APDU is
     * addressed with it, and syncroFields then replaces it with the id the card reports.
     */
    private String    objectId;
    private String    securityDomainID;
    private String    name;
    private String    status;
    private String    operation;
    private String    gpio;
    /**
     * Four 8-hex-digit input ids, allocated in each constructor before syncroFields fills them;
     * final, so the array itself never changes, only its slots.
     */
    private final String[]  idInput;
    private String    offDelay;
    private String    onDelay;
    private String    pulse;
    /**
     * 8 hex digits read and written under tag 0x05, exposed through getWeeklyPolicyId and
     * setWeeklyPolicy.
     */
    private String    acp;
    /**
     * Four 2-hex-digit entries, split from and joined back into the 8-digit tag 0x6C value.
     */
    private final String[]  inputWireList;
    private String    resetObjectId;
    private String    log;
    /**
     * Output cached by the last syncroFields or getOutput call, in the 8-digit form of the OUT_LOW
     * and OUT_HIGH constants.
     */
    private String    lastOutputValue;
    
    /**
     * Fixes the size of both input arrays and the loop counts in syncroFields and update; the tag
     * 0x65 and 0x6C lengths of 16 and 4 bytes hold exactly this many entries.
     */
    public static final byte   SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER           = 4;
    
    /**
     * Value syncroFields expects under tag 0x0C before it accepts the response as this kind of
     * object.
     */
    public static final String TAG                                              = "000C"; /* LFB       */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_AND_4_INPUT            = "0001"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_AND_3_INPUT            = "0101"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_AND_2_INPUT            = "1111"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_OR                     = "7FFF"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_XOR                    = "6666"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_NAND_4_INPUT           = "FFFE"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_NAND_3_INPUT           = "FEFE"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_NAND_2_INPUT           = "EEEE"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_NOR                    = "1000"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_XNOR                   = "9999"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_SET                    = "FFFF"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_RESET                  = "0000"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_IDENTITY               = "5555"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_NOT                    = "AAAA"; /* LFB FUNC  */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_STATUS_ACTIVE          = "01"; /* LFB Status   */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_STATUS_INACTIVE        = "02"; /* LFB Status   */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_WEEKLY_POLICY_DISABLED = "FFFFFFFE"; /* weekly policy */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_NO_LOG                 = "00"; /* LFB LOG     */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_LOG_WHEN_OUTPUT_SET    = "01"; /* LFB LOG     */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_LOG_WHEN_OUTPUT_RESET  = "02"; /* LFB LOG     */
    /**
     * Output values in the 8 hex digits that tag 0xE2 carries as 4 bytes.
     */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_OUT_LOW                = "00000000"; /* DFBout to 0 */
    public static final String SE_DIGITAL_FUNCTION_BLOCK_OUT_HIGH               = "00000001"; /* DFBout to 1 */
    
    
    // ==============================================================================================
    public void syncroFields(User requester)
        throws CommandErrorException,
               ObjectException,
               IOException
    {
        Apdu apdu;
        String buffer;
        String inputList;
        String inputInx;
        int    i;
        int    j;
        Command      command;
        String       expectedRes;

        command = new Command();
  
        // Each TLV here is tag, length byte, then value, with question marks filling the value
        // digits that vary and are read back by tag. Lengths add up: the nested entries from 0x0C
        // to 0x08 total 117 bytes, plus 6 for 0xE2 and 4 for the 86 02 9000 entry give 127 (0x7F)
        // under 0x84; then 10 for 0x88, 2 for the 0x84 header, those 127, and 10 for 0x82 give 149
        // (0x95) under 0x85.
        expectedRes = String.format("%02X", (byte)0x85)   /* DISCOVERY OBJECT tag      */ 
                                 + "95"                 /* total len                 */

                                 + String.format("%02X", (byte)0x88)              /* objectID tag         */
                                 + "08"                                           /* size                 */
                                 + "????????????????"                             /* value                */

                                 + String.format("%02X", (byte)0x84)              /* property tag         */
                                 + "7F" /* all properties */
                                    
                                 /* - - - - - - - DISCOVERY VIEW - - - - - - */
                                 + String.format("%02X", (byte)0x0C)              /* LFB                  */
                                 + "02"                                           /* 2 bytes              */
                                 + "????"

                                 + String.format("%02X", (byte)0x01)              /* objectID             */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x0B)              /* security domain      */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x0E)              /* status               */
                                 + "01"
                                 + "??"

                                 + String.format("%02X", (byte)0x66)              /* functional operation */
                                 + "02"
                                 + "????"

                                 + String.format("%02X", (byte)0x0F)              /* gpio                 */
                                 + "01"
                                 + "??"

                                 + String.format("%02X", (byte)0x05)              /* acp                  */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x6A)              /* onDelay              */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x6B)              /* offDelay             */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x15)              /* pulse                */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x65)              /* idInput              */
                                 + "10"
                                 + "????????????????????????????????"

                                 + String.format("%02X", (byte)0x6C)              /* inputWireList        */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x6F)              /* log                  */
                                 + "01"
                                 + "??"

                                 + String.format("%02X", (byte)0x6E)              /* resetObjectID        */
                                 + "04"
                                 + "????????"

                                 + String.format("%02X", (byte)0x08)              /* name                 */
                                 + "20"
                                 + "????????????????????????????????????????????????????????????????"

                                 /* - - - - - - END DISCOVERY VIEW - - - - - */
                                   
                                 + String.format("%02X", (byte)0xE2)              /* last output          */
                                 + "04"
                                 + "????????"

                                 + "86029000" /* last output code and SW     */
                                 
                                 + String.format("%02X", (byte)0x82)  /* Reference Data tag   */
                                 + "08"                             /* totalSize            */
                                 + "????????????????";              /* reference value      */
        
        // The read is addressed by the cached objectId, so both constructors set it before calling
        // this method.
        apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);
        apdu.addTlv((byte)0x01, objectId);
        command.description = "Synchronizing Logical Function Block Object: " + objectId;
        command.requester = requester;
        command.execute(apdu.toString(), expectedRes);
        
        // Tag 0x0C comes back as the object's type code; anything other than TAG aborts with
        // TAG_MISMATCH_ERROR before any field is overwritten.
        buffer = command.getResponse((byte)0x0C);  /* DYNAMIC TAG: same order on APDU */

        if(0 != buffer.compareTo(TAG))
        {
            ObjectException e = new ObjectException();
            e.reason = ObjectException.TAG_MISMATCH_ERROR;
            throw e;
        }

        // Each field keeps the raw hex value of its tag with no decoding, so every getter except
        // getName hands back hex.
        objectId                = command.getResponse((byte)0x01);
        securityDomainID        = command.getResponse((byte)0x0B);
        status                  = command.getResponse((byte)0x0E);
        name                    = command.getResponse((byte)0x08);

        operation 		= command.getResponse((byte)0x66);
        gpio 			= command.getResponse((byte)0x0F);
        offDelay                = command.getResponse((byte)0x6B);
        onDelay                 = command.getResponse((byte)0x6A);
        pulse                   = command.getResponse((byte)0x15);
        acp                     = command.getResponse((byte)0x05);
        resetObjectId           = command.getResponse((byte)0x6E);
        log                     = command.getResponse((byte)0x6F);
        lastOutputValue         = command.getResponse((byte)0xE2);
        
        /* Separate inputId list */
        inputList               = command.getResponse((byte)0x65);
        // Tag 0x65 carries 16 bytes, 32 hex digits, cut into four 8-digit ids as j runs 0, 8, 16,
        // 24. A shorter value makes substring throw StringIndexOutOfBoundsException partway,
        // leaving earlier slots already replaced.
        j = 0;
        for ( i=0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++ )
        {
            idInput[i] = inputList.substring(j, j+8);
            j += 8;
        }
                
        // Tag 0x6C carries 4 bytes, 8 hex digits, cut into four 2-digit entries at j = 0, 2, 4, 6.
        inputInx = command.getResponse((byte)0x6C);
        j = 0;
        for ( i=0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++ )
        {
            inputWireList[i] = inputInx.substring(j, j+2);
            j += 2;
        }
    }
    
    // ==============================================================================================
    public DigitalFunctionBlock(User requester)
        throws CommandErrorException,
               ObjectException,
               IOException
    {
        Command command;
        Apdu apdu;
        String expectedRes;

        // Creates a new block on the card; the card assigns the object id, which comes back under
        // tag 0x01.
        command = new Command();
        apdu = new Apdu(Apdu.CREATE_SE_LOGICAL_FUNCTION_BLOCK_APDU);
        // Template lengths: 0x84 holds the 6-byte 0x01 entry plus the 4-byte 86 02 9000 entry, 10
        // (0x0A); 0x85 holds 10 for 0x88, 2 for the 0x84 header, those 10, and 10 for 0x82, 32
        // (0x20).
        expectedRes = (String.format("%02X", (byte)0x85)
                                     + "20"
                                     + String.format("%02X", (byte)0x88)
                                     + "08"
                                     + "????????????????"                         /* deviceId */
                                     + String.format("%02X", (byte)0x84)
                                     + "0A"
                                     + String.format("%02X", (byte)0x01)
                                     + "04"
                                     + "????????"                                 /* objectId */ 
                                     + "86029000"
                                     + String.format("%02X", (byte)0x82)
                                     + "08"
                                     + "????????????????");                       /* masterHash */
        command.description = "Create Logical Function Block";
        command.requester = requester;
        command.execute(apdu.toString(), expectedRes);
        
        // The new id must be in place before syncroFields, which reads the object by it; the
        // arrays are allocated here because final fields must be assigned in the constructor and
        // syncroFields writes into them.
        objectId = command.getResponse((byte)0x01);
        idInput         = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
        inputWireList   = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
        syncroFields(requester);
        
        Logger.detail("Created Logical Function Block with ObjecID: "+objectId);
    }

    public DigitalFunctionBlock(User requester, String lfbObjectId)
    throws CommandErrorException,
           ObjectException,
           IOException
    {
        // Wraps an object already on the card: no create command is sent, and all fields come from
        // reading the given id.
        objectId = lfbObjectId;
        idInput         = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
        inputWireList   = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
        syncroFields(requester);        
        Logger.detail("Created Local Logical Function Block object with ObjecID: "+objectId);        
    }
    
    // ==============================================================================================
    // Getter Section

    public String getObjectId() 
    {
        return objectId;
    }

    public String getName() 
    {
        // name holds hex digits; Util turns them back into text for callers, while setName goes
        // the other way.
        return Util.hexStringtoAscii(name);
    }

    public String getSecurityDomain() 
    {
        return securityDomainID;
    }

    public String getGpio() 
    {
        return gpio;
    }

    public String getLogEvent() 
    {
        return log;
    }

    public String getResetObjectId() 
    {
        return resetObjectId;
    }

    public String getFunction() 
    {
        return operation;
    }

    public String getOnDelay() 
    {
        return onDelay;
    }

    public String getOffDelay() 
    {
        return offDelay;
    }

    public String getPulse() 
    {
        return pulse;
    }

    public String getWeeklyPolicyId() 
    {
        return acp;
    }

    public String getStatus() 
    {
        return status;
    }

    public String getInputId(int index) 
    {
        String out = null;

        // Only the upper bound is checked: an index of 4 or more returns null instead of throwing.
        if(index < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER)
        {
            out = idInput[index];
        }

        return out;
    }

    // ==============================================================================================
    public String getInputWire(int index) 
    {
        String out = null;

        if(index < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER)
        {
            out = inputWireList[index];
        }

        return out;
    }

    // ==============================================================================================
    public void update(User requester)
         throws CommandErrorException,
                ObjectException,
                IOException
     {
         Apdu apdu;
         String buffer;
         String newPiece;
         Command command = new Command();

         // Sends every cached property back in one APDU, so fields changed by setters and those
         // left from the last sync are written together; the cache is not refreshed afterwards.
         apdu = new Apdu(Apdu.UPDATE_DIGITAL_FUNCTION_BLOCK_APDU);
         apdu.addTlv((byte)0x01, objectId);
         // Each substring fixes the width the card field takes, such as 2 digits for status, 64
         // for name and 8 for delays; a field shorter than that throws
         // StringIndexOutOfBoundsException before anything is sent.
         apdu.addTlv((byte)0x0E, status.substring(0, 2)); 
         apdu.addTlv((byte)0x08, name.substring(0, 64)); 
         apdu.addTlv((byte)0x66, operation.substring(0, 4));    
         apdu.addTlv((byte)0x0F, gpio.substring(0, 2));	 
         apdu.addTlv((byte)0x6A, onDelay.substring(0, 8));	 
         apdu.addTlv((byte)0x6B, offDelay.substring(0, 8)); 
         apdu.addTlv((byte)0x05, acp.substring(0, 8));
         apdu.addTlv((byte)0x15, pulse.substring(0, 8)); 
         apdu.addTlv((byte)0x6E, resetObjectId.substring(0, 8)); 	
         apdu.addTlv((byte)0x6F, log.substring(0, 2)); 
    
         // The four 8-digit ids are joined in order into 32 hex digits, the 16 bytes tag 0x65
         // carries on read.
         buffer = "";
         /* Write inputId list */
         for ( int i=0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++ ) 
         {
           newPiece = idInput[i]; 
           buffer = buffer.concat(newPiece);	  
         }
         apdu.addTlv((byte)0x65, buffer.substring(0, 32)); 
    
         // The four 2-digit wire entries join into the 8 digits of tag 0x6C.
         buffer = "";
         /* Write inputWireList */
         for ( int i=0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++ ) 
         {
           newPiece = inputWireList[i];
           buffer = buffer.concat(newPiece);
         }
         apdu.addTlv((byte)0x6C, buffer.substring(0, 8));	 

         String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;
         command.description = "Update Digital Functional block Object";
         command.requester = requester;
         String apduHex = apdu.toString();
         command.execute(apduHex, expectedRes);
     }

    // ==============================================================================================
    // Setter Section

    public void setStatus(String value) 
    {
        // Setters keep only the leading digits the card field uses; longer input is cut, shorter
        // input throws StringIndexOutOfBoundsException. Changes stay local until update.
        status = value.substring(0, 2);
    }

    public void setName(String value) 
    {
        // Text is encoded as hex through Util with the 32-byte limit, matching the 64 digits
        // update takes from name.
        name = Util.stringToHexAscii(value, MAX_NAME_SIZE);
    }

    public void setFunction(String value) 
    {
        operation = value.substring(0, 4);
    }

    public void setGpio(String value) 
    {
        gpio = value.substring(0, 2);
    }

    public void setLogEvent(String value) 
    {
        log = value.substring(0, 2);
    }

    public void setResetObjectId(String value) 
    {
        resetObjectId = value.substring(0, 8);
    }

    public void setOnDelay(String value) 
    {
        onDelay = value.substring(0, 8);
    }

    public void setOnDelay(int value) 
    {
        // Stores ten times the argument as 8 uppercase hex digits: 5 gives 50, "00000032". A
        // negative result comes out in two's complement, -1 giving "FFFFFFF6", and products past
        // Integer.MAX_VALUE wrap.
        onDelay = String.format("%08X", (int)value*10);
    }

    public void setOffDelay(String value) 
    {
        offDelay = value.substring(0, 8);
    }

    public void setOffDelay(int value) 
    {
        // Same scaling as setOnDelay(int): 12 gives 120, "00000078".
        offDelay =  String.format("%08X", (int)value*10);
    }

    public void setPulse(String value) 
    {
        pulse = value.substring(0, 8);
    }

    public void setWeeklyPolicy(String value) 
    {
        acp = value.substring(0, 8);
    }

    public void setInputId(String value, int index) 
    {
        // No bounds check here: an index outside 0 to 3 throws ArrayIndexOutOfBoundsException,
        // whereas setInputWire ignores an index of 4 or more.
        idInput[index] = value.substring(0, 8);
    }

    public void setInputWire(String value, int index) 
    {
        if(index < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER)
        {
            inputWireList[index] = value.substring(0, 2);
        }
    }

    // ==============================================================================================
    // Delete Logical Function Block
    public void delete(User requester)
         throws CommandErrorException,
                ObjectException,
                IOException
     {
         Apdu apdu;
         Command command = new Command();

         // Removes the card object by id; the local fields are left as they were.
         apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);
         apdu.addTlv((byte)0x01, objectId);

         String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;
         command.description = "Delete Logical Finction Block ";
         command.requester = requester;
         String apduHex = apdu.toString();
         command.execute(apduHex, expectedRes);
     }
    
    // ==============================================================================================
    // Get Output
    public  String getOutput(User requester)
        throws CommandErrorException,
               ObjectException,
               IOException     
    {
        Command command;
        Apdu apdu;
        String expectedRes;

        command = new Command();
        // Asks the card for the current output, which comes back under tag 0xE2; the template has
        // the same lengths as in the create constructor, with 0xE2 in place of 0x01.
        apdu = new Apdu(Apdu.TELEMETRY_APDU);
        apdu.addTlv((byte)0x01, objectId);
        expectedRes = (String.format("%02X", (byte)0x85)
                                     + "20"
                                     + String.format("%02X", (byte)0x88)
                                     + "08"
                                     + "????????????????"                         /* deviceId */
                                     + String.format("%02X", (byte)0x84)
                                     + "0A"
                                     + String.format("%02X", (byte)0xE2)
                                     + "04"
                                     + "????????"                                 /* Value    */ 
                                     + "86029000"
                                     + String.format("%02X", (byte)0x82)
                                     + "08"
                                     + "????????????????");                       /* masterHash */
        command.description = "Get DFB Value";
        command.requester = requester;
            
        String apduHex = apdu.toString();
        command.execute(apduHex, expectedRes);
        // Cached so getLastOutputValue can return it later without another command.
        lastOutputValue = command.getResponse((byte)0xE2);
        return lastOutputValue;
    }
    
    // ==============================================================================================
    // Get last read output
    public  String getLastOutputValue()   
    {
        // No card access: returns what the last syncroFields or getOutput stored.
        return lastOutputValue;
    }
}
