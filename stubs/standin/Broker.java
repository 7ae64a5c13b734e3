package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BiPredicate;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Part of the stand-ins (stubs/): the real Moquette broker on loopback, with a plain and a TLS
 * listener, and the device stand-in's MQTT side. Each PUBLISH on
 * {@code <deviceId>/<clientId>/command} is one device exchange, answered with one PUBLISH on
 * {@code <deviceId>/<clientId>/response}.
 *
 * Clients reach Moquette through a relay that passes their bytes on a few milliseconds late:
 * Moquette 0.17 marks a connection connected only once its CONNACK is out, and drops one whose
 * SUBSCRIBE, sent at once on the CONNACK, is read before that.
 */
public class Broker implements AutoCloseable {
	private static final int LATE_MS = 5;
	private final Server server = new Server();
	private final List<ServerSocket> relays = new ArrayList<>();

	/**
	 * @param host     address to listen on
	 * @param port     plain MQTT port
	 * @param sslPort  MQTT over TLS port
	 * @param accept   which user name and password may connect
	 * @param device   the device stand-in that answers commands, or null for none
	 */
	public Broker(String host, int port, int sslPort, BiPredicate<String, String> accept, DeviceStandIn device) throws IOException {
		Certificate.ensure();
		Properties p = new Properties();
		p.setProperty("host", host);
		p.setProperty("port", Integer.toString(relay(host, port)));
		p.setProperty("ssl_port", Integer.toString(relay(host, sslPort)));
		p.setProperty("telemetry_enabled", "false");
		p.setProperty("jks_path", Certificate.KEY_STORE.getAbsolutePath());
		p.setProperty("key_store_type", "pkcs12");
		p.setProperty("key_store_password", Certificate.PASSWORD);
		p.setProperty("key_manager_password", Certificate.PASSWORD);
		p.setProperty("allow_anonymous", "false");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("websocket_port", "disabled");
		List<AbstractInterceptHandler> handlers = null == device ? List.of() : List.of(new Bridge(device));
		server.startServer(new MemoryConfig(p), handlers, null,
				(clientId, user, password) -> null != password && accept.test(user, new String(password, StandardCharsets.UTF_8)), null);
	}

	@Override
	public void close() {
		for (ServerSocket relay : relays) {
			try {
				relay.close();
			} catch (IOException e) {
				// already closed
			}
		}
		server.stopServer();
	}

	/** Listens on port and relays each client to a free port of Moquette's, which it returns. */
	private int relay(String host, int port) throws IOException {
		ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(host));
		relays.add(listener);
		int to;
		try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getByName(host))) {
			to = free.getLocalPort();
		}
		DeviceStandIn.start("broker-relay", () -> {
			while (!listener.isClosed()) {
				try {
					Socket client = listener.accept();
					Socket broker = new Socket(host, to);
					DeviceStandIn.start("broker-relay", () -> pump(broker, client, 0));
					DeviceStandIn.start("broker-relay", () -> pump(client, broker, LATE_MS));
				} catch (IOException e) {
					// closed, or a client that went at once
				}
			}
		});
		return to;
	}

	private static void pump(Socket from, Socket to, int lateMs) {
		byte[] buffer = new byte[4096];
		try (from; to) {
			for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
				Thread.sleep(lateMs);
				to.getOutputStream().write(buffer, 0, n);
			}
		} catch (IOException | InterruptedException e) {
			// either side closed
		}
	}

	private final class Bridge extends AbstractInterceptHandler {
		private final DeviceStandIn device;

		Bridge(DeviceStandIn device) {
			this.device = device;
		}

		@Override
		public String getID() {
			return "device-stand-in";
		}

		@Override
		public void onPublish(InterceptPublishMessage message) {
			String[] topic = message.getTopicName().split("/");
			if (3 == topic.length && "command".equals(topic[2]) && topic[0].equals(device.getDevice().id)) {
				byte[] reply = device.exchange(ByteBufUtil.getBytes(message.getPayload()));
				if (null != reply) {
					server.internalPublish(MqttMessageBuilders.publish().topicName(topic[0] + "/" + topic[1] + "/response").retained(false)
							.qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.wrappedBuffer(reply)).build(), "device-stand-in");
				}
			}
		}

		@Override
		public void onSessionLoopError(Throwable error) {
		}
	}
}
