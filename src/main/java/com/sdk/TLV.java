package com.sdk;

import java.util.Arrays;

/**
 * These helpers use a one-byte tag and a one-byte length. The overloads that take a String work on
 * hex text, two characters per byte.
 */
public class TLV {

	/**
	 * The length field is always one byte here, whatever the buffer holds.
	 */
	public static int getTLVLenSize(byte tlvBuffer[], int tlvBufferOffset) {
		return 1;
	}

	public static int getTLVLenSize(int len) {
		return 1;

	}

	/**
	 * In hex text, the one-byte length field takes two characters.
	 */
	public static int getTLVLenSize(String tlvString, int offset) {
		return 2;

	}

	/**
	 * get the length of TLV data field
	 * 
	 * @param tlvBuffer
	 *            byte array containing the TLV structure
	 * @param tlvBufferOffset
	 *            the position of the tag field
	 * @return the length of the TLV field
	 */
	public static int getTLVLen(byte tlvBuffer[], int tlvBufferOffset) {
		int len = 0;

		if (0 <= tlvBufferOffset) {
			// The length byte follows the tag. Masking with 0xFF reads 0x81 as 129, not -127. A
			// negative offset returns 0.
			len = tlvBuffer[tlvBufferOffset + 1];
			len = len & 0xFF;
		}
		return len;
	}

	/**
	 * get the length of TLV data field witch is in hexadecimal format
	 * 
	 * @param tlvString
	 *            hexadecimal string containing the TLV data
	 * @param offset
	 *            the offset in string of the tag field
	 * @return the length of the TLV field in characters
	 */
	public static int getTLVLen(String tlvString, int offset) {
		int len = 0;
		// The substring is taken before the offset check, so a negative offset throws here.
		String lengthHex = tlvString.substring(offset + 2, offset + 4);

		if (0 <= offset) {
			byte hex[] = Util.stringToHexByte(lengthHex);
			// Masked like the byte[] overload: "80" returns 256 characters, "05" returns 10.
			len = hex[0] & 0xFF;
		}

		return len << 1;
	}

	/**
	 * Walks consecutive TLVs until the end of the buffer or a zero byte in the tag position. The
	 * first TLV is always counted. Example: 01 02 AA BB 03 00 00 returns 4 + 2 = 6.
	 */
	public static int getTLVFUllSize(byte[] tlvBuffer, int tlvBufferOffset) {
		int i;
		int len = 0;

		i = tlvBufferOffset;
		if (0 <= tlvBufferOffset) {
			do {
				len += TLV.getTLVLen(tlvBuffer, i);
				len += 1 + TLV.getTLVLenSize(tlvBuffer, i);
				i = tlvBufferOffset + len;
			} while (i < tlvBuffer.length && 0 != tlvBuffer[i]);
		}
		return len;
	}

	/**
	 * set the length of a TLV data field
	 * 
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param offset
	 *            the position of the tag field
	 * @param len
	 *            the length of the data field
	 */
	public static void setTLVLen(byte[] buffer, int offset, int len) {

		// Only the low eight bits are stored, so 300 is written as 0x2C.
		buffer[offset + 1] = (byte) len;
	}

	/**
	 * update the length of a TLV data field witch is in hexadecimal format
	 * 
	 * @param tlvString
	 *            hexadecimal string containing the TLV data
	 * @param offset
	 *            the offset in string of the tag field
	 * @param len
	 *            the length to add to the data field length
	 * @return the update TLV sting
	 */
	public static String updateTLVLen(String tlvString, int offset, int len) {
		byte[] newLen = new byte[1];
		String lengthHex = tlvString.substring(offset + 2, offset + 4);
		byte hex[] = Util.stringToHexByte(lengthHex);
		int currentLen = hex[0];

		// The new length wraps modulo 256 when it is cast back to one byte.
		newLen[0] = (byte) (currentLen + len);

		return tlvString.substring(0, offset + 2) + Util.bytesToHexString(newLen) + tlvString.substring(offset + 4);
	}

	/**
	 * update the length of a TLV data field
	 * 
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param offset
	 *            the position of the tag field
	 * @param len
	 *            the length to add to the data field length
	 */
	public static void updateTLVLen(byte[] buffer, int offset, int len) {

		// The compound assignment narrows the result back to a byte, so the length wraps modulo
		// 256.
		buffer[offset + 1] += (byte) len;
	}

	/**
	 * get the position of the body byte array containing the TLV object
	 * 
	 * @param tlv
	 *            byte array containing the TLV structure
	 * @param offset
	 *            the position of tag field
	 * @return the position of the body field
	 */
	public static int getBody(byte[] tlv, int offset) {

		return (offset + 1 + TLV.getTLVLenSize(tlv, offset));
	}

	/**
	 * find a tlv whith a specified tag
	 * 
	 * @param tag
	 *            the tag specified to find the data field
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param tlvOffset
	 *            the position of tag field
	 * @param occurrence
	 *            , the occurrence number of the data (not used)
	 * @return the position of the tlv object, -1 if not found
	 */

	public static int findTLV(byte tag, byte buffer[], int tlvOffset, int occurrence) {
		int i;

		i = tlvOffset;
		if (0 <= tlvOffset) {
			// A zero byte in the tag position ends the scan. The occurrence argument is ignored,
			// so the first match is returned.
			while ((i < buffer.length) && (0 != buffer[i]) && (tag != buffer[i])) {
				i += TLV.getTLVLen(buffer, i) + 1 + TLV.getTLVLenSize(buffer, i);
			}
			if (i >= buffer.length || tag != buffer[i]) {
				i = -1;
			}

		}
		return (i);
	}

	/**
	 * Initialise the tlv data field in a tlv byte array
	 * 
	 * @param tag
	 *            to set the tag field
	 * @param len
	 *            to set the length of the tlv data field
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param offset
	 *            the offset in the buffer to set the tlv object
	 * @param data
	 *            the data to copy in the data field
	 * @param dataOffset
	 *            the offset of the data to copy
	 */
	public static void initTLVBuffer(byte tag, int len, byte[] buffer, int offset, byte[] data, int dataOffset) {

		Arrays.fill(buffer, offset, offset + len, (byte) 0);
		if (len > 0) {
			// The value starts after the tag byte and the length byte. The length and the tag are
			// written after the copy.
			System.arraycopy(data, dataOffset, buffer, offset + 1 + TLV.getTLVLenSize(len), len);
		}
		TLV.setTLVLen(buffer, offset, len);
		buffer[offset] = tag;
	}

	/**
	 * Initialise the tlv data field in a tlv byte array in hexadecimal format
	 * 
	 * @param tag
	 *            to set the tag field
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param offset
	 *            the offset in the buffer to set the tlv object
	 * @param data
	 *            , data to initialise the tlv with
	 */
	public static void initTLVBuffer(byte tag, byte[] buffer, int offset, String data) {

		byte[] dataBytes;

		int len;

		// An empty string gives length 0. The null data is then never read, because the copy is
		// skipped.
		if (0 == data.compareTo("")) {
			dataBytes = null;
			len = 0;
		} else {
			dataBytes = Util.stringToHexByte(data);

			len = Util.stringToHexByte(data).length;
		}
		TLV.initTLVBuffer(tag, len, buffer, offset, dataBytes, 0);
	}

	/**
	 * Initialise the tlv data field in a tlv byte array in hexadecimal format
	 * 
	 * @param tag
	 *            to set the tag field
	 * @param data
	 *            , data to initialise the tlv with this mothod create one tlv
	 *            only
	 * 
	 */
	public static String initTLVBuffer(byte tag, String data) {

		String out;

		if (0 == data.compareTo("")) {
			out = Util.bytesToHexString(new byte[] { tag, 0x00 });
		} else {
			// The length byte is half the character count. An odd count drops the last character
			// from the length but not from the output.
			out = Util.bytesToHexString(new byte[] { tag, (byte) (data.length() >> 1) }) + data;
		}
		return out;
	}

	/**
	 * add a tlv object in a tlv byte array
	 * 
	 * @param tag
	 *            to set the tag field
	 * @param len
	 *            to set the length of the tlv data field
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param bufferOffset
	 *            the offset in the buffer of the TLV structure
	 * @param tlvData
	 *            , the object the be inserted in the buffer
	 * @param tlvDataOffset
	 *            the offset of the data to insert
	 * @return the total size of the TLV structure
	 */
	public static int addTLVinBuffer(byte tag, int len, byte[] buffer, int bufferOffset, byte[] tlvData, int tlvDataOffset) {
		// Walks past the existing TLVs as getTLVFUllSize does, then writes the new one at the
		// first zero tag byte. The buffer must have room past that point. If the walk reaches the
		// buffer end, writing the tag throws.
		int i;

		int total = 0;

		i = bufferOffset;
		if (0 <= bufferOffset) {
			do {
				total += TLV.getTLVLen(buffer, i);
				total += 1 + TLV.getTLVLenSize(buffer, i);
				i = bufferOffset + total;
			} while (i < buffer.length && 0 != buffer[i]);
			if (len > 0) {
				System.arraycopy(tlvData, tlvDataOffset, buffer, (i + 1 + TLV.getTLVLenSize(len)), len);
			}

			buffer[i] = tag;
			TLV.setTLVLen(buffer, i, len);

			total += TLV.getTLVLen(buffer, i);
			total += 1 + TLV.getTLVLenSize(buffer, i);
		}

		return (total);
	}

	/**
	 * add a tlv object in a tlv byte array
	 *
	 * @param tag
	 *            to set the tag field
	 * @param len
	 *            not used, the length is taken from tlvData
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param bufferOffset
	 *            the offset in the buffer of the TLV structure
	 * @param tlvData
	 *            , the object the be inserted in the buffer in hexadecimal
	 *            format
	 * @return the total size of the TLV structure
	 */
	public static int addTLVinBuffer(byte tag, int len, byte[] buffer, int bufferOffset, String tlvData) {

		// The len argument is ignored. The byte count of the decoded string is used instead.
		return addTLVinBuffer(tag, Util.stringToHexByte(tlvData).length, buffer, bufferOffset, Util.stringToHexByte(tlvData), 0);
	}

	/**
	 * add a tlv object in a tlv byte array at the end of the structure
	 * 
	 * @param tag
	 *            to set the tag field
	 * @param len
	 *            to set the length of the tlv data field
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param bufferOffset
	 *            the offset in the buffer of the TLV structure
	 * @param tlvData
	 *            , the object the be inserted in the buffer
	 * @param tlvDataOffset
	 *            the offset of the data to insert
	 * @return the total size of the TLV structure
	 */
	public static int appendTLVinBuffer(byte tag, int len, byte[] buffer, int bufferOffset, byte[] tlvData, int tlvDataOffset) {
		// Like addTLVinBuffer, but the full size of the new TLV is also added to the length of the
		// last existing TLV, so the new one ends up nested inside it. Example: 20 02 AA BB plus
		// tag 30 with CC gives 20 05 AA BB 30 01 CC and returns 7.
		int i;
		int previousTlvOffset = 0;

		int total = 0;

		i = bufferOffset;
		if (0 <= bufferOffset) {
			do {
				total += TLV.getTLVLen(buffer, i);
				total += 1 + TLV.getTLVLenSize(buffer, i);
				previousTlvOffset = i;
				i = bufferOffset + total;
			} while (i < buffer.length && 0 != buffer[i]);
			if (len > 0) {
				System.arraycopy(tlvData, tlvDataOffset, buffer, (i + 1 + TLV.getTLVLenSize(len)), len);
			}

			buffer[i] = tag;
			TLV.setTLVLen(buffer, i, len);

			// From here on, len is the full size of the new TLV: tag, length and value.
			len += 1 + TLV.getTLVLenSize(len);
			total += len;

			TLV.updateTLVLen(buffer, previousTlvOffset, len);
		}

		return (total);
	}

	/**
	 * add a tlv object in a tlv byte array at the end of the structure The
	 * object is specified in an hexadecima format
	 *
	 * @param tag
	 *            to set the tag field
	 * @param buffer
	 *            byte array containing the TLV structure
	 * @param bufferOffset
	 *            the offset in the buffer of the TLV structure
	 * @param tlvData
	 *            , the object the be inserted in the buffer in hexadecimal
	 *            format
	 * @return the total size of the TLV structure
	 */
	public static int appendTLVinBuffer(byte tag, byte[] buffer, int bufferOffset, String tlvData) {

		return appendTLVinBuffer(tag, Util.stringToHexByte(tlvData).length, buffer, bufferOffset, Util.stringToHexByte(tlvData), 0);
	}

	/**
	 * add a tlv object in a tlv byte array at the end of the structure. both tlv array
	 * are specified in an hexadecimal format
	 *
	 * @param tag
	 *            to set the tag field
	 * @param tlvString: the sting containing a sequence of tlv object corresponding to the buffer
	 * @param data
	 *            , the object the be inserted in the buffer in hexadecimal
	 *            format
	 * @return the string containing the update tlv sequence
	 */
	static public String appendTLVinString(byte tag, String tlvString, String data) {

		int i = 0;
		int lastOffset;

		// get the position of last object
		do {
			lastOffset = i;
			i += TLV.getTLVLen(tlvString, i) + 2;
			i += TLV.getTLVLenSize(tlvString, i);
		} while (i < tlvString.length());

		// get the length of the object to be insert
		int len = 1 + (TLV.getTLVLenSize(tlvString, lastOffset) >> 1);

		if (0 != data.compareTo("")) {
			// The data byte count is narrowed to a byte before it is added to the growth.
			len += (byte) (data.length() >> 1);
		}

		String out = updateTLVLen(tlvString, lastOffset, len);

		if (0 == data.compareTo("")) {
			out = out + Util.bytesToHexString(new byte[] { tag, 0x00 });
		} else {
			out = out + Util.bytesToHexString(new byte[] { tag, (byte) (data.length() >> 1) }) + data;
		}
		return out;
	}
}
