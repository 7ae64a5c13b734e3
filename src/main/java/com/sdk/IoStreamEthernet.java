package com.sdk;

import com.dradadex.TestEvent;
import com.dradadex.TestEventHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 *
 * IoStreamEthernet extends the abstract IoStream class to handle a TCP/IP connection
 *
 */
public class IoStreamEthernet extends IoStream
{
	private Socket commandSocket;
	private DataOutputStream out;
	private DataInputStream in;
	/**
	 * Both values are always replaced in the constructor, either from the connection details or
	 * from the IoStream defaults.
	 */
	private String hostName = DEFAULT_ETHERNET_IP;
	private int portNumber = DEFAULT_ETHERNET_TCP_IP_PORT;
	public static final int READ_TIMEOUT_10S = 10000;
	public static final int READ_TIMEOUT_5S = 5000;
	public static final int READ_NO_TIMEOUT = 0;
	public static final int MAX_RETRIES = 2;

	/**
	 * Sets Default Connection parameters
	 */
	private void setDefaultConnectionParameters()
	{
		hostName = DEFAULT_ETHERNET_IP;
		portNumber = DEFAULT_ETHERNET_TCP_IP_PORT;
	}

	/**
	 * Constructor, extending IoStream super class.
	 * The Constructor checks the existence of Connection Details (Host Name and Port number) to connect to the credential,
	 * and sets the default ones otherwise.
	 *
	 * @param connectionDetails connection details to connect to the credential, such as: hostname and port
	 */
	public IoStreamEthernet(ConnectionDetails connectionDetails, int mode)
	{
		// Port is taken from the details only when a host name is present. Otherwise both host and
		// port fall back to defaults together.
		if ( (null != connectionDetails) && (null != connectionDetails.getHostName()) )
		{
			hostName = connectionDetails.getHostName();
			portNumber = connectionDetails.getPort();
		}
		else
		{
			setDefaultConnectionParameters();
		}

	}

	/**
	 * Function used to start a communication with the credential.
	 * It does nothing for this class
	 *
	 * @throws IoStreamException if the operation connection fails (generic case)
	 * @throws IOException if error occurs
	 */
	@Override
	public void beginIoSession() throws IoStreamException, IOException{
	}

	/**
	 * Function to Send and Receive responses from the credential.
	 *
	 * @param outBuff Buffer containing the Command APDU (not null)
	 * @param outBuffOffset Offset in Buffer of the Command APDU
	 * @param len Length of L fields of the Command APDU
	 * @param inBuff Buffer that will contain the credential's response (not null)
	 * @param inBuffOffset Offset at the Buffer that will contain response
	 *
	 * @return Length of the APDU response by the credential
	 *
	 * @throws IoStreamException if the operation fails because there is an error in the communication (generic case)
	 * @throws IOException if error occurs
	 */
	@Override
	public int sendAndReceive(byte [] outBuff, int outBuffOffset, int len, byte [] inBuff, int inBuffOffset) throws IoStreamException, IOException {
		int res;
		int retry = 0;
		int status = -1;

		// At most MAX_RETRIES attempts (two). Each attempt opens a fresh connection, and the loop
		// stops at the first read that returns data.
		while ( (retry < MAX_RETRIES) && ((status) < 0) )
		{
			try {
				status = -1;
				commandSocket = new Socket();
				commandSocket.connect(new InetSocketAddress(hostName, portNumber), READ_TIMEOUT_10S);
				if (!commandSocket.isConnected())
					throw new IOException();
				out = new DataOutputStream(commandSocket.getOutputStream());
				in = new DataInputStream(commandSocket.getInputStream());
				// Always writes 256 bytes starting at outBuffOffset, so outBuff must hold at least
				// outBuffOffset + 256 bytes.
				out.write(outBuff, outBuffOffset, 256);
				out.flush();
				commandSocket.setSoTimeout(READ_TIMEOUT_10S);
				// A single read, limited to 256 bytes, with a 10 second timeout. A timeout throws
				// and counts as a failed attempt.
				status = in.read(inBuff, inBuffOffset, 256);

				if (status < 0)
					throw new IOException();

			} catch (IOException e) {
				retry++;
			}
			finally
			{
				// Everything is closed and cleared after every attempt, successful or not, so no
				// connection survives between calls.
				if (null != out)
					out.close();
				if (null != in)
					in.close();
				if (null != commandSocket)
					commandSocket.close();
				out = null;
				in = null;
				commandSocket = null;
			}
			try {
				// A 15 ms pause follows every attempt. An interrupt during the pause is ignored.
				Thread.sleep(15);
			} catch (InterruptedException e) {}

			// This also fires after a later attempt succeeds, once any earlier attempt has failed.
			if (retry > 0)
			{
				Logger.detail("###################################### Retry: "+ retry +" (\"######################################");
				TestEvent retryEvent = new TestEvent();
				retryEvent.setEventLevelWarning();
				retryEvent.setLevelDescription(" Retry: "+ retry);
				TestEventHandler.getInstance().fire(retryEvent);
			}
		}

		// every attempt failed when retry reached MAX_RETRIES
		if ((retry < MAX_RETRIES) && (0 != inBuff[inBuffOffset]) && (0 != inBuff[inBuffOffset + 1]))
		{
			res = TLV.getTLVFUllSize(inBuff, inBuffOffset);
		}
		else
		{
			throw new IOException();
		}
		return res;

	}

	/**
	 * Function used to complete a communication with the credential.
	 * It does nothing for this class
	 *
	 * @throws IoStreamException if the operation fails because there is an error in the communication (generic case)
	 * @throws IOException if error occurs
	 */
	@Override
	public void completeIoSession() throws IoStreamException, IOException{
	}

}
