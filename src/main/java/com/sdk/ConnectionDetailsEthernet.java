/*
 * Connection details preset to the Ethernet bearer code at construction.
 */
package com.sdk;

public class ConnectionDetailsEthernet extends ConnectionDetails {

	public ConnectionDetailsEthernet() {
		setBearer(BEARER_ETHERNET);
	}
}
