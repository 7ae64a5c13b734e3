/*
 * Builds command APDUs: a four-byte header (class, instruction, P1, P2) decoded from one of the
 * hex constants, followed by a one-byte Lc and the nested TLVs held by the inherited BerTlv.
 * Callers construct it from a constant, add TLVs through the parent, optionally patch P1 or P2,
 * then serialise with toString or toArray. Both serialisers derive Lc and the body from getLen and
 * the parent's encoding, so TLVs must be added before serialising. The status-word constants come
 * both bare and wrapped as response TLVs.
 */
package com.sdk;

public class Apdu extends BerTlv 
{
   public static final String PING_APDU = "ACA5555A";
   public static final String UPDATE_USER_APDU = "ACA10200";
   public static final String UPDATE_RAO_APDU = "ACA10600";
   public static final String CREATE_SE_USER_APDU = "ACA00200";
   /**
    * Ten hex characters, but the constructor keeps only the first eight, so this header is sent as
    * ACA70000.
    */
   public static final String READ_LOG_ENTRY_APDU = "ACA7000000";
   public static final String UPDATE_USER_KEY_APDU = "ACA9000024";
   public static final String RESET_USER_KEY_APDU = "ACAA0000";
   public static final String DELETE_OBJECT_APDU = "ACA20000";
   public static final String READ_OBJECT_BY_ID_APDU = "ACA30000";
   public static final String READ_OBJECT_BY_ID_APDU_P1= "ACA30100";
   public static final String READ_OBJECT_BY_ID_APDU_P2 = "ACA30200";
   public static final String CREATE_SE_SENSOR_APDU = "ACA00A00";
   public static final String CHANGE_PIN_APDU = "ACAB0000";
   public static final String RESET_PIN_APDU = "ACAC0000";
   public static final String UPDATE_LAO_RETRY_COUNTER_APDU = "ACA10500";

   public static final String UPDATE_DOOR_APDU = "ACA10300";
   public static final String CREATE_DOOR_APDU = "ACA00300";
   public static final String TRIGGER_DOOR_APDU = "ACAD0000";

   public static final String UPDATE_SENSOR_APDU = "ACA10A00";

   public static final String TELEMETRY_APDU = "ACAE0000";

   public static final String SYSTEM_RESET_APDU            = "ACAF0000";
   public static final String SYSTEM_FACTORY_RESET_APDU    = "ACB30000";

   public static final String SET_TIME_APDU = "ACB00000";
   public static final String GET_LOG_ENTRY_COUNT_APDU = "ACB10000";
   public static final String SCAN_OBJECTS_APDU = "ACB20000";

   public static final String CREATE_SE_AC_POLICY_APDU = "ACA00400";
   public static final String UPDATE_POLICY_APDU = "ACA10400";

   public static final String CREATE_SE_BEACON_APDU = "ACA00B00";
   public static final String UPDATE_BEACON_APDU = "ACA10B00";
   
   public static final String UPDATE_RESOLVE_EID_APDU = "ACB60000";   
   
   /**
    * Create commands starting ACA0 differ only in their third byte, the P1 position at index
    * APDU_P1.
    */
   public static final String CREATE_SE_LOGICAL_FUNCTION_BLOCK_APDU = "ACA00C00";
   public static final String UPDATE_DIGITAL_FUNCTION_BLOCK_APDU = "ACA10C00";
   
   public static final String CREATE_SE_FINITE_STATE_MACHINE_APDU = "ACA00D00";
   public static final String UPDATE_FINITE_STATE_MACHINE_APDU = "ACA10D00";
   /**
    * These two hold three bytes; the constructor decodes only strings of at least eight hex
    * characters, so they need a P2 pair appended before use.
    */
   public static final String READ_FINITE_STATE_MACHINE_FUNCTION_LINE_APDU = "ACA380";
   public static final String READ_OUTPUT_FUNCTION_LINE_APDU = "ACA381";
   public static final String READ_OUTPUT_STATE_WAITING_TIME_TABLE_APDU = "ACA38200";
   
   public static final String CREATE_SE_DEVICE_EXTENDER_APDU = "ACA00E00";
   public static final String UPDATE_DEVICE_EXTENDER_APDU = "ACA10E00";
      
   public static final String PUT_DATA_OUTPUT_APDU = "ACB50100";
   
   public static final String PUT_DATA_SET_SYSTEM_DATA_APDU = "ACB50400";   
   public static final String PUT_DATA_SET_MQTT_DATA_APDU = "ACB50500";   
   public static final String GET_DATA_SENSOR_APDU = "ACB40100";   
   public static final String GET_DATA_SYNCHRONIZE_SYSTEM_DATA_APDU = "ACB40300";   
   public static final String GET_DATA_WIFI_STATION_SETTING_APDU = "ACB40200";
   public static final String PUT_DATA_WIFI_STATION_SETTING_APDU = "ACB50200";

   public static final String RESTART_CONTROLLER_TASK_APDU = "ACB70200"; 

   /**
    * Each is a TLV with tag 0x86 (DATA_TAG_SW), length 02 and the two status bytes, as it appears
    * inside a response.
    */
   public static final String SW_9000_TLV_STRING = "86029000";
   public static final String SW_6AFF_INCORRECT_ROLE_TLV_STRING = "86026AFF";
   public static final String SW_6985_CONDITION_OF_USE_NOT_SATISFIED_TLV_STRING = "86026985";
   public static final String SW_6AFE_INCORRECT_TLV_TLV_STRING = "86026AFE";
   public static final String SW_6AFC_ACCESS_DENIED_TLV_STRING = "86026AFC"; 
   public static final String SW_6B00_WRONG_P1_P2_TLV_STRING ="86026B00";
   
   public static final String SW_6A80_INCORRECT_PIN_TLV_STRING = "86026A80";
   public static final String SW_6A81_INCORRECT_PIN_COUNTER_LIMIT_TLV_STRING = "86026A81";
   public static final String SW_6A82_INCORRECT_PIN_NOT_INIT_TLV_STRING = "86026A82";
   public static final String SW_6A88_DATA_NOT_FOUND_TLV_STRING = "86026A88";
   public static final String SW_6A89_INCORRECT_DATA_TLV_STRING = "86026A89";
   
   public static final String SW_6AF9_INCORRECT_ID_TLV_STRING = "86026AF9";  
   
   public static final String SW_6A52_UNRESOLVED_BEACON_EID_ERROR = "86026A52"; 
   
   /**
    * Same layout but under tag 0xE0, DATA_TAG_GENERIC_ERROR.
    */
   public static final String SW_6A00_TIMEOUT_ERROR_STRING = "E0026A00";
   public static final String SW_6A01_GLOBAL_ERROR_THREAD_LOOP_STRING = "E0026A01";
   public static final String SW_6A01_GLOBAL_ERROR_EXCEPTION_STRING = "E0026A02";
   public static final String SW_6A01_GLOBAL_HW_WWDG_STRING = "E0026A03";

   public static final String SW_9000_STRING = "9000";
   public static final String SW_6AFF_INCORRECT_ROLE_STRING = "6AFF";
   public static final String SW_6985_CONDITION_OF_USE_NOT_SATISFIED_STRING = "6985";
   public static final String SW_6AFE_INCORRECT_TLV_STRING = "6AFE";
   public static final String SW_6AFE_TLV_NULL_LEN = "6AFD";
   public static final String SW_6AF9_INCORRECT_ID_STRING = "6AF9";
   public static final String SW_6AFC_ACCESS_DENIED_STRING = "6AFC"; 
   public static final String SW_6B00_WRONG_P1_P2_STRING ="6B00"; 
   
   public static final String SW_6A00_TIMEOUT_ERROR = "6A00"; 
   public static final String SW_6400_NO_DIAGNOSIS = "6400"; 
   public static final String SW_6A01_GLOBAL_ERROR_THREAD_LOOP = "6A01"; 
   public static final String SW_6A01_GLOBAL_ERROR_EXCEPTION = "6A02"; 
   public static final String SW_6A01_GLOBAL_HW_WWDG = "6A03"; 

   
   
   /**
    * Byte indexes into the header; CLA sits at 0 and INS at 1.
    */
   public static final byte APDU_P1 = 2;
   public static final byte APDU_P2 = 3;

   /**
    * Holds exactly the four header bytes; it stays null when the constructor string is under eight
    * characters.
    */
   public byte[] apdu;

   public void setP1(byte p1) 
   {
	   apdu[APDU_P1] = p1;
   }
   
   public void setP2(byte p2) 
   {
	   apdu[APDU_P2] = p2;
   }

   public Apdu(String apduString) 
   {
	   // Tag 0 is never written out, because both serialisers strip the outer tag and length.
	   super((byte) 0);
	   // A shorter string leaves apdu null, and setP1, setP2, toString and toArray then
	   // dereference null.
	   if (8 <= apduString.length()) 
	   {
		   apdu = Util.stringToHexByte(apduString.substring(0,8));
	   }
   }

   public String toString() 
   {
	   // Two hex characters per header byte, e.g. ACA30000 for READ_OBJECT_BY_ID_APDU.
	   String out = Util.bytesToHexString(apdu).substring( 0, 2 * apdu.length );	 
	   // ORing in 0x100 forces three hex digits, and dropping the first leaves a zero-padded pair,
	   // e.g. length 6 gives 0x106, then 106, then 06. Lengths from 256 upward lose their higher
	   // bits.
	   String len = Integer.toHexString( 0x100 | getLen()).substring(1);
	   out += len;
	   // Two extra bytes hold the outer tag and length that the parent writes first;
	   // Atlv.getLenSize reports a one-byte length field.
	   byte[] tlvBytes = new byte[getLen() + 2]; 
	   
	   /* Add TLV */
	   super.toArray(tlvBytes, 0);
	   // Skipping four hex characters drops that outer tag and length. For one nested TLV 01 04
	   // 00000001 the result is ACA30000, then 06, then 010400000001.
	   out += Util.bytesToHexString(tlvBytes).substring(4, 2 * tlvBytes.length);
	   
	   return out;
   }
   
   /**
    * Writes the same bytes as toString: the header, one Lc byte and then the nested TLVs, without
    * the outer tag and length. Returns the number of bytes written.
    */
   public int toArray(byte[] out, int offset)
   {
	   // The caller's array must hold offset plus 5 plus getLen() bytes.
	   System.arraycopy(apdu, 0, out, offset, apdu.length);
	   int off = offset + apdu.length;
	   out[off++] = (byte) this.getLen();
	   byte[] tlvBytes = new byte[getLen() + 2];
	   // The TLV is encoded into a scratch buffer first, so its outer two bytes can be skipped
	   // when copying.
	   super.toArray(tlvBytes, 0);
	   System.arraycopy(tlvBytes, 2, out, off, getLen());
	   return apdu.length + 1 + getLen();
   }
}
