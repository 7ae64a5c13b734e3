/*
 * Packs QoS into bits 1-2, DUP into bit 3 and RETAIN into bit 0. For example, QoS 1 with retain
 * gives 0x03.
 */
package com.valradex;

public class MQTTPublishFlags {
	public byte qos;
	public boolean retainFlag;
	public boolean dupFlag;

	public byte getPublishFlags() throws MQTTException {
		byte flags;
		if (qos < 0 || qos > 2)
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS);

		flags = (byte) (qos << 1);
		if (dupFlag)
			flags |= 8;
		if (retainFlag)
			flags |= 1;
		return flags;

	}
}
