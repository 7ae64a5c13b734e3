/*
 * Mirrors a sensor object on the device as hex-string fields. A sensor comes either from a create
 * command followed by a read-back, or from an existing ID that is read at once; syncroFields
 * refills every field from a read-by-ID response. Setters change fields only locally until update
 * sends them back, and getMeasure fetches a new raw reading that convert turns into text for three
 * types. Each device call builds an Apdu, passes it with an expected response pattern to
 * Command.execute and takes values by tag from getResponse.
 */
package com.sdk;

import java.io.IOException;
import java.io.Serializable;

public class Sensor implements Serializable {

    /**
     * Passed as the size to stringToHexAscii; the read pattern reserves length 0x20 for tag 0x08,
     * and update sends the first 64 characters of the hex name.
     */
    private static final int MAX_NAME_SIZE = 32;
    private String objectId;
    private String securityDomainID;
    private String name;
    private String status;
    private String gpioId;
    private String event;
    private String type;
    private String lowThreshold;
    private String highThreshold;
    private String lastMeasure;
    private String deviceExtensionId;


    public static final String SENSOR_STATUS_ENABLED	= "AA";
    public static final String SENSOR_STATUS_DISABLED	= "55";

    public static final String SENSOR_TYPE_GPIO = "00";
    public static final String SENSOR_TYPE_TEMPERATURE_DS3231_TYPE = "01";
    public static final String SENSOR_TEMPERATURE_HTS221_TYPE = "02";
    public static final String SENSOR_HUMIDITY_HTS221_TYPE = "03";
    public static final String SENSOR_ANALOG_TYPE = "04";
    public static final String HAL_SENSOER_ANALOG_VCC_TYPE = "05";
    public static final String SENSOR_CHIP_TEMPERATURE_TYPE = "06";
    public static final String SENSOR_VBATT_TYPE = "07";
    public static final String SENSOR_OHM_TYPE = "08";

    public static final String SENSOR_VALUE_ON			= "00000001";
    public static final String SENSOR_VALUE_OFF			= "00000000";

    public static final String TAG						= "000A";

    public static final String SE_SENSOR_VOID_GPIOID	= "FF";

    /**
     * Formats a raw reading by type and returns the input unchanged for other types or null input.
     * type must already be set, because a switch on a null String throws NullPointerException.
     */
    private String convert(String in) {
        String out = in;
        if ( null != in) {
            switch (type) {
                case SENSOR_TYPE_TEMPERATURE_DS3231_TYPE: {
                    byte[] measure = Util.stringToHexByte(in);
                    // Only a 4-byte DS3231 reading is converted. Bit 7 of the fourth byte is the
                    // sign, its low 7 bits are whole degrees, and the top two bits of the third
                    // byte count quarters. Bytes 00 00 40 19 give 25 + 0.25 × 1 = 25.25, and 0x99
                    // as the last byte gives -25.25. The decimal separator follows the default
                    // locale.
                    if (4 == measure.length) {
                        int sign = 1;
                        if (0 != (measure[3] & 0x80)) {
                            sign = -1;
                        }

                        measure[2] = (byte) ((measure[2] & 0xFF) >> 6);
                        double value = (float) ((measure[3] & 0x7F) + (0.25 * measure[2])) * sign;
                        out = String.format("%.2f", value);
                    }
                    break;
                }
                case SENSOR_TEMPERATURE_HTS221_TYPE:{
                    // The hex reading counts tenths: "000000FA" is 250, giving "25.00".
                    double value = Integer.parseInt(in, 16) / 10.0;
                    out = String.format("%.2f", value);
                    break;
                }
                case SENSOR_HUMIDITY_HTS221_TYPE:{
                    double value = Integer.parseInt(in, 16) / 10.0;
                    // Same tenths scale rounded to a whole percentage: "00000258" is 600, giving
                    // "60%".
                    out = String.format("%.0f", value) + "%";
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Compares type only to pick the description text; any type is still sent under tag 0x70. The
     * new ID comes from tag 0x01 of the reply, and syncroFields then loads the other fields before
     * the constructor returns.
     */
    public Sensor(User requester, String type, boolean dummy) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        c.description = "new Sensor(Requester ID: " + requester.getObjectId();
        if (0 == type.compareTo(Sensor.SENSOR_TYPE_GPIO) ) {
            c.description += ", Type: Switch)";
        }
        else if(0 == type.compareTo(Sensor.SENSOR_TYPE_TEMPERATURE_DS3231_TYPE) ){
            c.description += ", Type: Temperature DS3231)";
        }
        else if(0 == type.compareTo(Sensor.SENSOR_ANALOG_TYPE) ){
            c.description += ", Type: Analog Input 1)";
        }
        else if(0 == type.compareTo(Sensor.SENSOR_CHIP_TEMPERATURE_TYPE) ){
            c.description += ", Type: Device Temperature)";
        }
        else if(0 == type.compareTo(Sensor.SENSOR_VBATT_TYPE) ){
            c.description += ", Type: Battery Level)";
        }
        else if(0 == type.compareTo(Sensor.SENSOR_OHM_TYPE) ){
            c.description += ", Type: OHM Measure)";
        }
        else if(0 == type.compareTo(Sensor.HAL_SENSOER_ANALOG_VCC_TYPE) ){
            c.description += ", Type: VCC Type)";
        }
        else {
            // Unmatched types, including both HTS221 codes, get a description that replaces the
            // one started above.
            c.description = "new Sensor(Requester ID: " + requester.getObjectId() + ", Type: UNKNOWN)";
        }

        Apdu apduObject = new Apdu(Apdu.CREATE_SE_SENSOR_APDU);
        apduObject.addTlv((byte) 0x70,			type);

        // Reply pattern for the create command, whose only value is the 4-byte object ID under tag
        // 0x01.
        String expectedRes =
                String.format("%02X",(byte) 0x85)				+
                        "20"			+
                        String.format("%02X",(byte) 0x88)			+
                        "08????????????????"													+
                        String.format("%02X",(byte) 0x84)		+
                        "0A"																+
                        String.format("%02X",(byte) 0x01)	+
                        "04????????86029000"													+
                        String.format("%02X",(byte) 0x82)	+
                        "08????????????????";
        c.requester = requester;
        c.execute(apduObject.toString(), expectedRes);


        objectId = c.getResponse((byte) 0x01);

        syncroFields(requester);

        Logger.detail("Created Sensor with ObjecID: " + objectId);
    }

    /**
     * Wraps an existing ID; because of the immediate read, an ID the device rejects fails here as
     * an exception.
     */
    public Sensor(User requester, String sensorId) throws CommandErrorException, ObjectException, IOException {

        objectId = sensorId;

        syncroFields(requester);

        Logger.detail("Created Local Sensor objct with Objec ID: " + objectId);

    }

    /**
     * Reads the object and checks tag 0x0C against the sensor tag before copying every value, so a
     * mismatch throws ObjectException with no field changed.
     */
    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        // Same tag, length and ? layout as the other read patterns. The name under 0x08 takes 32
        // bytes; thresholds, extension ID and last measure take 4 bytes each; type, status, GPIO
        // and event take one byte each.
        String expectedRes =
                String.format("%02X",(byte) 0x85)				+
                        "70"			+
                        String.format("%02X",(byte) 0x88)			+
                        "08????????????????"													+
                        String.format("%02X",(byte) 0x84)		+
                        "5A" 																+
                        String.format("%02X",(byte) 0x0C)+
                        "02????" 															+
                        String.format("%02X",(byte) 0x01)	+
                        "04????????" 														+
                        String.format("%02X",(byte) 0x0B)		+
                        "04????????"	+
                        String.format("%02X",(byte) 0x08)			+
                        "20????????????????????????????????????????????????????????????????" 																+
                        String.format("%02X",(byte) 0x70)		+
                        "01??"																+
                        String.format("%02X",(byte) 0x0E)+
                        "01??"														+
                        String.format("%02X",(byte) 0x71)		+
                        "04????????" 														+
                        String.format("%02X",(byte) 0x72)		+
                        "04????????"																+
                        String.format("%02X",(byte) 0x0F)				+
                        "01??" 														+
                        String.format("%02X",(byte) 0xE7)				+
                        "04????????" 														+
                        String.format("%02X",(byte) 0x74)				+
                        "01??" 														+
                        String.format("%02X",(byte) 0xE2)				+
                        "04????????86029000" 														+
                        String.format("%02X",(byte) 0x82)	+
                        "08????????????????";

        Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);

        apdu.addTlv((byte) 0x01,	objectId);

        c.description		= "Synchronizing Sensor Object:: " + objectId;

        c.requester			= requester;

        c.execute(apdu.toString(), expectedRes);

        String sensorTag = c.getResponse((byte) 0x0C);

        if (0 != sensorTag.compareTo(Sensor.TAG) ) {
            ObjectException e = new ObjectException();
            e.reason = ObjectException.TAG_MISMATCH_ERROR;

            throw e;
        }

        this.objectId = c.getResponse((byte) 0x01);
        this.securityDomainID = c.getResponse((byte) 0x0B);
        this.status = c.getResponse((byte) 0x0E);
        this.name = c.getResponse((byte) 0x08);
        this.gpioId = c.getResponse((byte) 0x0F);
        this.event = c.getResponse((byte) 0x74);
        this.type = c.getResponse((byte) 0x70);
        this.lowThreshold = c.getResponse((byte) 0x71);
        this.highThreshold = c.getResponse((byte) 0x72);

        this.deviceExtensionId = c.getResponse((byte) 0xE7);
        this.lastMeasure = c.getResponse((byte) 0xE2);
    }

    public String getObjectId () {
        return objectId;
    }

    public String getStatus () {
        return status;
    }

    /**
     * The name is kept hex-encoded; this decodes it for display.
     */
    public String getName () {
        return Util.hexStringtoAscii(name);
    }

    public String getSecurityDomain () {
        return securityDomainID;
    }

    public String getGpioId () {
        return gpioId;
    }

    public String getEvent () {
        return event;
    }

    public String getType () {
        return type;
    }

    public String getLowThreshold () {
        return lowThreshold;
    }

    public String getHighThreshold () {
        return highThreshold;
    }

    /**
     * Raw hex reading, unlike getLastMeasure, which goes through convert.
     */
    public String getLastRowMeasure () {
        return lastMeasure;
    }

    public String getDeviceExtensionId () {
        return deviceExtensionId;
    }

    public String getLastMeasure () {
        return convert(lastMeasure);
    }

    /**
     * Only the DS3231 type gets a unit, and every other type gives the empty string; type must be
     * non-null.
     */
    public String getMeasureUnit () {
        String out = "";
        switch (type) {
            case Sensor.SENSOR_TYPE_TEMPERATURE_DS3231_TYPE: {
                out = "\u2070C";
                break;
            }
            case Sensor.SENSOR_TEMPERATURE_HTS221_TYPE:  {
                break;
            }
            case Sensor.SENSOR_HUMIDITY_HTS221_TYPE:  {
                break;
            }
            case Sensor.SENSOR_ANALOG_TYPE:  {
                break;
            }

        }
        return out;
    }
    /**
     * Sends every editable field cut to its fixed width in hex characters: 2 for status, GPIO,
     * event and type, 64 for name, and 8 for the thresholds and extension ID. Each field must be
     * non-null and at least that long, or substring throws before anything is sent.
     * securityDomainID and lastMeasure are not sent.
     */
    public void update (User requester) throws CommandErrorException, IOException {
        Command c = new Command();
        Apdu apdu = new Apdu(Apdu.UPDATE_SENSOR_APDU);


        apdu.addTlv((byte) 0x01, 			objectId);
        apdu.addTlv((byte) 0x0E, 		status.substring(0, 2));
        apdu.addTlv((byte) 0x08, 		name.substring(0, 64));
        apdu.addTlv((byte) 0x0F, 		gpioId.substring(0, 2));
        apdu.addTlv((byte) 0x74, 		event.substring(0, 2));
        apdu.addTlv((byte) 0x70, 			type.substring(0, 2));
        apdu.addTlv((byte) 0x71, 		lowThreshold.substring(0, 8));
        apdu.addTlv((byte) 0x72,	highThreshold.substring(0, 8));
        apdu.addTlv((byte) 0xE7,	deviceExtensionId.substring(0, 8));

        String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

        c.description = "Update Sensor Object";

        c.requester = requester;

        String apduString = apdu.toString();

        c.execute(apduString, expectedRes);
    }

    /**
     * The String setters keep only the leading characters that update sends, so "AAB" becomes
     * "AA"; shorter input throws.
     */
    public void setStatus (String value)  {
        this.status = value.substring(0,2);
    }

    public void setName (String value) {
        name = Util.stringToHexAscii(value, MAX_NAME_SIZE);
    }

    public void setGpioId (String value) {
        gpioId = value.substring(0,2);;
    }

    /**
     * Two uppercase hex digits: 5 gives "05" and 255 gives "FF". Larger values give more digits,
     * of which update sends only the first two, so 256 ends up as "10".
     */
    public void setGpioId (int value) {
        this.gpioId	= String.format("%02X",value);
    }

    public void setEvent (String value)  {
        event = value.substring(0,2);
    }

    public void setType (String value) {
        type = value.substring(0,2);
    }

    /**
     * Eight uppercase hex digits in two's complement: 100 gives "00000064" and -1 gives
     * "FFFFFFFF".
     */
    public void setLowThreshold (int value) {
        lowThreshold = String.format("%08X", value);
    }

    public void setLowThreshold (String value) {
        lowThreshold = value.substring(0,8);
    }

    public void setHighThreshold (String value) {
        highThreshold = value.substring(0,8);
    }

    public void setHighThreshold (int value) {
        highThreshold = String.format("%08X", value);
    }

    public void setDeviceExtensionObjectId (String value) {
        deviceExtensionId = value.substring(0,8);
    }

    /**
     * Requests a new reading, stores the raw 4-byte value from tag 0xE2 in lastMeasure and returns
     * it unconverted; getLastMeasure gives the formatted form.
     */
    public String getMeasure(User requester) throws CommandErrorException, IOException {

        Command c = new Command();
        Apdu apdu = new Apdu(Apdu.TELEMETRY_APDU);

        apdu.addTlv((byte) 0x01,	objectId);

        String expectedRes			=	
                String.format("%02X",(byte) 0x85)				+
                        "20"			+
                        String.format("%02X",(byte) 0x88)			+
                        "08????????????????"													+
                        String.format("%02X",(byte) 0x84)		+
                        "0A"																+
                        String.format("%02X",(byte) 0xE2)				+
                        "04????????86029000"														+
                        String.format("%02X",(byte) 0x82)	+
                        "08????????????????";

        c.description = " Get Measure";

        c.requester = requester;

        String apduString = apdu.toString();

        c.execute(apduString, expectedRes);

        this.lastMeasure = c.getResponse((byte) 0xE2);


        return lastMeasure;
    }

    /**
     * Same result as getLastMeasure: formats the stored reading without contacting the device.
     */
    public String geLastMeasure() {
        String out = convert(lastMeasure);
        return out;
    }
    /**
     * Deletes the object on the device only; the local fields keep their values.
     */
    public void delete( User requester ) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        Apdu apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);

        apdu.addTlv((byte) 0x01, objectId);

        String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

        c.description = "Delete Sensor ";

        c.requester = requester;

        String apduString = apdu.toString();

        c.execute(apduString, expectedRes);
    }
};
