/*
 * Checks how Apdu, BerTlv, SimpleTlv, TlvBuff and the static TLV helpers turn hex-string values
 * into hex strings and byte arrays, and parse them back. The checks cover the length bytes,
 * writing at an offset, values of 0x80 bytes and more, and refusing to write into a buffer that is
 * too small.
 */
package com.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TlvTest {

	@Test
	void apduAndBerTlvRoundTrip() {
		Apdu apdu = new Apdu("ACA30000");
		apdu.addTlv((byte) 0x01, "00000003");
		// The 06 after the four-byte header is the length of the TLV that follows, 01 04 00000003,
		// which is six bytes long.
		assertEquals("ACA30000060104" + "00000003", apdu.toString());
		byte[] bytes = new byte[16];
		// toArray writes the 11 bytes from index 2, so they appear at hex characters 4 to 26 of
		// the whole buffer.
		assertEquals(11, apdu.toArray(bytes, 2));
		assertEquals(apdu.toString(), Util.bytesToHexString(bytes).substring(4, 26));

		BerTlv outer = new BerTlv((byte) 0x84);
		outer.addTlv((byte) 0x0E, "AA");
		outer.addTlv((byte) 0x86, "9000");
		byte[] buffer = new byte[16];
		int len = outer.toArray(buffer, 0);
		assertEquals("84070E01AA86029000", outer.toString());

		BerTlv parsed = new BerTlv((byte) 0x84);
		// Parsing skips the two header bytes 84 07 and reads the 7 content bytes that follow.
		parsed.parse(buffer, 2, len - 2);
		assertEquals("AA", parsed.lookUpFirstTlvOccurrence((byte) 0x0E).toString());
		assertEquals("9000", parsed.lookUpTlv((byte) 0x86, 1).toString());

		TlvBuff buff = new TlvBuff();
		buff.addTlv((byte) 0x80, "00000003");
		buff.addTlv((byte) 0x87, "161800000000");
		assertEquals("800400000003" + "8706161800000000", buff.toString());
	}

	@Test
	void longValuesKeepTheirLength() {
		String value = "00".repeat(0x90);
		String tlv = TLV.initTLVBuffer((byte) 0x68, value);
		assertEquals("6890" + value, tlv);
		// A 0x90-byte value is written after a single length byte 90. getTLVLen counts hex
		// characters, so it returns 0x120, which is twice 0x90.
		assertEquals(0x120, TLV.getTLVLen(tlv, 0));
		// Appending a four-byte TLV raises the first length byte from 0x90 to 0x94, so the first
		// TLV now encloses the new one.
		assertEquals("6894" + value + "6902AABB", TLV.appendTLVinString((byte) 0x69, tlv, "AABB"));
	}

	@Test
	void simpleTlvFromArray() {
		SimpleTlv tlv = new SimpleTlv((byte) 0);
		tlv.toTlv(new byte[] { 0x0E, 0x02, (byte) 0xAA, 0x55, 0x00 }, 0, 4);
		assertEquals("AA55", tlv.toString());
		byte[] out = new byte[4];
		assertEquals(4, tlv.toArray(out, 0));

		SimpleTlv empty = new SimpleTlv((byte) 0x5C);
		assertEquals("", empty.toString());
		// An empty SimpleTlv writes only its tag and a zero length at index 1, so out[3] keeps the
		// 0x55 written by the earlier call.
		assertEquals(2, empty.toArray(out, 1));
		assertArrayEquals(new byte[] { 0x0E, 0x5C, 0x00, 0x55 }, out);
	}

	@Test
	void toArrayRefusesABufferTooSmall() {
		byte[] out = new byte[0x81];
		// A value of 0x80 bytes does not fit in a buffer of 0x81, so toArray returns -1 and the
		// buffer stays all zero.
		assertEquals(-1, new SimpleTlv((byte) 0x5C, new byte[0x80]).toArray(out, 0));
		assertArrayEquals(new byte[0x81], out);

		BerTlv ber = new BerTlv((byte) 0x84);
		ber.addTlv((byte) 0x0E, new byte[148]);
		out = new byte[0x90];
		// A BerTlv holding 148 bytes cannot fit in the 0x80 bytes left after offset 0x10, so
		// toArray returns -1 and writes nothing.
		assertEquals(-1, ber.toArray(out, 0x10));
		assertArrayEquals(new byte[0x90], out);
	}
}
