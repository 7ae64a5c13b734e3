/*
 * Models one networked device, found by UDP discovery or built from a known address, and runs its
 * commands over an I/O stream created on first use. Discovery and ping replies are TLV structures
 * whose tags (identifier, nickname, versions, bearer, address, port) are copied into string
 * fields, either into a new Device by deviceBuilder or into this one by configureFromPingResponse.
 * Command methods build an Apdu and hand it to a Command with a requester and an expected reply
 * pattern, then read tagged values from the reply; several of them cache what they read or set.
 * startCommandSession begins the stream's session and refreshes the fields with a ping, and
 * completeCommandSession ends that session. Static helpers decode packed timestamps and scan
 * object identifiers.
 */
package com.sdk;

import com.dradadex.TestDiscoveryEvent;
import com.dradadex.TestEventHandler;
import com.dradadex.TestPingEvent;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Most fields keep the hex strings the device sends; getDeviceName, the version getters and
 * getStationSSID convert them to readable text on each call.
 */
public class Device implements Serializable

{

	/**
	 * setBatteryRechargeStatus accepts only these two values; any other value makes it return
	 * without sending anything.
	 */
	public static final String	BATTERY_RECHARGE_STATUS_ENABLED         	= "01";
    public static final String	BATTERY_RECHARGE_STATUS_DISABLED        	= "02";

    /**
     * Values for the second of the three bytes that syncronizeSystemParameters reads from tag
     * 0x1A.
     */
    public static final String	BATTERY_ACTIVITY_RECHARGE_ONGOING       	= "01";
    public static final String	BATTERY_ACTIVITY_RECHARGE_ON_HOLD       	= "00";

    /**
     * Values for the third byte of that same tag 0x1A.
     */
    public static final String	BATTERY_TYPE_RECHARGABLE                	= "01";
    public static final String	BATTERY_TYPE_NOT_RECHARGABLE            	= "02";

    /**
     * setMqttStatus sends only one of these two values; any other string makes it return before a
     * command is built.
     */
    public static final String MQTT_STATUS_ENABLED				= "A5";
    public static final String MQTT_STATUS_DISABLED				= "5A";

    /**
     * Eight hex characters, the same width as the part of tag 0x9A that syncronizeSystemParameters
     * keeps as the connection status.
     */
    public static final String MQTT_CONNECTION_STATUS_VOID				= "00000000";
    public static final String MQTT_CONNECTION_STATUS_TLS_COMPLETED	= "00000001";
    public static final String MQTT_CONNECTION_STATUS_CONNECT_SEND	    = "00000002";
    public static final String MQTT_CONNECTION_STATUS_CONNACK_RECEIVED	= "00000003";
    public static final String MQTT_CONNECTION_STATUS_CONNECTED			= "00000004";
    public static final String MQTT_CONNECTION_STATUS_SUBSCRIBED		= "00000007";

    /**
     * Byte limits passed to Util.stringToHexAscii by setName, setStationSSID and
     * setStationPassword.
     */
    public static final int	MAX_DEVICE_NAME_SIZE       = 32;
    public static final int	MAX_WIFI_SSID_SIZE         = 32;
    public static final int	MAX_WIFI_PASSWORD_SIZE     = 64;

    /**
     * scanId stops reading identifiers when it meets this value and does not add it to its list.
     */
    public static final String SCAN_END_ID      		    = "FFFFFFFF";
    /**
     * scan replaces a start id equal to this with null, so no 0x01 start tag is added to the
     * request.
     */
    public static final String SCAN_START_ID      		    = "00000000";

    /**
     * Upper bound on how many identifiers scanId reads from one reply, counting occurrences from
     * 1.
     */
    public static final int MAX_ID_COUNT_PER_SCAN           = 16;

    /**
     * getTimeAndDate adds this to the two-digit year it reads, and setTimeAndDate subtracts it
     * before encoding.
     */
    public static final int DEVICE_BEGINNING_YEAR           = 2000;

    public static final String NULL_OBJECT_ID               = "FFFFFFFE";

    public static final int GPIO_NUMBER                     = 8;

    public static final int MAX_INTERNAL_BATTERY_VOLTAGE    = 3300;

	/*Standard Discovery Timeouts values*/
    public static final int	DISCOVERY_TIME_INTERVAL_15S		= 15000;
    /**
     * Millisecond values: discover passes its timeout and waitInterval arguments to setSoTimeout
     * or Thread.sleep, so 15000 is 15 seconds.
     */
    public static final int	DISCOVERY_TIME_INTERVAL_10S		= 10000;
    public static final int	DISCOVERY_TIME_INTERVAL_5S		= 5000;
    public static final int RECCOMMENDED_DISCOVERY_RETRIES 	= 5;

    /**
     * Address that the discover methods send their UDP request to: the broadcast address, or one
     * device's address.
     */
    public static String discoveryAddress = "255.255.255.255";

    /**
     * Set by the constructor, by tag 0xE4 of a reply, or to nullDevice's marker text; toString
     * prints nothing when it is null or begins with DEVICE ERROR.
     */
    private String deviceIdentifier;

    /**
     * Hex-encoded ASCII taken from tag 0x08; getDeviceName decodes it.
     */
    private String deviceNickName;

    /**
     * Null until setConnectionDetails is called or a reply carries an Ethernet or WiFi bearer tag;
     * getExtensionDevice makes gateway and extension share one object.
     */
    private ConnectionDetails connectionDetails;

    /**
     * Created on the first startCommandSession or sendAndReceive from connectionDetails and
     * connectionMode, then reused; changing either of those fields later does not replace it.
     */
    private IoStream ioStream;
	
	/**
	 * Set only by getExtensionDevice, to the gateway's identifier; when it is non-null, ping adds
	 * this device's own identifier under tag 0xE4.
	 */
	private String gatewayDeviceIdentifier;

    /**
     * softwareVersion, hardwareVersion and applicationVersion hold eight hex characters, which
     * versionConverter turns into dotted form.
     */
    private String softwareVersion;

    private String hardwareVersion;

    private String applicationVersion;

    /**
     * Returned unchanged by getAppPackType; a ping reply without tag 0xA4 sets it to "00000000".
     */
    private String applicationPack;

    /**
     * The three battery fields are filled by syncronizeSystemParameters from tag 0x1A, two
     * characters each; setBatteryRechargeStatus also updates batteryRechargeStatus.
     */
    private String batteryRechargeStatus;

    private String batteryRechargeActivity;

    private String batteryType;

    /**
     * From tag 0x9A: the first two characters go here and the next eight go to
     * mqttConnectionStatus.
     */
    private String mqttEnableStatus;

    private String mqttConnectionStatus;

    /**
     * Both fields are held as hex ASCII: the setters encode them, getStationSSID decodes, and
     * updateWifiStationSetting sends them in that form.
     */
    private String stationSSID;

    private String stationPassword;

    /**
     * Passed with connectionDetails to IoStreamFactory; it stays 0 until setConnectionMode is
     * called.
     */
    private int connectionMode;

    /**
     * Builds a new Device from a ping or discovery reply. Fields whose tags are absent stay null,
     * except the application version and pack, which default to "00000000". Connection details are
     * created only when tag 0xE9 holds the Ethernet or WiFi bearer, and both bearers get a
     * ConnectionDetailsEthernet.
     */
    private static Device deviceBuilder(BerTlv ping)

    {

        Device device = new Device();

        // Six bytes receive what toArray writes for tag 0x91; the address is taken from indexes 2
        // to 5.
        byte[] arrayIp = new byte[6];

        Atlv tlv = ping.lookUpFirstTlvOccurrence((byte) 0xE9);
        if (null != tlv)
        {
            String bearerType = tlv.toString();
            if (0 == bearerType.compareTo(ConnectionDetails.BEARER_ETHERNET)
               || 0 == bearerType.compareTo(ConnectionDetails.BEARER_WIFI))

           {
                device.connectionDetails = new ConnectionDetailsEthernet();
                device.connectionDetails.setBearer(bearerType);

                tlv = ping.lookUpFirstTlvOccurrence((byte) 0x91);
                if (null != tlv)
                {
                    tlv.toArray(arrayIp, 0);
                    // Masking with 0xFF prints each byte unsigned, so 0xC0 gives 192 rather than
                    // -64; bytes C0 A8 01 0A give 192.168.1.10.
                    device.connectionDetails.setHostName(String.format("%d", arrayIp[2]&0x00FF) + "." + String.format("%d", arrayIp[3]&0x00FF) + "." + String.format("%d", arrayIp[4]&0x00FF) + "." + String.format("%d", arrayIp[5]&0x00FF));
                }

                tlv = ping.lookUpFirstTlvOccurrence((byte) 0x97);
                if (null != tlv)
                {
                    // The port arrives as hex text, so "1F90" becomes 8080.
                    device.connectionDetails.setPort(Integer.parseInt(tlv.toString(), 16));
                }

            }
        }

        tlv = ping.lookUpFirstTlvOccurrence((byte) 0xE4);
        if (null != tlv)
        {
            device.deviceIdentifier = tlv.toString();
        }

        tlv = ping.lookUpFirstTlvOccurrence((byte) 0x08);
        if (null != tlv)
        {
            device.deviceNickName = tlv.toString();
        }


        tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA2);
        if (null != tlv)
        {
            device.softwareVersion = tlv.toString();
        }


        tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA1);
        if (null != tlv)
        {
            device.hardwareVersion = tlv.toString();
        }


        tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA3);
        if (null != tlv)
        {
            device.applicationVersion = tlv.toString();
        }
        else
        {
            device.applicationVersion = "00000000";
        }


        tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA4);
        if (null != tlv)
        {
            device.applicationPack = tlv.toString();
        }
        else
        {
            device.applicationPack = "00000000";
        }

        return device;

    }

	/**
	 * Parses the same tags as deviceBuilder but writes into this Device. A missing tag leaves the
	 * old field value in place, except the application version and pack, which fall back to
	 * "00000000". connectionDetails is replaced only when the bearer tag is Ethernet or WiFi.
	 */
	private void configureFromPingResponse (BerTlv ping)
	{

		byte [] arrayIp = new byte [6];

		Atlv tlv = ping.lookUpFirstTlvOccurrence ((byte) 0xE9);
		if (null != tlv)
		{
			String bearerType = tlv.toString();
			if (0 == bearerType.compareTo(ConnectionDetails.BEARER_ETHERNET) || 0 == bearerType.compareTo(ConnectionDetails.BEARER_WIFI))
			{
				connectionDetails = new ConnectionDetailsEthernet();
				connectionDetails.setBearer(bearerType);

				tlv = ping.lookUpFirstTlvOccurrence((byte) 0x91);
				if (null != tlv) 
				{
					tlv.toArray(arrayIp, 0);
					connectionDetails.setHostName(String.format("%d", arrayIp[2]& 0x00FF) + "." + String.format("%d", arrayIp[3]& 0x00FF) + "." + String.format("%d", arrayIp[4]& 0x00FF) + "." + String.format("%d", arrayIp[5]& 0x00FF));
				}

				tlv = ping.lookUpFirstTlvOccurrence((byte) 0x97);
				if (null != tlv) 
				{
					connectionDetails.setPort(Integer.parseInt(tlv.toString(), 16));
				}

			}
		}

		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xE4);
		if (null != tlv) 
		{
			deviceIdentifier = tlv.toString();
		}

		tlv = ping.lookUpFirstTlvOccurrence((byte) 0x08);
		if (null != tlv) 
		{
			deviceNickName = tlv.toString();
		}

		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA2);
		if (null != tlv) 
		{
			softwareVersion = tlv.toString();
		}


		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA1);
		if (null != tlv) 
		{
			hardwareVersion = tlv.toString();
		}

		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA3);
		if (null != tlv) 
		{
			applicationVersion = tlv.toString();
		}
		else
		{
			applicationVersion = "00000000";
		}

		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA4);
		if (null != tlv) 
		{
			applicationPack = tlv.toString();
		}
		else
		{
			applicationPack = "00000000";
		}

	}

	/**
	 * Turns an 8-character version into dotted form using only the first six characters; the last
	 * two are never read. Pairs are walked right to left and each pair is written high character
	 * first, dropping the high one when it is "0". Example: "01020300" gives "3.2.1" and
	 * "12345600" gives "56.34.12". Any other length gives "", and a null version throws
	 * NullPointerException.
	 */
	private String versionConverter (String version)

	{

		String out = "";

		if (8 == version.length())
		{

			for (int i = 6; i > 0; i = i - 2)
			{
			    String lastDigit = version.substring(i - 1, i);
			    String firstDigit = version.substring(i - 2, i - 1);
			    if (0 != "0".compareTo(firstDigit))
			    {
			        out = out.concat(firstDigit);
			    }
			    out = out.concat(lastDigit);

			    if (i > 3)
			    {
			        out = out + ".";
			    }

			}

		}
		return out;

	}

	/**
	 * Pings an extension device through this one, with the extension's identifier under tag 0xE4
	 * next to the ping APDU. Unlike ping, it returns the reply without touching this Device's
	 * fields; the reply is still logged and reported through a TestPingEvent.
	 */
	private BerTlv pingExtension (String extensionDeviceId) throws IOException

	{
		
		TestPingEvent event = new TestPingEvent();
		byte [] byteBuff = new byte [256];
		byte [] commandBuff = new byte [256];
		BerTlv ping;
		TlvBuff apdu;

		ping = new BerTlv((byte) 0x3B);
		ping.addTlv((byte) 0x81, Apdu.PING_APDU);
		
		apdu = new TlvBuff();
		apdu.addTlv(ping);
        apdu.addTlv((byte) 0xE4, extensionDeviceId);
		apdu.toArray(commandBuff, 0);
		
		// Full TLV size in bytes; doubling it gives the length of the hex text, so a 12-byte
		// request logs 24 characters.
		int len = TLV.getTLVFUllSize(commandBuff, 0);
    	String hexString = Util.bytesToHexString(commandBuff).substring(0, (len << 1));
    	Logger.ping (hexString);
        event.setPing(hexString);

		// The whole 256-byte buffer is passed, including the zeros after the TLV; the reply is
		// written from offset 0 of byteBuff.
		sendAndReceive (commandBuff, 0, 256, byteBuff, 0);
		
		
		len = TLV.getTLVFUllSize(byteBuff, 0);
    	hexString = Util.bytesToHexString(byteBuff).substring(0, (len << 1));
    	Logger.pingResponse(hexString);
        event.setPingResponse(hexString);

		TestEventHandler.getInstance().fire(event);

		// The reply is parsed with the length read from its own header.
		return new BerTlv(byteBuff, 0, Atlv.getLen (byteBuff, 0));
		
	}

    public Device ()

    {

    }

    public Device (String deviceId)

    {

        this.deviceIdentifier = deviceId;

    }

    /**
     * @param connDetails the connDetails to set
     */

    public void setConnectionDetails(ConnectionDetails connDetails)

    {

        this.connectionDetails = connDetails;

    }

    public ConnectionDetails getConnectionDetails()

    {

        return connectionDetails;

    }

    /**
     * Begins an I/O session, creating the stream first if needed, then pings so the cached
     * identity, versions and connection details match the device. An IoStreamException from
     * creating the stream or beginning the session surfaces as the cause of an IOException.
     */
    public void startCommandSession() throws IOException

    {
    	
    	try
    	{
			if (null == ioStream)
			{
		        ioStream = IoStreamFactory.getInstance (connectionDetails, connectionMode);
			}

	        ioStream.beginIoSession();
	        ping ();
    	}
    	catch (IoStreamException e)
		{
			throw new IOException(e);
		}

    }
    
    /**
     * Sends a ping over this device's stream, updates this Device from the reply through
     * configureFromPingResponse, then fires a TestPingEvent holding the request and reply hex. It
     * returns the parsed reply so callers such as getTimeAndDate can read tags that the fields do
     * not keep.
     */
    public BerTlv ping () throws IOException

    {

        TestPingEvent event = new TestPingEvent();
        byte [] byteBuff = new byte [256];
        byte [] commandBuff = new byte [256];
        BerTlv ping;
        TlvBuff apdu;

        ping = new BerTlv((byte) 0x3B);
        ping.addTlv((byte) 0x81, Apdu.PING_APDU);
        
        apdu = new TlvBuff();
        apdu.addTlv(ping);
        // Only devices made by getExtensionDevice have a gateway identifier; for them the request
        // names this device under tag 0xE4, the same layout pingExtension uses.
        if (null != gatewayDeviceIdentifier)
        {
            apdu.addTlv((byte) 0xE4, deviceIdentifier);
        }
        apdu.toArray(commandBuff, 0);
		
		int len = TLV.getTLVFUllSize(commandBuff, 0);
    	String hexString = Util.bytesToHexString(commandBuff).substring(0, (len << 1));
    	Logger.ping (hexString);
        event.setPing(hexString);

		sendAndReceive (commandBuff, 0, 256, byteBuff, 0);
		
		// The reply's length comes from its own header, and the logged hex is cut to that many
		// bytes.
		len = TLV.getTLVFUllSize(byteBuff, 0);
    	hexString = Util.bytesToHexString(byteBuff).substring(0, (len << 1));
    	Logger.pingResponse(hexString);
		event.setPingResponse(hexString);	

        BerTlv response = new BerTlv (byteBuff, 0, Atlv.getLen (byteBuff, 0));

        // Runs before the event is fired, so an exception while parsing the reply means no event
        // is fired.
        configureFromPingResponse(response);

        TestEventHandler.getInstance().fire(event);

        return response;

    }

    /**
     * Creates the I/O stream on first use from the current connectionDetails and connectionMode,
     * then reuses it. An IoStreamException is passed on as the cause of an IOException.
     */
    public int sendAndReceive (byte[] sendBuff, int sendOffset, int sendLength, byte[] receivedBuff, int receiveOffset) throws IOException

    {

        int out = 0;

    	try
    	{
			if (null == ioStream)
			{
		        ioStream = IoStreamFactory.getInstance (connectionDetails, connectionMode);
			}

	        out = ioStream.sendAndReceive (sendBuff, sendOffset, sendLength, receivedBuff, receiveOffset);
    	}
    	catch (IoStreamException e)
		{
			throw new IOException(e);
		}

        return out;

    }

    /**
     * Ends the stream's session if a stream exists. An IoStreamException is swallowed, so callers
     * see no failure, and ioStream is kept for later sessions.
     */
    public void completeCommandSession() throws IOException

    {
    	
    	try
    	{
	    	if (null != ioStream)
	        {
	            ioStream.completeIoSession();
	        }

    	}
    	catch (IoStreamException e)
        {
        }
        
    }

	/**
	 * Returns a new Device for an extension reached through this one. It records this device's
	 * identifier as the gateway and shares this device's connectionDetails, so the extension's own
	 * pings go to the same address with its identifier added. Only the identity and version tags
	 * are copied, and the extension gets its own ioStream on first use.
	 */
	public Device getExtensionDevice (String extensionDeviceId) throws IOException

	{

		Device out = null;
		
		BerTlv ping = pingExtension (extensionDeviceId);

	    out = new Device ();
	    
		out.gatewayDeviceIdentifier = deviceIdentifier;

		Atlv tlv = ping.lookUpFirstTlvOccurrence((byte) 0xE4);
		if (null != tlv)
		{
		    out.deviceIdentifier = tlv.toString();
		}
		
		tlv = ping.lookUpFirstTlvOccurrence((byte) 0x08);
		if (null != tlv)
		{
            out.deviceNickName = tlv.toString();
		}
		
		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA2);
		if (null != tlv)
		{
            out.softwareVersion = tlv.toString();
		}
		
		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA1);
		if (null != tlv)
		{
            out.hardwareVersion = tlv.toString();
		}

		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA3);
		if (null != tlv)
		{
            out.applicationVersion = tlv.toString();
		}

		tlv = ping.lookUpFirstTlvOccurrence((byte) 0xA4);
		if (null != tlv)
		{
            out.applicationPack = tlv.toString();
		}

		// The same reference, not a copy: changing the host or port on either Device changes both.
		out.connectionDetails = connectionDetails;
		
		return out;

	}

    /**
     * Reads the battery sensor and returns the 4-byte value of tag 0xE8 as an int.
     */
    public int getBatteryVoltage (User requester) throws CommandErrorException, IOException

    {

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.GET_DATA_SENSOR_APDU);

        apdu.addTlv((byte) 0x70, Sensor.SENSOR_VBATT_TYPE);

        // Reply pattern: each tag byte is followed by its length in hex, then one ? per value
        // character. Tag 0x85 holds 0x20 = 32 bytes: the 0x88 block is 10, the 0x84 block 12 and
        // the 0x82 block 10. Inside 0x84, 0x0A = 10 bytes: 0xE8 with 4 value bytes makes 6, plus
        // 86 02 90 00 makes 4.
        String expectedRes =
            String.format("%02X", (byte) 0x85) + "20" +
            String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
            String.format("%02X", (byte) 0x84) + "0A" +
            String.format("%02X", (byte) 0xE8) + "04" + "????????" + "86029000" +
            String.format("%02X", (byte) 0x82) + "08" + "????????????????";

        command.description = "Get Battery Voltage";
        command.requester = requester;
        String apduString = apdu.toString();
        command.execute(apduString, expectedRes);
        String out = command.getResponse((byte) 0xE8);

        // Parsed as hex, so "00000CE4" returns 3300.
        return Integer.parseInt(out, 16);

    }

    public double getVcc (User requester) throws CommandErrorException, IOException

    {

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.GET_DATA_SENSOR_APDU);

        apdu.addTlv((byte) 0x70, Sensor.HAL_SENSOER_ANALOG_VCC_TYPE);


        String expectedRes =
                String.format("%02X", (byte) 0x85) + "20" +
                        String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
                        String.format("%02X", (byte) 0x84) + "0A" +
                        String.format("%02X", (byte) 0xE8) + "04" + "????????" + "86029000" +
                        String.format("%02X", (byte) 0x82) + "08" + "????????????????";

        command.description = "Get Vcc";
        command.requester = requester;
        command.execute(apdu.toString(), expectedRes);
        String out = command.getResponse((byte) 0xE8);

        // Same reply layout as getBatteryVoltage; the integer is divided by 1000, so 3300 gives
        // 3.3.
        return Integer.parseInt(out, 16) / 1000.0;

    }

    public double getMicroTemperature (User requester) throws CommandErrorException, IOException

    {

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.GET_DATA_SENSOR_APDU);

        apdu.addTlv((byte) 0x70, Sensor.SENSOR_CHIP_TEMPERATURE_TYPE);

        String expectedRes =
                String.format("%02X", (byte) 0x85) + "20" +
                        String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
                        String.format("%02X", (byte) 0x84) + "0A" +
                        String.format("%02X", (byte) 0xE8) + "04" + "????????" + "86029000" +
                        String.format("%02X", (byte) 0x82) + "08" + "????????????????";

        command.description = "Get Chip Temperature";
        command.requester = requester;
        String apduString = apdu.toString();
        command.execute(apduString, expectedRes);
        String out = command.getResponse((byte) 0xE8);

        // The integer is divided by 1000, so 25125 gives 25.125.
        return Integer.parseInt(out, 16) / 1000.0;

    }

    /**
     * Reads system data and caches it. Tag 0x1A carries 3 bytes (battery recharge status, activity
     * and type, two hex characters each), and tag 0x9A carries 5 bytes (the MQTT enable status,
     * then the 8-character connection status).
     */
    public void syncronizeSystemParameters(User requester) throws CommandErrorException, IOException

	{

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.GET_DATA_SYNCHRONIZE_SYSTEM_DATA_APDU);

        // The sizes add up: the 0x1A block is 5 bytes and the 0x9A block 7, plus 86029000, giving
        // the 0x10 = 16 of tag 0x84; and 10 + 18 + 10 = 38 = 0x26 for tag 0x85.
        String expectedRes =
                String.format("%02X", (byte) 0x85) + "26" +
                        String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
                        String.format("%02X", (byte) 0x84) + "10" +
                        String.format("%02X", (byte) 0x1A) + "03" + "??????" +
                        String.format("%02X", (byte) 0x9A) + "05" + "??????????" + "86029000" +
                        String.format("%02X", (byte) 0x82) + "08" + "????????????????";

        command .description = "Syncronize System Data";
        command .requester = requester;
		command .execute(apdu.toString(), expectedRes);

        String data = command.getResponse((byte) 0x1A);

        batteryRechargeStatus = data.substring(0,2);
        batteryRechargeActivity = data.substring(2,4);
        batteryType = data.substring(4,6);

        data = command.getResponse((byte) 0x9A);

        mqttEnableStatus = data.substring(0,2);
        mqttConnectionStatus = data.substring(2,10);

	}

	/**
	 * Sends the new MQTT state under tag 0x9A with encPin under tag 0x2E. Values other than the
	 * two MQTT_STATUS constants return silently, and a null mqttStatus throws
	 * NullPointerException. The cached status changes only after execute returns normally.
	 */
	public void setMqttStatus (User requester, String mqttStatus, String encPin) throws CommandErrorException, IOException

	{

        Command command = new Command();

        if (0 != mqttStatus.compareTo(Device.MQTT_STATUS_DISABLED) && 0 != mqttStatus.compareTo(Device.MQTT_STATUS_ENABLED))
        {
            return;
        }

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.PUT_DATA_SET_MQTT_DATA_APDU);

        apdu.addTlv((byte) 0x2E, encPin);
        apdu.addTlv((byte) 0x9A, mqttStatus);

        String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

        command .description = "MQTT Change status";
        command .requester = requester;
		command .execute(apdu.toString(), expectedRes);

        mqttEnableStatus = mqttStatus;

	}

    /**
     * Same flow as setMqttStatus, for tag 0x1A with the battery recharge constants; the parameter
     * shadows the field, so the cache update uses this.
     */
    public void setBatteryRechargeStatus (User requester, String batteryRechargeStatus, String encPin) throws CommandErrorException, IOException

    {

        Command command = new Command();

        if (0 != batteryRechargeStatus.compareTo(Device.BATTERY_RECHARGE_STATUS_DISABLED) && 0 != batteryRechargeStatus.compareTo(Device.BATTERY_RECHARGE_STATUS_ENABLED))
        {
            return;
        }

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.PUT_DATA_SET_SYSTEM_DATA_APDU);

        apdu.addTlv((byte) 0x2E, encPin);
        apdu.addTlv((byte) 0x1A, batteryRechargeStatus);

        String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

        command .description = "Set Battery Status";
        command .requester = requester;
        command .execute(apdu.toString(), expectedRes);

        this.batteryRechargeStatus = batteryRechargeStatus;
    }

	/**
	 * Sends the reset with encPin under tag 0x2E. When restartCommandSession is true, it then
	 * blocks the calling thread for 30 seconds before returning; an interrupt cuts the wait short
	 * and is not rethrown.
	 */
	public void systemReset(String encPin, User requester, boolean restartCommandSession) throws CommandErrorException, IOException
	
	{

        Command command = new Command();
		
		// Command Apdu
		Apdu apdu = new Apdu(Apdu.SYSTEM_RESET_APDU);

		apdu.addTlv((byte) 0x2E, encPin);

		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		command.description = "System Reset";
	    command.requester = requester;
		String apduString = apdu.toString();
		command.execute(apduString, expectedRes);
		
		if (restartCommandSession)
		{

	        try 
	        {
	        	Thread.sleep(30000);
			} catch (InterruptedException e1) 
			{
			}

		}
	
	}

	/**
	 * Sends the controller task restart with encPin under tag 0x2E; unlike systemReset, no wait
	 * follows.
	 */
	public void restartControllerTask(String encPin, User requester) throws CommandErrorException, IOException

	{

		Command command = new Command();

		// Command Apdu
		Apdu apdu = new Apdu(Apdu.RESTART_CONTROLLER_TASK_APDU);

		apdu.addTlv((byte) 0x2E, encPin);

		String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		command.description = "Restart Controller Task";
		command.requester = requester;
		command.execute(apdu.toString(), expectedRes);

	}

    /**
     * Same flow as systemReset with the factory reset APDU, including the optional 30-second wait.
     */
    public void systemFactoryReset(String encPin, User requester, boolean restartCommandSession) throws CommandErrorException, IOException

    {

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.SYSTEM_FACTORY_RESET_APDU);

        apdu.addTlv((byte) 0x2E, encPin);

        String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

        command.description = "Factory Reset";
        command.requester = requester;
        command.execute(apdu.toString(), expectedRes);

        if (restartCommandSession)
        {

            try
            {
                Thread.sleep(30000);
            } catch (InterruptedException e1)
            {
            }

        }

    }
    
    /**
     * Pings the device and reads its clock from tag 0xE5 of the reply. Only the fields set here
     * change, so the milliseconds stay those of the moment Calendar.getInstance ran.
     */
    public Calendar getTimeAndDate () throws IOException
    {
    	
    	Calendar out = Calendar.getInstance();
    	
    	BerTlv res = ping();
        // Needs tag 0xE5 in the ping reply; without it tlv is null and toArray throws
        // NullPointerException. Values are BCD bytes: 0x59 gives 59.
        Atlv tlv = res.lookUpFirstTlvOccurrence((byte) 0xE5);
        // Indexes 2 to 8 hold the seven value bytes in the order setTimeAndDate writes them:
        // seconds, minutes, hour, day of week, day, month, year. Index 5, the day of week, is not
        // read.
        byte [] data = new byte [9];

        tlv.toArray(data, 0);

        byte year = Util.fromBCDtoByte(data[8]);
        int fullYear = year + Device.DEVICE_BEGINNING_YEAR;
        
        // Calendar months start at 0, so a device month of 1 becomes 0.
        byte month = (byte) (Util.fromBCDtoByte(data[7]) - (byte) 1);
        
        int day = Util.fromBCDtoByte(data[6]);

        int hour = Util.fromBCDtoByte(data[4]);
        int minutes = Util.fromBCDtoByte(data[3]);
        int seconds = Util.fromBCDtoByte(data[2]);

        out.set(fullYear, month, day, hour, minutes, seconds);
    	
    	return out;
    	
    }

	/**
	 * Decodes a hex timestamp whose byte 0 is the year and whose bytes 1 and 2 pack month and day
	 * as bit fields, returning day/month/year without zero padding. The month is the top five bits
	 * of byte 1; the day is the low three bits of byte 1 followed by the top three bits of byte 2.
	 * Example: bytes 1 and 2 of 0x48 0x20 give a month of 9 and a day of 1.
	 */
	public static String getTimestampDate (String encodedTimestamp)

	{

		byte [] data = Util.stringToHexByte(encodedTimestamp);
		byte year = Util.fromBCDtoByte (data [0]);
		byte month = Util.fromBCDtoByte ((byte) (((data [1]) & 0x00FF) >>> 3));
		byte day = Util.fromBCDtoByte ((byte) (((data [1] & 0x07) << 3) | (((data [2]) & 0x00FF) >>> 5)));

		return day + "/" + month + "/" + year;

	}

	/**
	 * Minutes are the low seven bits of byte 3; the hour is the low five bits of byte 2 shifted
	 * left once, with the top bit of byte 3 below them. Both are padded to two digits. Example:
	 * byte 2 = 0x01 and byte 3 = 0x80 give hour bits 3 and minute bits 0, printing 03:00.
	 */
	public static String getTimestampTime (String encodedTimestamp)

	{

		byte [] data = Util.stringToHexByte(encodedTimestamp);
        byte minutes = Util.fromBCDtoByte ((byte) (data [3] & 0x7F));
        byte hour = Util.fromBCDtoByte ((byte) (((data [3]) & 0x00FF) >>> 7 | ((data [2] & 0x01F) << 1)));

		return String.format("%02d", hour) + ":" + String.format("%02d", minutes);

	}

	/**
	 * Builds the 7-byte BCD value of tag 0xE5 in the order getTimeAndDate reads it, then sends it
	 * with encPin. Example: 14:07:09 starts the string with "090714".
	 */
	public void setTimeAndDate(Calendar calendar, User requester, String encPin) throws CommandErrorException, IOException
	{

        Command command = new Command();

        String time = Util.fromBytetoBCD((byte) calendar.get(Calendar.SECOND));										// seconds

        time = time + Util.fromBytetoBCD((byte) calendar.get(Calendar.MINUTE));										// minutes

        time = time + Util.fromBytetoBCD((byte) calendar.get(Calendar.HOUR_OF_DAY));									// hours

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Calendar numbering, 1 for Sunday to 7 for Saturday, sent unchanged.
        time = time + Util.fromBytetoBCD((byte) dayOfWeek);									    // day of week

        time = time + Util.fromBytetoBCD((byte) calendar.get(Calendar.DAY_OF_MONTH));									// day of month

        // Adding 1 turns Calendar's 0-based month into 1 to 12.
        time = time + Util.fromBytetoBCD((byte) (calendar.get(Calendar.MONTH) + 1));									// month

        // getTimeAndDate adds DEVICE_BEGINNING_YEAR back.
        time = time + Util.fromBytetoBCD((byte) ((calendar.get(Calendar.YEAR) - DEVICE_BEGINNING_YEAR) & 0xFF));	// year

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.SET_TIME_APDU);

        apdu.addTlv((byte) 0xE5, time);

        apdu.addTlv((byte) 0x2E, encPin);

        String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

        command .description = "Set time";
        command.requester = requester;
		command .execute(apdu.toString(), expectedRes);

	}

    /**
     * Sends the new name under tag 0x08 as hex ASCII, limited to MAX_DEVICE_NAME_SIZE bytes by
     * Util.stringToHexAscii. The cached nickname is not updated; the next ping refreshes it.
     */
    public void setName (User requester, String newDeviceName, String encPin) throws CommandErrorException, ObjectException, IOException

    {

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.PUT_DATA_SET_SYSTEM_DATA_APDU);

        apdu.addTlv((byte) 0x2E, encPin);

        apdu.addTlv((byte) 0x08, Util.stringToHexAscii(newDeviceName, Device.MAX_DEVICE_NAME_SIZE));

        String expectedRes = Command.COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

        command.description = "Update Device Name";
        command.requester = requester;
		command.execute(apdu.toString(), expectedRes);

    }
    
    /**
     * Sends one ping with no identifier to discoveryAddress and collects every reply until a
     * receive waits timeout milliseconds with nothing arriving. The timeout restarts for each
     * receive, so a steady stream of replies keeps the loop running past timeout. Any IOException,
     * including one while opening the socket, discards the replies gathered so far and becomes a
     * DiscoveryException with TAG_DEVICE_NOT_FOUND.
     */
    public static ObjectList<Device> discover (int timeout) throws DiscoveryException
	{
		
		boolean timeOut = false;
		
		byte [] data = new byte [256];
		byte [] receivedData = new byte [256];
		BerTlv discovery, discoveryRes;

		ObjectList<Device> out = new ObjectList<>();
		
		discovery = new BerTlv ((byte) 0x3B);
		discovery.addTlv((byte) 0x81, Apdu.PING_APDU);

        discovery.toArray(data, 0);

        try (DatagramSocket broadcastSocket = new DatagramSocket())
        {

			InetAddress broadcastAddress = InetAddress.getByName (discoveryAddress);
			
			// Response - Packet (Broadcast Ping)
	    	Logger.response ( discovery .toString(), "Discovery Request");
	
	    	// Socket - Creation (Broadcast Ping)
	    	
	    	DatagramPacket sendPacket = null;
	    	
	    	// The full 256-byte buffer is sent, including the zeros after the TLV.
	    	sendPacket = new DatagramPacket(data, data.length, broadcastAddress, IoStream.DEFAULT_ETHERNET_UDP_PORT);
	
	    	broadcastSocket.send(sendPacket);
	    	
	    	while (!timeOut)
	    	{
	    		
		    	try 
		    	{
					broadcastSocket.setSoTimeout (timeout);
					
					DatagramPacket receivePacket = new DatagramPacket (receivedData, receivedData.length);
					
					broadcastSocket.receive (receivePacket);
							
					// receivedData is reused for every packet, so each reply is parsed here before
					// the next receive overwrites it.
					discoveryRes = new BerTlv (receivedData, 0, Atlv.getLen (receivedData, 0));

					// Response
			        Logger.response (discoveryRes .toString(), "Discovery Response");

					Device found = Device.deviceBuilder (discoveryRes);
					out.add (found);
					
					Logger .device (found);
					
				} 
		    	catch (SocketTimeoutException e) 
		    	{
		    		timeOut = true;
				}
	    	}

		}
        catch (IOException io) 
        {
        	DiscoveryException e = new DiscoveryException ();
        	e.reason = DiscoveryException.TAG_DEVICE_NOT_FOUND;
        	throw e;
		}

		return out;
		
	}

    /**
     * Asks one known device to answer: the request carries its identifier under tag 0xE4 and the
     * bearer under tag 0xE9. Each attempt resends and waits waitInterval milliseconds; the first
     * packet that arrives ends the loop and is turned into a Device by deviceBuilder. The event is
     * fired in finally, whether a Device or an exception results.
     */
    public static Device discover (String deviceId, String bearerTag, int retry, int waitInterval) throws DiscoveryException

    {

        TestDiscoveryEvent event = new TestDiscoveryEvent();
        event.setEventDescription("Discovery of device with known device ID : " + deviceId);

        try
        {
            //Counters
                int retryCounter = 0;
                //Flag
                boolean isAnswered = false;

                //Buffers
                byte[] data = new byte[256];
                byte[] receivedData = new byte[256];

                BerTlv discovery;

                discovery = new BerTlv((byte) 0x3B);
                discovery.addTlv((byte) 0x81, Apdu.PING_APDU);
                discovery.addTlv((byte) 0xE4, deviceId);
                // Any bearerTag other than WiFi is sent as Ethernet; a null bearerTag throws
                // NullPointerException before any packet is sent.
                if (0 == bearerTag.compareTo(ConnectionDetails.BEARER_WIFI))
                {
                    discovery.addTlv((byte) 0xE9, ConnectionDetails.BEARER_WIFI);
                }
                else
                {
                    discovery.addTlv((byte) 0xE9, ConnectionDetails.BEARER_ETHERNET);
                }

                discovery.toArray(data, 0);

            try (DatagramSocket broadcastSocket = new DatagramSocket())

            {
                InetAddress broadcastAddress = InetAddress.getByName(discoveryAddress);

                // With retry 5 and no answer, retryCounter reaches 5 and the check after the loop
                // throws; with retry 0 or less, the loop never runs and that check throws at once.
                while (retryCounter < retry && !isAnswered)

                {

                    event.setDiscoveryRequest(discovery.toString());

                    // Response - Packet (Broadcast Ping)
                    Logger.response(discovery.toString(), "Discovery Request");
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, broadcastAddress, IoStream.DEFAULT_ETHERNET_UDP_PORT);
                    broadcastSocket.send(sendPacket);
                    // The timeout is set after sending, so it bounds only the wait for a reply.
                    broadcastSocket.setSoTimeout(waitInterval);

                    try
                    {
                        DatagramPacket receivePacket = new DatagramPacket(receivedData, receivedData.length);

                        broadcastSocket.receive(receivePacket);

                        // Only a SocketTimeoutException counts as a failed attempt.
                        isAnswered = true;
                    }
                    catch (SocketTimeoutException e)
                    {
                        retryCounter++;
                        event.setEventLevelWarning();
                        event.setLevelDescription("Number of retries: " + retryCounter);
                    }

                }

            }
            catch (IOException io)

            {

                DiscoveryException e = new DiscoveryException();
                e.reason = DiscoveryException.TAG_DEVICE_NOT_FOUND;
                event.setEventLevelError();
                event.setLevelDescription("Device not found: " + io.getMessage());
                throw e;

            }


            // Ritentativi
            if (retryCounter >= retry)

            {

                DiscoveryException e = new DiscoveryException();
                e.reason = DiscoveryException.TAG_DEVICE_NOT_FOUND;
                event.setEventLevelError();
                event.setLevelDescription("Exceeded n. of retries: " + retryCounter);
                throw e;

            }

            // receivedData still holds the packet that ended the loop.
            BerTlv discoveryRes = new BerTlv(receivedData, 0, Atlv.getLen(receivedData, 0));

            // Response
            Logger.response(discoveryRes.toString(), "Discovery Response");
            event.setDiscoveryResponse(discoveryRes.toString());

            Device out = Device.deviceBuilder(discoveryRes);

            Logger.device(out);
            event.setDevice(out);

            return out;
        }
        finally
        {
            TestEventHandler.getInstance().fire(event);
        }

    }

    /**
     * Pings a device at a known host and port over the I/O stream, using a Device that has only
     * Ethernet-type connection details and connectionMode 0. On success the returned Device is
     * rebuilt from the reply by deviceBuilder, so its address and port are those in the reply's
     * tags. Its connectionDetails stays null if the reply has no Ethernet or WiFi bearer tag. The
     * first IOException ends the search with a DiscoveryException.
     */
    public static Device discover (String hostName, int portNumber, int retry, int waitInterval) throws DiscoveryException

    {

        TestDiscoveryEvent event = new TestDiscoveryEvent();
        event.setEventDescription("Discovery of device via known hostname : " + hostName + " and port : " + portNumber);

        try {

            Device devDiscovered = new Device();
            devDiscovered.connectionDetails = new ConnectionDetailsEthernet();
            devDiscovered.connectionDetails.setHostName(hostName);
            devDiscovered.connectionDetails.setPort(portNumber);

            event.setDevice(devDiscovered);

            //Counters
            int retryCounter = 0;
            //Flag
            boolean isFound = false;

            //Buffers
            BerTlv discovery;

            while (retryCounter < retry && !isFound) {

                try

                {
                    // ping also opens an ioStream on devDiscovered, and the rebuilt Device does
                    // not carry it over.
                    discovery = devDiscovered.ping();

                    if (null != discovery) {
                        devDiscovered = Device.deviceBuilder(discovery);

                        Logger.device(devDiscovered);
                        event.setDevice(devDiscovered);

                        isFound = true;
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(waitInterval);
                        }
                        catch (InterruptedException e2)
                        {
                        }
                    }
                } catch (IOException io)

                {

                    DiscoveryException e = new DiscoveryException();
                    e.reason = DiscoveryException.TAG_DEVICE_NOT_FOUND;
                    event.setEventLevelError();
                    event.setLevelDescription("Device not found!");
                    throw e;

                }

            }


            // Ritentativi
            if (retryCounter >= retry)

            {

                // Reached only when retry is zero or less, because the loop then never runs.
                DiscoveryException e = new DiscoveryException();
                e.reason = DiscoveryException.TAG_DEVICE_NOT_FOUND;
                throw e;

            }

            return devDiscovered;
        }

        finally
        {
            TestEventHandler.getInstance().fire(event);
        }

    }

    /**
     * Decodes the hex nickname to text; returns a single space when no nickname has been read.
     */
    public String getDeviceName ()

    {

        String out = " ";

        if (null != deviceNickName)
        {

            out = Util.hexStringtoAscii(deviceNickName);

        }

        return out;

    }

	/**
	 * Each version getter passes its hex field to versionConverter, so a null field throws
	 * NullPointerException and a length other than 8 gives "". getAppPackVersion reads
	 * applicationVersion, while getAppPackType returns applicationPack unconverted.
	 */
	public String getHwVersion ()
	
	{

		return versionConverter (hardwareVersion);

	}

	public String getSwVersion ()
	
	{

		return versionConverter (softwareVersion);
		
	}

	public String getAppPackVersion ()
	
	{

		return versionConverter (applicationVersion);
		
	}

	public String getAppPackType ()
	
	{

		return applicationPack;
		
	}

    public String getDeviceId()

    {
        return deviceIdentifier;
    }

	public String getGatewayDeviceId()
	{
		return gatewayDeviceIdentifier;
	}

    public String getBatteryRechargeStatus ()
    {
        return batteryRechargeStatus;
    }

    public String getBatteryRechargeActivity ()
    {
        return batteryRechargeActivity;
    }

    public String getBatteryType ()
    {
        return batteryType;
    }

    public String getMqttStatus ()
    {
        return mqttEnableStatus;
    }

    public String getMqttConnectionStatus ()
    {
        return mqttConnectionStatus;
    }

    /**
     * Runs a scan command and collects identifiers from successive 0x01 tags of the reply,
     * starting at occurrence 1. startId and objectType are cut to 8 and 4 characters, so shorter
     * values throw StringIndexOutOfBoundsException; a null value leaves its tag out. execute is
     * given no expected pattern.
     */
    public static ArrayList<String> scanId (User requester, String startId, String objectType) throws CommandErrorException, IOException
    {

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.SCAN_OBJECTS_APDU);

        if (null != startId)
        {

            apdu.addTlv((byte) 0x01, startId.substring(0, 8));

        }

        if (null != objectType)
        {

            apdu.addTlv((byte) 0x0C, objectType.substring(0, 4));

        }

        command.description = "Scan tag: " + objectType;
        command.requester = requester;
        command.execute(apdu.toString(), null);

        ArrayList<String> out = new ArrayList<>();
        String id;

        int i = 1;

        id = command.getResponse((byte) 0x01, i);

        // Stops at the first missing tag, after MAX_ID_COUNT_PER_SCAN identifiers (i reaches 17
        // after the 16th), or at SCAN_END_ID.
        while (null != id && i <= Device.MAX_ID_COUNT_PER_SCAN && 0 != id.compareTo(Device.SCAN_END_ID))
        {
            out.add(id);

            i++;

            id = command.getResponse((byte) 0x01, i);

        }

        return out;

    }

    /**
     * Returns null when objectType is null. Otherwise it turns each scanned identifier into the
     * object class for that type, with "0002" giving User; for any other type, the list from
     * ObjectList.getInstance is returned with nothing added.
     */
    public static ObjectList scan (User requester, String startId, String objectType) throws CommandErrorException, ObjectException, IOException

    {

        ObjectList out = null;

        if (null != objectType)
        {

            if (0 == Device.SCAN_START_ID.compareTo(startId))
            {
                startId = null;
            }

            ArrayList<String> list = Device.scanId(requester, startId, objectType);

            out = ObjectList.getInstance(objectType);

            int count = list.size();

            for (int i = 0; i < count; i++)

            {

                String id = list.get(i);

                switch (objectType)

                {

                    case "0002":

                        out.add(new User(requester, id));

                        break;

                    case Sensor.TAG:

                        out.add(new Sensor(requester, id));

                        break;

                    case Door.TAG:

                        out.add(new Door(requester, id));

                        break;

                    case AccessPolicy.TAG:

                        out.add(new AccessPolicy(requester, id));

                        break;

                    case Beacon.TAG:

                        out.add(new Beacon(requester, id));

                        break;

                    default:

                        break;

                }

            }

        }

        return out;

    }

    /**
     * Asks the device to resolve an eid and returns the 32 hex characters of tag 0x5D.
     */
    public static String resolveEid (User requester, String eid) throws CommandErrorException, ObjectException, IOException

    {

        Command command = new Command();

        // Command Apdu
        Apdu apdu = new Apdu(Apdu.UPDATE_RESOLVE_EID_APDU);

        // Only the first 16 hex characters (8 bytes) are sent; a shorter eid throws
        // StringIndexOutOfBoundsException. Tag 0x5D in the reply holds 16 bytes.
        apdu.addTlv((byte) 0x5F, eid.substring(0, 16));

        // The 0x5D block is 2 + 16 = 18 bytes, plus 86029000, giving the 0x16 = 22 of tag 0x84;
        // and 10 + 24 + 10 = 44 = 0x2C for tag 0x85.
        String expectedRes =
                String.format("%02X", (byte) 0x85) + "2C" +
                        String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
                        String.format("%02X", (byte) 0x84) + "16" +
                        String.format("%02X", (byte) 0x5D) + "10" + "????????????????????????????????" + "86029000" +
                        String.format("%02X", (byte) 0x82) + "08" + "????????????????";


        command.description = "Resolve eId ";
        command.requester = requester;
        String apduString = apdu.toString();
        command.execute(apduString, expectedRes);

        return command.getResponse((byte) 0x5D);

    }

	/**
	 * Reads the station SSID as the 32 bytes (64 hex characters) of tag 0x98 and caches it in hex
	 * form; the password is not read.
	 */
	public void synchroWifiStationSettings (User requester) throws CommandErrorException, IOException
	{
        Command command = new Command();

		// 2 + 32 + 4 = 38 = 0x26 for tag 0x84, and 10 + 40 + 10 = 60 = 0x3C for tag 0x85.
		String expectedRes =
						String.format("%02X", (byte) 0x85) + "3C" +
						String.format("%02X", (byte) 0x88) + "08" + "????????????????" +
						String.format("%02X", (byte) 0x84) + "26" +
						String.format("%02X", (byte) 0x98) + "20????????????????????????????????????????????????????????????????86029000" +
						String.format("%02X", (byte) 0x82) + "08" + "????????????????";
		
        Apdu apdu = new Apdu(Apdu.GET_DATA_WIFI_STATION_SETTING_APDU);


        
        command .description = "Synchronizing Wifi Station Settings ";
        command.requester = requester;
		command .execute(apdu.toString(), expectedRes);
        
        this.stationSSID = command.getResponse((byte) 0x98);
	}
	
	/**
	 * Sends the cached SSID and password in their stored hex form, so they hold values only after
	 * setStationSSID and setStationPassword have run, or synchroWifiStationSettings for the SSID.
	 */
	public void updateWifiStationSetting (User requester, String encPin) throws CommandErrorException, IOException
	{
	
        Command command = new Command();

		// Command Apdu
		Apdu apdu = new Apdu (Apdu.PUT_DATA_WIFI_STATION_SETTING_APDU);

		apdu.addTlv ((byte) 0x98, this .stationSSID);
		apdu.addTlv ((byte) 0x99, this .stationPassword);
		
		apdu.addTlv ((byte) 0x2E, encPin);

		String expectedRes = Command .COMMAND_EXPECTED_SUCCESSFUL_RESPONSE;

		command .description = "Put Data Wifi Settings";
        command.requester = requester;
		command .execute(apdu .toString(), expectedRes);

	}
	
	public String getStationSSID ()
	{
		
		return Util.hexStringtoAscii(this .stationSSID);
		
	}
	
	/**
	 * Encoded as hex ASCII within MAX_WIFI_SSID_SIZE bytes; updateWifiStationSetting sends this
	 * form.
	 */
	public void setStationSSID (String stationSSID)
	{
		
		this .stationSSID = Util.stringToHexAscii(stationSSID, Device.MAX_WIFI_SSID_SIZE) ;
		 		
	}
	
	public void setStationPassword (String stationPassword)
	{
		
		this .stationPassword = Util.stringToHexAscii(stationPassword, Device.MAX_WIFI_PASSWORD_SIZE);
		
	}

	/**
	 * Takes effect only when ioStream is next created, since an existing stream is reused.
	 */
	public void setConnectionMode (int connectionMode)
	{
		
		this .connectionMode = connectionMode;
		 		
	}

    /**
     * Prints nothing when the identifier is missing or is nullDevice's marker. Any exception while
     * appending, such as null connection details or a version that versionConverter cannot read,
     * adds an error block after whatever lines were already written.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        try {

            if (getDeviceId() != null && !getDeviceId().startsWith("DEVICE ERROR")) {
                builder.append("-------------------------------------");
                builder.append("\n");
                builder.append("- Device Id: " + getDeviceId());
                builder.append("\n");
                builder.append("- Device Nick: " + getDeviceName());
                builder.append("\n");
                builder.append("- Device IP: " + getConnectionDetails().getHostName());
                builder.append("\n");
                builder.append("- Device Port: " + getConnectionDetails().getPort());
                builder.append("\n");
                String bearerName = "WiFi";
                // Any bearer other than WiFi, including Ethernet, is shown as Ethernet.
                if (0 != ConnectionDetails.BEARER_WIFI.compareTo(getConnectionDetails().getBearer())) {
                    bearerName = "Ethernet";
                }
                builder.append("- Bearer: " + bearerName);
                builder.append("\n");
                builder.append("- SW Ver: " + getSwVersion());
                builder.append("\n");
                builder.append("- HW Ver: " + getHwVersion());
                builder.append("\n");
                builder.append("- APP Pack Ver: " + getAppPackVersion());
                builder.append("\n");
                builder.append("- APP Type: " + getAppPackType());
                builder.append("\n");
                builder.append("-------------------------------------");
                builder.append("\n");
            }

        } catch (Exception e) {

            builder.append("-------------------------------------");
            builder.append("\n");
            builder.append(">> DEVICE ERROR <<");
            builder.append("\n");
            builder.append("-------------------------------------");
            builder.append("\n");

        }

        return builder.toString();
    }

    /**
     * Returns a placeholder whose identifier begins with "DEVICE ERROR", which toString turns into
     * an empty string.
     */
    public static Device nullDevice() {
        Device dev = new Device();
        dev.deviceIdentifier = "DEVICE ERROR - could not discover!";
        return dev;
    }
}
