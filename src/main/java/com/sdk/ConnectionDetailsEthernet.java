package com.sdk;

public class ConnectionDetailsEthernet extends ConnectionDetails {
}
