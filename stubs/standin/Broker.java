package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 */
public class Broker implements AutoCloseable {
	private final Server server = new Server();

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
		p.setProperty("port", Integer.toString(port));
		p.setProperty("ssl_port", Integer.toString(sslPort));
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
		server.stopServer();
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
