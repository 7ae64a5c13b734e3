package com.sdk;

/**
 * This class represents a factory to create IoStream objects
 *
 */
public class IoStreamFactory {


	/**
	 * Only the static getInstance is used, so no instances are made.
	 */
	private IoStreamFactory(){

	}
	/**
	 * Function to create and obtain an IoStream object from the factory
	 *
	 * @param connectionDetails connection details to connect to the credential, such as: hostname, port or network
	 * @param mode set IoStream mode
	 * @return An IoStream object (never null)
	 * @throws IoStreamException if the requested IoStream does not exist
	 */
	public static IoStream getInstance(ConnectionDetails connectionDetails, int mode) throws IoStreamException{
		IoStream out;
		// The Ethernet bearer selects Ethernet and the MQTT bearer selects MQTT; the match is exact.
		// connectionDetails must not be null here.
		if(0 == connectionDetails.getBearer().compareTo(ConnectionDetails.BEARER_ETHERNET))
		{
			out = new IoStreamEthernet(connectionDetails, mode);
		}
		else if(0 == connectionDetails.getBearer().compareTo(ConnectionDetails.BEARER_MQTT_OVER_ETHERNET))
		{
			out = new IoStreamMQTT(connectionDetails, mode);
		}
		else
		{
			throw new IoStreamException(IoStreamException.IOSTREAM_EXCEPTION_NO_SUCH_BEARER);
		}
		return out;
	}
}
