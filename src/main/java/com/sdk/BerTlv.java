/*
 * Builds, serializes and parses nested tag-length-value trees, where each BerTlv keeps its
 * children in an array and simple leaves are SimpleTlv objects. Parsing walks a byte range header
 * by header, recursing into non-simple tags, and every child is added through addTlv. Serializing
 * writes a tag byte, a one-byte length and then each child in order. Security steps work on this
 * tree: appendMac signs the value bytes and adds a 0x82 child, encrypt turns the whole node into a
 * SimpleTlv with the same tag, and parseAndDecrypt reverses this for 0x85 children while parsing.
 */
package com.sdk;

public class BerTlv extends Atlv {

	/**
	 * Children in insertion order; null until the first child is added or setValue is called,
	 * which getLen and toArray treat as having no children.
	 */
	private Atlv[] value;

	/**
	 * Returns the index of the occurrence-th child whose tag equals tlvReq, or -1 if there are
	 * fewer matches or occurrence is not positive; with child tags 81, 82, 81 and occurrence 2 for
	 * 0x81 the loop stops at index 2.
	 */
	private int lookUpTlvPos(byte tlvReq, byte occurrence) {
		int res = -1;
		if (occurrence > 0) {
			int n = 0;
			int pos = 0;
			for (int i = 0; i < value.length && n < occurrence; i++) {
				if (tlvReq == value[i].tag) {
					n++;
					pos = i;
				}
			}
			if (n == occurrence)
				res = pos;
		}
		return res;
	}
	public BerTlv(byte inTag) {
		tag = inTag;
	}


	/**
	 * Reads this node's tag at offset, skips its header, then parses children until offset + len,
	 * so len covers the whole encoded range including this node's own header.
	 */
	public BerTlv(byte[] tlvArray, int offset, int len) {
		int i = offset;
		tag = tlvArray[i];
		int tlvLen = getLen(tlvArray, i);
		i += getLenSize(tlvArray, i) + 1;
		while (i < len + offset) {
			byte tlvTag = tlvArray[i];
			tlvLen = getLen(tlvArray, i);
			i += getLenSize(tlvArray, i) + 1;
			Atlv tlvObject = null;
			if (SimpleTlv.isSimpleTlv(tlvTag))
				tlvObject = new SimpleTlv(tlvTag, tlvArray, i, tlvLen);
			else {
				tlvObject = new BerTlv(tlvTag);
				((BerTlv) tlvObject).parse(tlvArray, i, tlvLen);
			}
			addTlv(tlvObject);
			i += tlvLen;
		}
	}


	/**
	 * Sum of each child's value length plus two header bytes; children with value lengths 3 and 5
	 * give 12, and toArray then writes 14 bytes.
	 */
	public int getLen() {
		int len = 0;
		if (value != null) {
			for (int i = 0; i < value.length; i++) {
				len += (value[i].getLen() + 2);
			}
		}
		return len;
	}

	public void setValue(Atlv[] tlvValue) {
		this.value = tlvValue.clone();
	}

	/**
	 * Adds the child inside the last child rather than to this node, so it needs a last child that
	 * is a BerTlv; returns the new length, or -1 when there are no children, the argument is null
	 * or the last child is not a BerTlv.
	 */
	public int appendTlv(Atlv tlvValue) {
		int res = -1;
		if ((null != value) && (null != tlvValue)&&(value[value.length-1]instanceof BerTlv)) {
			((BerTlv)value[value.length-1]).addTlv(tlvValue);
			res = getLen();
		}
		return res;
	}

	public int appendTlv(byte tag, byte[] inValue) {
		SimpleTlv aTlv = new SimpleTlv(tag, inValue);
		return appendTlv(aTlv);
	}

	public int appendTlv(byte tag, String inValue) {
		SimpleTlv aTlv = new SimpleTlv(tag, Util.stringToHexByte(inValue));
		return appendTlv(aTlv);
	}

	public int addTlv(byte tag, byte[] inValue) {
		SimpleTlv aTlv = new SimpleTlv(tag, inValue);
		return addTlv(aTlv);
	}

	public int addTlv(byte tag, String inValue) {
		SimpleTlv aTlv = new SimpleTlv(tag, Util.stringToHexByte(inValue));
		return addTlv(aTlv);
	}

	/**
	 * Grows the array by one and stores a clone, so later changes to the argument do not reach
	 * this tree; returns the new value length.
	 */
	public int addTlv(Atlv tlvValue) {
		int valueLen=0;
		if(value!=null)
			valueLen = value.length;
		Atlv[] newValue = new Atlv[valueLen + 1];
		if(value!=null)
			System.arraycopy(value, 0, newValue, 0, valueLen);

		try {
			newValue[newValue.length - 1] = (Atlv) tlvValue.clone();
		} catch (Exception e) {}
		value = newValue;
		return getLen();

	}


	public int addEmptyBerTlv(byte tag) {
		BerTlv aTlv = new BerTlv(tag);
		return addTlv(aTlv);
	}

	/**
	 * Same search as lookUpTlvPos, but returns the matching child itself, or null.
	 */
	public Atlv lookUpTlv(byte tlvReq, int occurrence) {

		Atlv tlvHandler = null;
		if (occurrence > 0) {
			int n = 0;
			int pos = 0;
			for (int i = 0; i < value.length && n < occurrence; i++) {
				if (tlvReq == value[i].tag) {
					n++;
					pos = i;
				}
			}
			if (n == occurrence)
				tlvHandler = value[pos];
		}
		return tlvHandler;
	}

	public Atlv lookUpFirstTlvOccurrence(byte tlvReq) {
		return lookUpTlv(tlvReq, 1);
	}

	/**
	 * Writes the tag, a one-byte length and then each child; returns the bytes written, or -1
	 * without writing anything when fewer than length + 2 bytes remain from offset.
	 */
	public int toArray(byte[] out, int offset) {
		int res = -1, off;
		int valueLen;
		if ((valueLen = getLen()) + 2 <= out.length - offset) {
			res = valueLen + 2;
			out[offset + 1] = ((byte) valueLen);
			out[offset] = tag;
			off = offset + 2;
			if (null != value) {
				for (int i = 0; i < value.length; i++) {
					valueLen = value[i].toArray(out, off);
					off += valueLen;
				}
			}
		}
		return res;
	}

	/**
	 * Serializes into a 256-byte buffer and keeps (length + 2) * 2 hex characters, for example 28
	 * characters for a value length of 12.
	 */
	public String toString() {
		byte[] buffer = new byte[256];
		toArray(buffer, 0);
		String out = Util.bytesToHexString(buffer).substring(0,
				(getLen() + 2) << 1);
		return out;
	}

	/**
	 * Parses the children of a byte range like parse, but nested nodes are filled through their
	 * own toTlv.
	 */
	public void toTlv(byte[] tlvArray, int offset, int len) {
		int i = offset;
		int tlvLen;
		while (i < len + offset) {
			byte tag = tlvArray[i];
			tlvLen = getLen(tlvArray, i);
			i += getLenSize(tlvArray, i) + 1;
			Atlv tlvObject = null;
			if (SimpleTlv.isSimpleTlv(tag))
				tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);
			else {
				tlvObject = new BerTlv(tag);

				tlvObject.toTlv(tlvArray, i, tlvLen);
			}
			addTlv(tlvObject);
			i += tlvLen;
		}
	}

	/**
	 * Computes an 8-byte MAC over this node's value bytes, skipping the two header bytes, and adds
	 * it as a 0x82 child, so it must run before encrypt.
	 */
	public void appendMac(RemoteAuthenticator rao) {
		byte[] mac = new byte[8];
		byte[] in = new byte[512];
		int len=toArray(in, 0);
		rao.calculateMac(in, 2, len-2, mac, 0);
		SimpleTlv macTlv=new SimpleTlv((byte) 0x82, mac, 0, 8);
		addTlv(macTlv);
	}

	/**
	 * 
	 * @return true if the mac is verified, false otherwise
	 */
	public boolean verifyMac(RemoteAuthenticator rao) {
		boolean out=false;
		Atlv macTlv=lookUpFirstTlvOccurrence((byte) 0x82);
		byte[] receivedMac=new byte[macTlv.getLen()+2];
		macTlv.toArray(receivedMac, 0);
		// Rebuilds the node without its 0x82 children so the MAC is recomputed over the same bytes
		// appendMac signed; receivedMac still holds the 0x82 header, hence offset 2 below.
		BerTlv unsignedTlv=new BerTlv(tag);
		for(int i=0;i<value.length;i++){
			if(!((byte) 0x82==value[i].tag))
				unsignedTlv.addTlv(value[i]);
		}
		byte[] berTlvArr = new byte[unsignedTlv.getLen() + 2];
		unsignedTlv.toArray(berTlvArr, 0);
		out=rao.verifyMac(berTlvArr, 2, berTlvArr.length-2, receivedMac, 2);      
		return out;
	}

	/**
	 * Encrypts only the value bytes and wraps the result in a SimpleTlv that keeps this node's
	 * tag.
	 */
	public SimpleTlv encrypt(RemoteAuthenticator rao) {
		byte[] in=new byte[getLen()+2];
		int len=toArray(in,0);
		byte[] buffer=rao.encrypt(in, 2, len-2);
		SimpleTlv out=new SimpleTlv(tag,buffer);
		return out;
	}


	/**
	 * Signs and then encrypts the occurrence-th child with the given tag, replacing it in place; a
	 * matching child that is not a BerTlv is left unchanged.
	 */
	public int applySecurity(RemoteAuthenticator rao, byte tag,byte occurrence, short securityLevel) {
		int res=-1;
		int pos=lookUpTlvPos(tag, occurrence);
		if(value[pos]instanceof BerTlv){
			((BerTlv) value[pos]).appendMac(rao);
			value[pos]=((BerTlv) value[pos]).encrypt(rao);
		}
		return res;
	}

	/**
	 * Parses like parse, but each 0x85 child is decrypted into a tree and its MAC checked; the
	 * result is the check of the last 0x85 child at this level, false if there is none, and
	 * results from nested levels are not returned.
	 */
	public boolean parseAndDecrypt(RemoteAuthenticator rao, byte[] tlvArray, int offset, int len) {
		Atlv tlvObject;
		boolean isMacVerified=false;
		int i = offset;
		int tlvLen;
		while (i < len + offset) {
			byte tag = tlvArray[i];
			tlvLen = getLen(tlvArray, i);
			i += getLenSize(tlvArray, i) + 1;
			tlvObject = null;
			if(SimpleTlv.isSimpleTlv(tag))
				tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);
			else
				if((byte) 0x85==tag){
					tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);
					tlvObject=((SimpleTlv)tlvObject).decrypt(rao);
					isMacVerified=((BerTlv)tlvObject).verifyMac(rao);
				}
				else{
					tlvObject = new BerTlv(tag);

					((BerTlv)tlvObject).parseAndDecrypt(rao, tlvArray, i,tlvLen);
				}
			addTlv(tlvObject);
			i += tlvLen;
		}
		return isMacVerified;
	}

	/**
	 * Appends the children found between offset and offset + len to this node, recursing into
	 * non-simple tags, so len here counts only the children's bytes.
	 */
	public void parse(byte[] tlvArray, int offset, int len) {
		int i = offset;
		int tlvLen;
		while (i < len + offset) {
			byte tag = tlvArray[i];
			tlvLen = getLen(tlvArray, i);
			i += getLenSize(tlvArray, i) + 1;
			Atlv tlvObject = null;
			if (SimpleTlv.isSimpleTlv(tag))
				tlvObject = new SimpleTlv(tag, tlvArray, i, tlvLen);
			else {
				tlvObject = new BerTlv(tag);
				((BerTlv)tlvObject).parse(tlvArray, i, tlvLen);
			}
			addTlv(tlvObject);
			i += tlvLen;
		}
	}

}
