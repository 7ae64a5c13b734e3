package com.sdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * This class represents an abstract connection used by the SDK library to communicate with a credential.
 * An IoStream must extend this IoStream class and implement the methods defined below.
 */

public abstract class IoStream implements Serializable{

	//Constants used to create SE_CON_DETAILS string adequately
	/**
	 * Port to connect to the credential using Ethernet
	 */
	public static final int DEFAULT_ETHERNET_TCP_IP_PORT = 81;
	/**
	 * Default endpoints. IoStreamEthernet falls back to DEFAULT_ETHERNET_IP and
	 * DEFAULT_ETHERNET_TCP_IP_PORT when the connection details carry no host name.
	 */
	public static final int DEFAULT_ETHERNET_UDP_PORT = 230;
	public static final String DEFAULT_IP_WIFI_STATION = "192.168.4.1";
	public static final String DEFAULT_ETHERNET_IP = "192.168.1.53";

	/**
	 * Values for the mode argument that IoStreamFactory passes to each stream constructor.
	 */
	public static final int PROGRAMMATIC_BEGIN_SESSION = 0;
	public static final int AUTOMATIC_BEGIN_SESSION = 1;
	public static final int SINGLE_SEND_AND_RECEIVE = 2;

	/**
	 * Function used to start a communication with the credential.
	 *
	 * @throws IoStreamException if the connection fails (generic case)
	 * @throws IOException if an invalid address is given
	 */
	public abstract void beginIoSession() throws IoStreamException, IOException;

	/**
	 * Function to Send and Receive responses from the credential.
	 *
	 * @param outBuff Buffer containing the Command APDU (not null)
	 * @param outBuffOffset offset in buffer
	 * @param len length of buffer
	 * @param inBuff Buffer that will contain the credential's response (not null)
	 * @param inBuffOffset offset in buffer
	 *
	 * @return Length of the response of the credential
	 *
	 * @throws IoStreamException if the operation fails because there is an error in the communication (generic case)
	 * @throws IOException when IO error occurs
	 */
	public abstract int sendAndReceive(byte [] outBuff, int outBuffOffset, int len,
			byte [] inBuff, int inBuffOffset) throws IoStreamException, IOException;

	/**
	 * Function used to complete a communication with the credential.<BR>
	 *
	 * @throws IoStreamException if the operation fails because there is an error in the communication (generic case)
	 * @throws IOException when IO error occurs
	 */
	public abstract void completeIoSession() throws IoStreamException, IOException;

}
