package com.sdk;

/**
 * The Class TlvBuff.
 */
public class TlvBuff extends BerTlv {

	/**
	 * Instantiates a new tlv buff.
	 */
	public TlvBuff() {
		// Built with tag 0. toArray and toString strip the tag and length, so this tag never
		// appears in their output.
		super((byte) (0));
	}

	/**
	 * Copies the content of the object, without its tag and length, to an array.
	 * 
	 * @param out
	 *            the out
	 * @param offset
	 *            the offset
	 * @return the number of bytes copied
	 */
	@Override
	public int toArray(byte[] out, int offset) {
		int res;
		byte[] buffer;

		// Assumes the parent writes a two-byte tag-and-length header before the content.
		res = getLen() + 2;
		buffer = new byte[res];
		super.toArray(buffer, 0);

		System.arraycopy(buffer, 2, out, offset, res - 2);
		return (res - 2);
	}

	/**
	 * To string.
	 * 
	 * @return the string
	 */
	@Override
	public String toString() {
		int res;
		byte[] buffer;

		res = getLen() + 2;
		buffer = new byte[res];
		this.toArray(buffer, 0);

		// this.toArray already strips the header, so the last two bytes of buffer stay zero. The
		// substring removes them.
		return (Util.bytesToHexString(buffer).substring(0, ((res - 2) << 1)));
	}
}
