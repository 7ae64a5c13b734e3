package com.sdk;

/**
 * The Class SimpleTlv This class provide a SimpleTlv object based on Atlv class
 * The Simple TLV structure is the following: TAG LEN Value.
 */
public class SimpleTlv extends Atlv {

	/** The value. */
	private byte[] value;

	/**
	 * Instantiates a new simple tlv.
	 * 
	 * @param tag
	 *            : the tag specified to set the object tag
	 * @param p_value
	 *            : the array of bytes representing the value field of the TLV
	 *            object
	 */
	public SimpleTlv(byte tag, byte[] p_value) {
		this.tag = tag;
		// A null value leaves the field unset, so getLen() returns 0. Otherwise the array is
		// cloned, so later changes by the caller do not reach this object.
		if (null != p_value) {
			this.value = p_value.clone();
		}
	}

	/**
	 * Instantiates a new simple tlv.
	 * 
	 * @param p_tag
	 *            : the tag specified to set the object tag
	 * @param p_value
	 *            : the byte array used to initialise the value field of the
	 *            object
	 * @param offset
	 *            : the offset in p_value of the first byte of the value field
	 * @param len
	 *            : the length of the value field
	 */
	public SimpleTlv(byte p_tag, byte[] p_value, int offset, int len) {
		this.tag = p_tag;
		// For a length of 0 or below, p_value is never read and the value stays unset.
		if (0 < len) {
			this.value = new byte[len];
			System.arraycopy(p_value, offset, value, 0, len);
		}
	}

	/**
	 * Instantiates a new simple tlv.
	 * 
	 * @param p_tag
	 *            the tag
	 */
	public SimpleTlv(byte p_tag) {
		this.tag = p_tag;
	}

	/**
	 * Instantiates a new simple tlv.
	 * 
	 * @param p_tag
	 *            the tag
	 * @param p_value
	 *            the value in hexadecimal format
	 */
	public SimpleTlv(byte p_tag, String p_value) {
		this.tag = p_tag;
		if (p_value != null) {
			value = Util.stringToHexByte(p_value);
		}
	}

	/**
	 * Checks if is simple tlv.
	 * 
	 * @param p_tag
	 *            the tag
	 * 
	 * @return true, if is simple tlv
	 */
	public static boolean isSimpleTlv(byte p_tag) {
		// Returns false for exactly five tags, read as unsigned bytes: 0x81, 0x83, 0x84, 0x85 and
		// 0x3B. Every other tag counts as simple.
		return (DATA_TAG_APDU_COMMAND != p_tag && DATA_TAG_COMMAND != p_tag && DATA_TAG_APDU_RESPONSE != p_tag && DATA_TAG_RESPONSE != p_tag && DATA_TAG_SYSTEM_PING != p_tag);
	}

	/**
	 * Gets the length of the value field.
	 * 
	 * @return : the length of the value field, 0 if the value field is not
	 *         initialised.
	 */
	@Override
	public int getLen() {
		int len = 0;

		if (value != null) {
			len = value.length;
		}
		return len;
	}

	/**
	 * Change the SimpleTlv object to a byte array.
	 * 
	 * @param out
	 *            the array of bytes which will contain the TLV object
	 * @param offset
	 *            the offset to defined where to insert the TLV object in out
	 * 
	 * @return : the length of the TLV object.
	 */
	@Override
	public int toArray(byte[] out, int offset) {
		int res = -1;

		if (getLen() + 2 <= out.length - offset) {
			out[offset] = tag;
			// The length is one byte, so it can only describe values up to 255 bytes. Example: a
			// 3-byte value written at offset 0 gives tag, 0x03, then the 3 bytes, and 5 is
			// returned. An unset value is written as empty.
			out[offset + 1] = (byte) getLen();
			res = getLen() + 2;
			if (null != value)
				System.arraycopy(value, 0, out, offset + 2, value.length);
		}
		// Returns -1 when the size check fails, and then nothing is written to out.
		return res;
	}

	/**
	 * Change the value field of the SimpleTlv object to a string.
	 * 
	 * @return the hexadecimal string representing the value field
	 */
	@Override
	public String toString() {
		// Keeps two hex characters per value byte. For example, a 3-byte value gives a 6-character
		// string, and an unset value an empty one.
		String out = Util.bytesToHexString(null != value ? value : new byte[0]).substring(0, getLen() << 1);
		return out;
	}

	/**
	 * Initialise the SimpleTlv object with an array of bytes.
	 * 
	 * @param tlvArray
	 *            : the array to convert in TLV
	 * @param offset
	 *            : the offset in the array to set the TLV object
	 * @param len
	 *            : the length of the TLV object
	 */
	@Override
	public void toTlv(byte[] tlvArray, int offset, int len) {

		// The tag is always taken from the array, even when the length check fails and the value
		// is left unchanged.
		this.tag = tlvArray[offset];
		if (((len - 2) == getLen(tlvArray, offset))) {
			this.value = new byte[len - 2];
			System.arraycopy(tlvArray, offset + 1 + getLenSize(tlvArray, offset), value, 0, len - 2);
		}
	}

	/**
	 * Inits the simpleTlv by its tag and no value.
	 * 
	 * @param p_tag
	 *            the tag
	 */
	public void init(byte p_tag) {
		this.tag = p_tag;
		this.value = null;
	}

	/**
	 * Decrypt the simpleTlv object
	 * 
	 * @param rao
	 *            , the remote authenticator to decrypt the object
	 * @return the decrypted object
	 */
	public BerTlv decrypt(RemoteAuthenticator rao) {
		// Read the length and the value of the encrypted object
		byte[] in = new byte[getLen() + 2];
		// The buffer is sized getLen() + 2 so that toArray passes its size check. The first two
		// bytes are the tag and the length, so only the value from index 2 is decrypted.
		int len = this.toArray(in, 0);

		// Decrypt the data
		byte[] buffer = rao.decrypt(in, 2, len - 2);

		// Parse the decrypted data into a new TLV
		BerTlv out = new BerTlv(tag);
		// The decrypted bytes are parsed into a new object that keeps this object's tag.
		out.parseAndDecrypt(rao, buffer, 0, buffer.length);

		return out;
	}
}
