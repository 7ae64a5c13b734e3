package com.valradex;

public class MQTTPublishFlags {
	public byte qos;
	public boolean retainFlag;
	public boolean dupFlag;

	public byte getPublishFlags() throws MQTTException {
		byte z;
		if (qos < 0 || qos > 2)
			throw new MQTTException(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS);

		z = (byte) (qos << 1);
		if (dupFlag)
			z |= 8;
		if (retainFlag)
			z |= 1;
		return z;

	}
}
