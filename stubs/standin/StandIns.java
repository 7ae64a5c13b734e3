package standin;

import com.sdk.RemoteAuthenticator;

/**
 * Part of the stand-ins (stubs/), not the device or the service: starts them on one address
 * (loopback by default) until the process is stopped: the device stand-in (TCP and UDP discovery)
 * with its MQTT side in the Moquette broker, and the REST service stand-in. The broker accepts the user device-user / device-pass and any user with a
 * token from the service stand-in.
 *
 * Arguments, all optional: bind address, device TCP port, device id, SuperA pass phrase, user id,
 * user pass phrase.
 */
public final class StandIns {
	public static final int MQTT_PORT = 1883;
	public static final int MQTT_TLS_PORT = 8883;
	public static final int SERVICE_PORT = 8443;

	private StandIns() {
	}

	public static void main(String[] args) throws Exception {
		String host = arg(args, 0, "127.0.0.1");
		int port = Integer.parseInt(arg(args, 1, "8081"));
		String id = arg(args, 2, "0102030405060708");
		DeviceStandIn.Dev state = new DeviceStandIn.Dev(id, "Stand-in", arg(args, 3, RemoteAuthenticator.SUPERA_INITIAL_KEY))
				.addUser(arg(args, 4, "00000010"), arg(args, 5, "user-pass"), "02", "User")
				.addExtension(new DeviceStandIn.Dev("1112131415161718", "Extension", RemoteAuthenticator.SUPERA_INITIAL_KEY));
		DeviceStandIn device = new DeviceStandIn(host, port, DeviceStandIn.DISCOVERY_PORT, state);
		ServiceStandIn service = new ServiceStandIn(host, SERVICE_PORT, ServiceStandIn.DATA);
		new Broker(host, MQTT_PORT, MQTT_TLS_PORT, (user, password) -> ("device-user".equals(user) && "device-pass".equals(password))
				|| service.isValidToken(user, password), device);
		System.out.println("Device stand-in " + id + ": TCP " + host + ":" + port + ", discovery UDP " + host + ":" + DeviceStandIn.DISCOVERY_PORT);
		System.out.println("MQTT broker (Moquette): " + host + ":" + MQTT_PORT + ", TLS " + host + ":" + MQTT_TLS_PORT);
		System.out.println("REST service stand-in, home URL: " + service.getHomeUrl());
		System.out.println("Trust store for TLS clients: " + Certificate.TRUST_STORE.getAbsolutePath() + " (password "
				+ Certificate.PASSWORD + ")");
		Thread.currentThread().join();
	}

	private static String arg(String[] args, int i, String fallback) {
		return args.length > i ? args[i] : fallback;
	}
}
