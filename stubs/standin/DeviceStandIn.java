package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sdk.DeviceKeys;
import com.sdk.RemoteAuthenticator;
import com.sdk.Util;

/**
 * A stand-in for the access-control device, not the device. It answers the SDK's exchanges over
 * TCP (one connection per exchange, 256 bytes in, the reply in one piece), discovery over UDP, and
 * whatever a bridge hands to {@link #exchange(byte[])}. It keeps the device in memory: identity,
 * versions, clock, settings, telemetry, an object store keyed by 4-byte id, the users' keys, PINs
 * and transaction counters, and the event log. Extension devices behind it are further devices
 * with their own state, reached through tag E4.
 *
 * Beacon ephemeral ids (EID) are computed in one plain way: the first 8 bytes of
 * AES-128(identity key, counter as 4 bytes big-endian followed by 12 zero bytes).
 *
 * Function blocks and state machines are computed in one plain way too, when their output is read.
 * An input's value is 1 when its object's output is not zero (a sensor's as measured now, any
 * other object's last output, E2), else 0; an input that is not set is 0. Input i (1-based) is bit
 * i-1 of the input number n. A function block's output is bit (15 - n) of its 16-bit function
 * (tag 66), from its 4 inputs. A state machine, in state 0 when created, takes n from its 8
 * inputs, moves to the state in nibble n of the state-transition line (tag 68) of its current
 * state, and outputs nibble n of the output-function line (tag 69) of its new state. Nibble n is
 * the high nibble of byte n/2 when n is even, the low one when odd. Timers are stored, not run.
 */
public class DeviceStandIn implements Closeable {
	public static final int DISCOVERY_PORT = 230;

	private final InetAddress address;
	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final Dev device;
	private volatile boolean running = true;

	/**
	 * @param bind     address to listen on (loopback in tests)
	 * @param tcpPort  TCP port of the command exchange, 0 for any free port
	 * @param udpPort  discovery port, DISCOVERY_PORT as the SDK sends to, or -1 for none
	 * @param device   the device's state
	 */
	public DeviceStandIn(String bind, int tcpPort, int udpPort, Dev device) throws IOException {
		this.address = InetAddress.getByName(bind);
		this.device = device;
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(address, tcpPort));
		udp = udpPort < 0 ? null : new DatagramSocket(new InetSocketAddress(address, udpPort));
		start("device-stand-in", this::serveTcp);
		if (null != udp) {
			start("device-stand-in", this::serveUdp);
		}
	}

	public Dev getDevice() {
		return device;
	}

	public int getPort() {
		return tcp.getLocalPort();
	}

	/** Runs r on a daemon thread of that name. */
	static void start(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void serveTcp() {
		while (running) {
			try (Socket s = tcp.accept()) {
				byte[] request = new byte[256];
				new DataInputStream(s.getInputStream()).readFully(request);
				byte[] reply = exchange(request);
				if (null != reply) {
					OutputStream out = s.getOutputStream();
					out.write(reply);
					out.flush();
				}
			} catch (IOException e) {
				// a broken exchange ends; the SDK tries again
			}
		}
	}

	private void serveUdp() {
		byte[] buffer = new byte[256];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				byte[] reply = exchange(Arrays.copyOf(p.getData(), p.getLength()));
				if (null != reply) {
					udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		running = false;
		tcp.close();
		if (null != udp) {
			udp.close();
		}
	}

	/**
	 * One exchange: a ping or discovery request, or a secure command. Returns the reply, or null
	 * where the device stays silent (a discovery for another device id).
	 */
	public synchronized byte[] exchange(byte[] request) {
		List<Tlv> top = Tlv.parse(request, 0, request.length);
		Dev target = device;
		Tlv e4 = Tlv.find(top, 0xE4);
		if (null != e4) {
			target = device.extensions.get(Util.bytesToHexString(e4.value));
			if (null == target) {
				return Tlv.of(0xE0, hex("6AF9"));
			}
		}
		if (!top.isEmpty() && 0x3B == top.get(0).tag) {
			Tlv wanted = Tlv.find(Tlv.parse(top.get(0).value, 0, top.get(0).value.length), 0xE4);
			if (null != wanted && !Util.bytesToHexString(wanted.value).equals(device.id)) {
				return null;
			}
			return target.pingReply(address.getAddress(), getPort());
		}
		return target.secure(top);
	}

	static byte[] hex(String s) {
		return Util.stringToHexByte(s);
	}

	static byte[] int4(long v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static long toLong(byte[] v) {
		long out = 0;
		for (byte b : v) {
			out = (out << 8) | (b & 0xFF);
		}
		return out;
	}

	static byte bcd(int v) {
		return (byte) (((v / 10) << 4) | (v % 10));
	}

	static int unbcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}

	/** A tag, a one-byte length and a value. */
	static final class Tlv {
		final int tag;
		final byte[] value;

		Tlv(int tag, byte[] value) {
			this.tag = tag;
			this.value = value;
		}

		/** The TLVs from offset up to the end or to a zero tag byte. */
		static List<Tlv> parse(byte[] data, int offset, int end) {
			List<Tlv> out = new ArrayList<>();
			int i = offset;
			while (i + 1 < end && 0 != data[i]) {
				int len = data[i + 1] & 0xFF;
				out.add(new Tlv(data[i] & 0xFF, Arrays.copyOfRange(data, i + 2, Math.min(i + 2 + len, end))));
				i += 2 + len;
			}
			return out;
		}

		static Tlv find(List<Tlv> list, int tag) {
			for (Tlv t : list) {
				if (t.tag == tag) {
					return t;
				}
			}
			return null;
		}

		static byte[] of(int tag, byte[] value) {
			byte[] out = new byte[value.length + 2];
			out[0] = (byte) tag;
			out[1] = (byte) value.length;
			System.arraycopy(value, 0, out, 2, value.length);
			return out;
		}
	}

	/** An answer other than 9000. */
	static final class Sw extends RuntimeException {
		final String sw;

		Sw(String sw) {
			super(sw, null, false, false);
			this.sw = sw;
		}
	}

	/** An object: its type code and its fields by tag. */
	static final class Obj {
		final String type;
		final Map<Integer, byte[]> fields = new HashMap<>();
		/** A state machine's current state. */
		int state;

		Obj(String type) {
			this.type = type;
		}

		Obj set(int tag, byte[] value) {
			fields.put(tag, value);
			return this;
		}

		byte[] get(int tag) {
			return fields.get(tag);
		}
	}

	/** The keys and the last transaction counter of a remote authenticator. */
	static final class Keys {
		byte[] kic;
		byte[] kid;
		long counter;

		Keys(byte[] kic, byte[] kid) {
			this.kic = kic;
			this.kid = kid;
		}
	}

	/** The fields each object type reads back after its head (0C, 01, 0B): tag, then length. */
	static final Map<String, int[]> LAYOUTS = new HashMap<>();
	/** The fields a new object of each type starts with. */
	static final Map<String, String> DEFAULTS = new HashMap<>();

	static {
		LAYOUTS.put("0001", new int[] { 0x0E, 1, 0x08, 32 });
		LAYOUTS.put("0002", new int[] { 0x0E, 1, 0x02, 1, 0x03, 4, 0x04, 4, 0x08, 32 });
		LAYOUTS.put("0003", new int[] { 0xE7, 4, 0x0E, 1, 0x10, 1, 0x11, 1, 0x0F, 1, 0x14, 1, 0x15, 2, 0x56, 4, 0xE2, 4, 0x16, 1, 0x08, 32 });
		LAYOUTS.put("0004", new int[] { 0x08, 32, 0x41, 4, 0x42, 4 });
		LAYOUTS.put("0005", new int[] { 0x0D, 4, 0x0E, 1, 0x2A, 1, 0x2B, 1, 0x2C, 1 });
		LAYOUTS.put("0006", new int[] { 0x0D, 4, 0x0E, 1, 0x60, 2, 0x61, 1 });
		LAYOUTS.put("000A", new int[] { 0x08, 32, 0x70, 1, 0x0E, 1, 0x71, 4, 0x72, 4, 0x0F, 1, 0xE7, 4, 0x74, 1, 0xE2, 4 });
		LAYOUTS.put("000B", new int[] { 0x0E, 1, 0x59, 1, 0x5A, 1, 0x5E, 1, 0x5D, 16, 0x08, 32 });
		LAYOUTS.put("000C", new int[] { 0x0E, 1, 0x66, 2, 0x0F, 1, 0x05, 4, 0x6A, 4, 0x6B, 4, 0x15, 4, 0x65, 16, 0x6C, 4, 0x6F, 1, 0x6E, 4, 0x08, 32, 0xE2, 4 });
		LAYOUTS.put("000D", new int[] { 0x0E, 1, 0x67, 4, 0x65, 32, 0x6C, 8, 0x08, 32, 0xE2, 4 });
		LAYOUTS.put("000E", new int[] { 0x0E, 1, 0xE4, 8, 0x04, 4, 0xE6, 4, 0x08, 32, 0xE9, 1 });
		// tag and hex value pairs; fields not named here start as zero bytes
		DEFAULTS.put("0003", "E7 FFFFFFFE 0E AA 10 01 0F FF 14 02 15 03E8 56 FFFFFFFE");
		DEFAULTS.put("0004", "42 FFFFFF00 40 " + "00002359".repeat(21));
		DEFAULTS.put("000A", "0E AA 0F FF E7 FFFFFFFE");
		DEFAULTS.put("000B", "0E AA 59 01");
		DEFAULTS.put("000C", "0E 01 0F FF 05 FFFFFFFE 65 " + "FFFFFFFE".repeat(4) + " 6E FFFFFFFE");
		DEFAULTS.put("000D", "0E 01 67 FFFFFFFF 65 " + "FFFFFFFE".repeat(8));
		DEFAULTS.put("000E", "0E AA 04 FFFFFFFE E6 FFFFFFFE E9 01");
	}

	/** A log slot: requester, object, event, result and packed timestamp. */
	static final class LogEntry {
		final byte[] bytes;

		LogEntry(String requester, String object, String event, String result, LocalDateTime t) {
			int mo = bcd(t.getMonthValue()), d = bcd(t.getDayOfMonth()), h = bcd(t.getHour()), mi = bcd(t.getMinute());
			byte[] stamp = { bcd(t.getYear() % 100), (byte) ((mo << 3) | (d >> 3)), (byte) (((d & 7) << 5) | (h >> 1)), (byte) (((h & 1) << 7) | mi) };
			bytes = hex(requester + object + event + result + Util.bytesToHexString(stamp));
		}
	}

	/** What one secure command works on. */
	static final class Ctx {
		final Dev dev;
		final String requester;
		final String header;
		final Map<Integer, byte[]> in = new LinkedHashMap<>();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		String event;
		String object = "FFFFFFFF";

		Ctx(Dev dev, String requester, String header) {
			this.dev = dev;
			this.requester = requester;
			this.header = header;
		}

		String id() {
			return Util.bytesToHexString(need(0x01));
		}

		byte[] need(int tag) {
			byte[] v = in.get(tag);
			if (null == v) {
				throw new Sw("6AFE");
			}
			return v;
		}

		Obj obj(String id, String type) {
			Obj o = dev.objects.get(id);
			if (null == o) {
				throw new Sw("6A88");
			}
			if (null != type && !type.equals(o.type)) {
				throw new Sw("6AF9");
			}
			return o;
		}

		void put(int tag, byte[] value) {
			out.writeBytes(Tlv.of(tag, value));
		}

		void log(String event, String object) {
			this.event = event;
			this.object = object;
		}
	}

	/** One simulated device. */
	public static final class Dev {
		final String id;
		byte[] name;
		final byte[] versions = hex("01000000" + "02010000" + "10000100" + "00000001");
		Duration clock = Duration.ZERO;
		String recharge = "01", activity = "00", batteryType = "01", mqtt = "5A", mqttConnection = "00000000";
		byte[] ssid = new byte[32], wifiPassword = new byte[64];
		final int[] readings = { 0, 0x0000C019, 21500, 45000, 1200, 3300, 23500, 3000, 1000 };
		final int[] gpio = new int[8];
		final Map<String, Obj> objects = new TreeMap<>();
		final Map<String, Keys> keys = new HashMap<>();
		final List<LogEntry> log = new ArrayList<>();
		final Map<String, Dev> extensions = new LinkedHashMap<>();
		private int nextId = 0x100;
		private final String defaultName;

		/**
		 * A device with the security domain 00000001, the default access policy 00000002 and the
		 * SuperA 00000003, whose keys derive from superAPassPhrase.
		 */
		public Dev(String id, String name, String superAPassPhrase) {
			this.id = id;
			this.defaultName = name;
			this.name = hex(Util.stringToHexAscii(name, 32));
			objects.put("00000001", new Obj("0001").set(0x0E, hex("AA")).set(0x08, hex(Util.stringToHexAscii("Security domain", 32))));
			objects.put("00000002", create("0004").set(0x08, hex(Util.stringToHexAscii("Default policy", 32))));
			addUser("00000003", superAPassPhrase, "01", "SuperA");
		}

		/** Adds a user with its local (PIN) and remote authenticator objects. */
		public Dev addUser(String userId, String passPhrase, String role, String userName) {
			String lao = newId(), rao = newId();
			objects.put(userId, new Obj("0002").set(0x0E, hex("AA")).set(0x02, hex(role)).set(0x03, hex(lao)).set(0x04, hex(rao))
					.set(0x08, hex(Util.stringToHexAscii(userName, 32))));
			objects.put(lao, new Obj("0005").set(0x0D, hex(userId)).set(0x0E, hex("55")).set(0x2A, new byte[] { 0x0A })
					.set(0x2B, new byte[] { 0x0A }).set(0x2C, new byte[] { 0x04 }));
			objects.put(rao, new Obj("0006").set(0x0D, hex(userId)).set(0x0E, hex(RemoteAuthenticator.REMOTE_AUTH_CREATED))
					.set(0x60, hex("0001")).set(0x61, hex("01")));
			byte[][] k = DeviceKeys.derive(passPhrase);
			keys.put(userId, new Keys(k[0], k[1]));
			return this;
		}

		public Dev addExtension(Dev extension) {
			extensions.put(extension.id, extension);
			return this;
		}

		String newId() {
			return String.format("%08X", nextId++);
		}

		Obj create(String type) {
			Obj o = new Obj(type);
			String[] d = DEFAULTS.getOrDefault(type, "").split(" ");
			for (int i = 0; i + 1 < d.length; i += 2) {
				o.set(Integer.parseInt(d[i], 16), hex(d[i + 1]));
			}
			return o;
		}

		LocalDateTime now() {
			return LocalDateTime.now().plus(clock);
		}

		byte[] time() {
			LocalDateTime t = now();
			return new byte[] { bcd(t.getSecond()), bcd(t.getMinute()), bcd(t.getHour()), bcd(t.getDayOfWeek().getValue() % 7 + 1),
					bcd(t.getDayOfMonth()), bcd(t.getMonthValue()), bcd(t.getYear() % 100) };
		}

		byte[] pingReply(byte[] ip, int port) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes(Tlv.of(0xE4, hex(id)));
			b.writeBytes(Tlv.of(0x08, name));
			for (int i = 0; i < 4; i++) {
				b.writeBytes(Tlv.of(0xA1 + i, Arrays.copyOfRange(versions, 4 * i, 4 * i + 4)));
			}
			b.writeBytes(Tlv.of(0xE9, hex("01")));
			b.writeBytes(Tlv.of(0x91, ip));
			b.writeBytes(Tlv.of(0x97, new byte[] { (byte) (port >> 8), (byte) port }));
			b.writeBytes(Tlv.of(0xE5, time()));
			return Tlv.of(0x3B, b.toByteArray());
		}

		byte[] secure(List<Tlv> top) {
			Tlv requester = Tlv.find(top, 0x80), command = Tlv.find(top, 0x83);
			Keys k = null == requester ? null : keys.get(Util.bytesToHexString(requester.value));
			if (null == k || null == command) {
				return Tlv.of(0xE0, hex("6AF9"));
			}
			byte[] plain = Crypto.decrypt(k.kic, command.value);
			List<Tlv> parts = null == plain ? List.of() : Tlv.parse(plain, 0, plain.length);
			Tlv apdu = Tlv.find(parts, 0x81), counter = Tlv.find(parts, 0x88), mac = Tlv.find(parts, 0x82);
			if (null == apdu || null == counter || null == mac || apdu.value.length < 5
					|| !Arrays.equals(mac.value, Crypto.mac(k.kid, Arrays.copyOf(plain, apdu.value.length + 12)))) {
				return Tlv.of(0xE0, hex("6985"));
			}
			long ctr = toLong(counter.value);
			if (Long.compareUnsigned(ctr, k.counter) <= 0) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.writeBytes(reply(k, k.counter, new byte[0], "6985"));
				b.writeBytes(Tlv.of(0xE1, hex("6985")));
				return b.toByteArray();
			}
			k.counter = ctr;
			byte[] a = apdu.value;
			Ctx c = new Ctx(this, Util.bytesToHexString(requester.value), Util.bytesToHexString(Arrays.copyOf(a, 4)));
			for (Tlv t : Tlv.parse(a, 5, Math.min(a.length, 5 + (a[4] & 0xFF)))) {
				c.in.put(t.tag, t.value);
			}
			String sw = "9000";
			try {
				Commands.run(c);
			} catch (Sw e) {
				sw = e.sw;
				c.out.reset();
			}
			if (null != c.event) {
				log.add(new LogEntry(c.requester, c.object, c.event, sw, now()));
			}
			return reply(k, ctr, c.out.toByteArray(), sw);
		}

		/** 85 { 88 counter, 84 { data, 86 SW }, 82 MAC }, encrypted with the requester's keys. */
		private static byte[] reply(Keys k, long ctr, byte[] data, String sw) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] c = new byte[8];
			for (int i = 0; i < 8; i++) {
				c[i] = (byte) (ctr >> (56 - 8 * i));
			}
			b.writeBytes(Tlv.of(0x88, c));
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.writeBytes(data);
			r.writeBytes(Tlv.of(0x86, hex(sw)));
			b.writeBytes(Tlv.of(0x84, r.toByteArray()));
			b.writeBytes(Tlv.of(0x82, Crypto.mac(k.kid, b.toByteArray())));
			return Tlv.of(0x85, Crypto.encrypt(k.kic, b.toByteArray()));
		}

		/** Settings back to their values at start. */
		void factoryReset() {
			name = hex(Util.stringToHexAscii(defaultName, 32));
			ssid = new byte[32];
			wifiPassword = new byte[64];
			recharge = "01";
			mqtt = "5A";
		}
	}

	/** A beacon's ephemeral id: the first 8 bytes of AES-128(identity key, counter and 12 zero bytes). */
	public static byte[] eid(byte[] identityKey, byte[] counter) {
		return Arrays.copyOf(Crypto.aes(Cipher.ENCRYPT_MODE, identityKey, Arrays.copyOf(counter, 16)), 8);
	}

	/** AES-128 CBC with a zero IV and 80 00.. padding, as the SDK's secure channel. */
	static final class Crypto {
		static byte[] pad(byte[] in) {
			byte[] out = Arrays.copyOf(in, (in.length / 16 + 1) * 16);
			out[in.length] = (byte) 0x80;
			return out;
		}

		static byte[] aes(int mode, byte[] key, byte[] data) {
			try {
				Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
				c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
				return c.doFinal(data);
			} catch (Exception e) {
				return null;
			}
		}

		static byte[] mac(byte[] kid, byte[] data) {
			byte[] c = aes(Cipher.ENCRYPT_MODE, kid, pad(data));
			return Arrays.copyOfRange(c, c.length - 16, c.length - 8);
		}

		static byte[] encrypt(byte[] kic, byte[] data) {
			return aes(Cipher.ENCRYPT_MODE, kic, pad(data));
		}

		static byte[] decrypt(byte[] kic, byte[] data) {
			if (0 == data.length || 0 != data.length % 16) {
				return null;
			}
			byte[] p = aes(Cipher.DECRYPT_MODE, kic, data);
			int i = p.length - 1;
			while (i >= 0 && 0 == p[i]) {
				i--;
			}
			return i < 0 || (byte) 0x80 != p[i] ? null : Arrays.copyOf(p, i);
		}
	}
}
