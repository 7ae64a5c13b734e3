package standin;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;

import com.sdk.DeviceLogger;
import com.sdk.Util;

import standin.DeviceStandIn.Crypto;
import standin.DeviceStandIn.Ctx;
import standin.DeviceStandIn.Dev;
import standin.DeviceStandIn.Keys;
import standin.DeviceStandIn.Obj;
import standin.DeviceStandIn.Sw;

/**
 * Part of the device stand-in (not the device): what each APDU does to the device's state.
 */
final class Commands {
	private Commands() {
	}

	static void run(Ctx c) {
		String h = c.header;
		if (c.in.containsKey(0x2E) && !"ACA10E00".equals(h)) {
			checkPin(c);
		}
		Dev d = c.dev;
		switch (h) {
		case "ACA30000":
			read(c);
			break;
		case "ACA30100":
			c.put(0x40, c.obj(c.id(), "0004").get(0x40));
			break;
		case "ACA38200":
			c.put(0x6D, field(c.obj(c.id(), "000D"), 0x6D, 80));
			break;
		case "ACA20000":
			c.obj(c.id(), null);
			d.objects.remove(c.id());
			d.keys.remove(c.id());
			c.log(DeviceLogger.SE_LOG_APDU_DELETE_EVENT, c.id());
			break;
		case "ACB20000":
			scan(c);
			break;
		case "ACB40100":
			telemetry(c);
			break;
		case "ACB50100":
			putDataOutput(c);
			break;
		case "ACB40300":
			c.put(0x1A, DeviceStandIn.hex(d.recharge + d.activity + d.batteryType));
			c.put(0x9A, DeviceStandIn.hex(d.mqtt + d.mqttConnection));
			break;
		case "ACB50400":
			if (c.in.containsKey(0x1A)) {
				d.recharge = Util.bytesToHexString(c.in.get(0x1A));
			} else {
				d.name = Arrays.copyOf(c.need(0x08), 32);
			}
			c.log(DeviceLogger.SE_LOG_APDU_UPDATE, "FFFFFFFF");
			break;
		case "ACB50500":
			d.mqtt = Util.bytesToHexString(c.need(0x9A));
			c.log(DeviceLogger.SE_LOG_APDU_UPDATE, "FFFFFFFF");
			break;
		case "ACB40200":
			c.put(0x98, d.ssid);
			break;
		case "ACB50200":
			d.ssid = Arrays.copyOf(c.need(0x98), 32);
			d.wifiPassword = Arrays.copyOf(c.need(0x99), 64);
			c.log(DeviceLogger.SE_LOG_APDU_UPDATE, "FFFFFFFF");
			break;
		case "ACB00000":
			setTime(c);
			break;
		case "ACAF0000":
		case "ACB70200":
			c.log(DeviceLogger.SE_LOG_APDU_RESET, "FFFFFFFF");
			break;
		case "ACB30000":
			d.factoryReset();
			c.log(DeviceLogger.SE_LOG_APDU_RESET, "FFFFFFFF");
			break;
		case "ACAA0000":
			resetKey(c);
			break;
		case "ACAB0000":
			setPin(c);
			break;
		case "ACAC0000":
			Obj lao = c.obj(c.id(), "0005");
			lao.set(0x2B, lao.get(0x2A));
			c.log(DeviceLogger.SE_LOG_APDU_RESET_PIN, c.id());
			break;
		case "ACAD0000":
			setOutput(c);
			break;
		case "ACAE0000":
			c.put(0xE2, output(c, c.obj(c.id(), null)));
			break;
		case "ACB60000":
			resolveEid(c);
			break;
		case "ACB10000":
			c.put(0xE3, DeviceStandIn.int4(d.log.size()));
			break;
		default:
			if (h.startsWith("ACA7")) {
				readLog(c);
			} else if (h.startsWith("ACA0")) {
				create(c, "00" + h.substring(4, 6));
			} else if (h.startsWith("ACA1")) {
				update(c, "00" + h.substring(4, 6));
			} else if (h.startsWith("ACA38")) {
				int tag = h.startsWith("ACA380") ? 0x68 : 0x69;
				c.put(tag, field(c.obj(c.id(), "000D"), (tag << 8) | Integer.parseInt(h.substring(6), 16), 128));
			} else {
				throw new Sw("6B00");
			}
		}
	}

	static byte[] field(Obj o, int tag, int len) {
		byte[] v = o.get(tag);
		return Arrays.copyOf(null == v ? new byte[0] : v, len);
	}

	/** The requester's PIN guards every command that carries tag 2E. */
	private static void checkPin(Ctx c) {
		String laoId = Util.bytesToHexString(c.obj(c.requester, "0002").get(0x03));
		Obj lao = c.obj(laoId, "0005");
		int left = lao.get(0x2B)[0];
		if (!"AA".equals(Util.bytesToHexString(lao.get(0x0E)))) {
			throw new Sw("6A82");
		}
		if (left <= 0) {
			throw new Sw("6A81");
		}
		if (!Arrays.equals(c.in.get(0x2E), lao.get(0x2F))) {
			lao.set(0x2B, new byte[] { (byte) (left - 1) });
			c.log(DeviceLogger.SE_LOG_PINPAD_AUTH_EVENT, laoId);
			throw new Sw("6A80");
		}
		lao.set(0x2B, lao.get(0x2A));
	}

	private static void read(Ctx c) {
		String id = c.id();
		Obj o = c.obj(id, null);
		c.put(0x0C, DeviceStandIn.hex(o.type));
		c.put(0x01, DeviceStandIn.hex(id));
		c.put(0x0B, DeviceStandIn.hex("00000001"));
		int[] layout = DeviceStandIn.LAYOUTS.get(o.type);
		for (int i = 0; i < layout.length; i += 2) {
			c.put(layout[i], field(o, layout[i], layout[i + 1]));
		}
	}

	private static void create(Ctx c, String type) {
		if (!DeviceStandIn.LAYOUTS.containsKey(type)) {
			throw new Sw("6B00");
		}
		Obj o = c.dev.create(type);
		String id = c.dev.newId();
		for (Map.Entry<Integer, byte[]> e : c.in.entrySet()) {
			o.set(e.getKey(), e.getValue());
		}
		if (c.in.containsKey(0x90)) {
			c.dev.keys.put(id, new Keys(c.in.get(0x90), c.in.get(0x91)));
			o.set(0x04, DeviceStandIn.hex(id));
		}
		c.dev.objects.put(id, o);
		c.put(0x01, DeviceStandIn.hex(id));
		c.log(DeviceLogger.SE_LOG_APDU_CREATE_EVENT, id);
	}

	/** Stores every field sent; lines of a state machine are kept by their index. */
	private static void update(Ctx c, String type) {
		String id = c.id();
		Obj o = c.obj(id, type);
		for (Map.Entry<Integer, byte[]> e : c.in.entrySet()) {
			int tag = e.getKey();
			byte[] v = e.getValue();
			if (0x68 == tag || 0x69 == tag) {
				o.set((tag << 8) | (v[0] & 0xFF), Arrays.copyOfRange(v, 1, v.length));
			} else if (0x01 != tag) {
				o.set(tag, v);
			}
		}
		c.log(DeviceLogger.SE_LOG_APDU_UPDATE, id);
	}

	private static void scan(Ctx c) {
		String start = c.in.containsKey(0x01) ? Util.bytesToHexString(c.in.get(0x01)) : "";
		String type = c.in.containsKey(0x0C) ? Util.bytesToHexString(c.in.get(0x0C)) : null;
		int n = 0;
		for (Map.Entry<String, Obj> e : c.dev.objects.entrySet()) {
			if (e.getKey().compareTo(start) > 0 && (null == type || type.equals(e.getValue().type)) && n < 16) {
				c.put(0x01, DeviceStandIn.hex(e.getKey()));
				n++;
			}
		}
		if (n < 16) {
			c.put(0x01, DeviceStandIn.hex("FFFFFFFF"));
		}
	}

	/** One reading for codes 02 to 07, else the table of all readings; no code: the GPIO. */
	private static void telemetry(Ctx c) {
		byte[] code = c.in.get(0x70);
		int k = null == code ? -1 : code[0];
		if (k >= 2 && k <= 7) {
			c.put(0xE8, DeviceStandIn.int4(c.dev.readings[k]));
			return;
		}
		int[] values = null == code ? c.dev.gpio : Arrays.copyOfRange(c.dev.readings, 1, 9);
		byte[] table = new byte[56];
		for (int i = 0; i < 8; i++) {
			System.arraycopy(DeviceStandIn.int4(values[i]), 0, table, 4 * i, 4);
		}
		c.put(0xE8, table);
	}

	private static void putDataOutput(Ctx c) {
		int output = c.need(0x0F)[0] & 0x07;
		int command = c.need(0x13)[0];
		c.dev.gpio[output] = (1 == command || 3 == command) ? 1 : 0;
		if (3 == command) {
			c.put(0xE2, DeviceStandIn.int4(1));
			c.dev.gpio[output] = 0;
		} else {
			c.put(0xE2, DeviceStandIn.int4(c.dev.gpio[output]));
		}
		c.log(1 == command ? DeviceLogger.SE_LOG_ACTUATOR_ON : 2 == command ? DeviceLogger.SE_LOG_ACTUATOR_OFF : DeviceLogger.SE_LOG_ACTUATOR_FIRE_EVENT, "FFFFFFFF");
	}

	private static void setTime(Ctx c) {
		byte[] t = c.need(0xE5);
		LocalDateTime to = LocalDateTime.of(2000 + DeviceStandIn.unbcd(t[6]), DeviceStandIn.unbcd(t[5]), DeviceStandIn.unbcd(t[4]),
				DeviceStandIn.unbcd(t[2]), DeviceStandIn.unbcd(t[1]), DeviceStandIn.unbcd(t[0]));
		c.dev.clock = java.time.Duration.between(LocalDateTime.now(), to);
		c.log(DeviceLogger.SE_LOG_SET_TIME, "FFFFFFFF");
	}

	/** The new keys take effect after this reply, which still goes out under the old ones. */
	private static void resetKey(Ctx c) {
		String id = c.id();
		c.obj(id, "0002");
		Keys k = c.dev.keys.get(id);
		Keys renewed = new Keys(c.need(0x90), c.need(0x91));
		renewed.counter = k.counter;
		c.dev.keys.put(id, renewed);
		c.log(DeviceLogger.SE_LOG_APDU_RESET_KEY, id);
	}

	/** With 01, sets the PIN of that local authenticator; without, changes the requester's own. */
	private static void setPin(Ctx c) {
		String id = c.in.containsKey(0x01) ? c.id() : Util.bytesToHexString(c.obj(c.requester, "0002").get(0x03));
		Obj lao = c.obj(id, "0005");
		lao.set(0x2F, c.need(0x2F)).set(0x0E, DeviceStandIn.hex("AA")).set(0x2B, lao.get(0x2A));
		c.log(c.in.containsKey(0x01) ? DeviceLogger.SE_LOG_APDU_UPDATE_PIN : DeviceLogger.SE_LOG_APDU_CHANGE_PIN, id);
	}

	/** P1 bit 7 asks for a batch of 8 slots; empty slots read as FF. */
	private static void readLog(Ctx c) {
		byte[] h = DeviceStandIn.hex(c.header);
		int index = ((h[2] & 0x7F) << 8) | (h[3] & 0xFF);
		int count = 0 != (h[2] & 0x80) ? 8 : 1;
		for (int i = index; i < index + count; i++) {
			byte[] empty = new byte[16];
			Arrays.fill(empty, (byte) 0xFF);
			c.put(0x50, i < c.dev.log.size() ? c.dev.log.get(i).bytes : empty);
		}
	}

	/** Switches a door's output: 01 on, 02 off, 03 a pulse that ends off. */
	private static void setOutput(Ctx c) {
		String id = c.id();
		Obj door = c.obj(id, "0003");
		int command = c.need(0x13)[0];
		door.set(0xE2, DeviceStandIn.int4(2 == command ? 0 : 1));
		c.put(0xE2, door.get(0xE2));
		if (3 == command) {
			door.set(0xE2, DeviceStandIn.int4(0));
		}
		c.log(1 == command ? DeviceLogger.SE_LOG_ACTUATOR_ON : 2 == command ? DeviceLogger.SE_LOG_ACTUATOR_OFF : DeviceLogger.SE_LOG_APDU_TRIGGERR, id);
	}

	/**
	 * A sensor measures now, from the device's readings; a function block and a state machine
	 * compute from their inputs; other objects give their last output.
	 */
	private static byte[] output(Ctx c, Obj o) {
		if ("000A".equals(o.type)) {
			int type = field(o, 0x70, 1)[0];
			int gpio = field(o, 0x0F, 1)[0] & 0x07;
			o.set(0xE2, DeviceStandIn.int4(0 == type ? c.dev.gpio[gpio] : c.dev.readings[type]));
		} else if ("000C".equals(o.type)) {
			o.set(0xE2, DeviceStandIn.int4((DeviceStandIn.toLong(field(o, 0x66, 2)) >> (15 - inputs(c, o, 4))) & 1));
		} else if ("000D".equals(o.type)) {
			int n = inputs(c, o, 8);
			o.state = nibble(field(o, 0x6800 | o.state, 128), n);
			o.set(0xE2, DeviceStandIn.int4(nibble(field(o, 0x6900 | o.state, 128), n)));
		}
		return field(o, 0xE2, 4);
	}

	/** The input number n: bit i-1 is 1 when input i's object has an output that is not zero. */
	private static int inputs(Ctx c, Obj o, int count) {
		byte[] ids = field(o, 0x65, 4 * count);
		int n = 0;
		for (int i = 0; i < count; i++) {
			Obj in = c.dev.objects.get(Util.bytesToHexString(Arrays.copyOfRange(ids, 4 * i, 4 * i + 4)));
			if (null != in && 0 != DeviceStandIn.toLong("000A".equals(in.type) ? output(c, in) : field(in, 0xE2, 4))) {
				n |= 1 << i;
			}
		}
		return n;
	}

	private static int nibble(byte[] line, int n) {
		return (line[n / 2] >> (0 == n % 2 ? 4 : 0)) & 0x0F;
	}

	private static void resolveEid(Ctx c) {
		byte[] wanted = c.need(0x5F);
		for (Obj o : c.dev.objects.values()) {
			if ("000B".equals(o.type) && null != o.get(0x58) && Arrays.equals(wanted, DeviceStandIn.eid(o.get(0x58), field(o, 0x5B, 4)))) {
				c.put(0x5D, field(o, 0x5D, 16));
				return;
			}
		}
		throw new Sw("6A52");
	}
}
