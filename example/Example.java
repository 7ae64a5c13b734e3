import com.connection.Environment;
import com.connection.ServiceConnectionWithMqtt;
import com.dradadex.TestCase;
import com.dradadex.TestEventHandler;
import com.dradadex.TestUnit;
import com.sdk.Device;
import com.sdk.DeviceLogger;
import com.sdk.Door;
import com.sdk.LogEntry;
import com.sdk.Logger;
import com.sdk.RemoteAuthenticator;
import com.sdk.SuperA;
import com.service.Password;
import com.service.ServiceConnection;
import com.service.ServiceUser;

/**
 * Uses the library against the stand-ins that the README starts: discovers the device, reads it,
 * works a door, reads the log, talks to the REST service, sends a command through the MQTT broker
 * and writes a test report of it all.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Logger.details = Logger.LOG_OFF;
		Device.discoveryAddress = "127.0.0.1";
		TestUnit report = new TestUnit();
		report.setTestTitle("Example");
		TestCase local = new TestCase("Device over Ethernet");
		TestEventHandler.getInstance().subscribe(local);

		Device device = Device.discover(2000).get(0);
		report.setDevice(device);
		device.startCommandSession();
		SuperA superA = new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, device);
		System.out.println("Found " + device.getDeviceId() + " '" + device.getDeviceName() + "' at " + device.getConnectionDetails().getHostName() + ":"
				+ device.getConnectionDetails().getPort() + ", versions " + device.getHwVersion() + " / " + device.getSwVersion());
		System.out.println("Vcc " + device.getVcc(superA) + " V, chip " + device.getMicroTemperature(superA) + " C, battery "
				+ device.getBatteryVoltage(superA) + " mV");

		Door door = new Door(superA);
		System.out.println("Door " + door.getObjectId() + " output after switching on: " + door.setOutput(superA, Door.DOOR_COMMAND_SWITCH_ON));
		door.delete(superA);

		int last = DeviceLogger.getLastEntryIndex(superA);
		for (LogEntry entry : DeviceLogger.getEntries(superA, Math.max(0, last - 2), Math.min(3, last + 1))) {
			System.out.println("Log: event " + entry.event + " on " + entry.objectId + " by " + entry.requesterId + " at " + entry.getDate() + " " + entry.getTime());
		}
		device.completeCommandSession();
		TestEventHandler.getInstance().unsubscribe(local);
		local.testCompleted(true, "device read and door worked");
		report.addTestCase(local);

		TestCase remote = new TestCase("Service and MQTT");
		TestEventHandler.getInstance().subscribe(remote);
		String home = "https://localhost:8443/api/";
		ServiceConnection.setHomeUrl(home);
		ServiceConnection service = new ServiceConnection();
		service.setUsername("alice");
		service.setPassword(new Password("alice-password", "alice").getAuthenticationKey());
		System.out.println("Token for " + service.getJWT().getSubject() + ", client id " + new ServiceUser("alice", service).getClientId());

		ServiceConnectionWithMqtt mqtt = new ServiceConnectionWithMqtt("alice", new Password("alice-password", "alice").getAuthenticationKey(),
				new Environment(home, "127.0.0.1", 8883, true));
		Device overMqtt = mqtt.getRemoteDeviceInstance(device.getDeviceId());
		overMqtt.startCommandSession();
		System.out.println("Over MQTT: Vcc " + overMqtt.getVcc(new SuperA(RemoteAuthenticator.SUPERA_INITIAL_KEY, overMqtt)) + " V");
		overMqtt.completeCommandSession();
		TestEventHandler.getInstance().unsubscribe(remote);
		remote.testCompleted(true, "token, client id and a command over MQTT");
		report.addTestCase(remote);

		report.testCompleted(true, "example finished");
		System.out.println("Report of " + report.getTestCaseList().size() + " cases written under " + report.LOGFILE_PATH);
		System.exit(0);
	}
}
