/*
 * Holds one topic filter and its requested QoS for a SUBSCRIBE packet.
 */
package com.valradex;

public class MQTTSubscribeTopic {
	private String topic;
	private byte qos;
	
	public void setTopic(String inputTopic) {
		topic = inputTopic;
	}
	
	public void setQoS(byte qosInput) {
		// Any value of 2 or more is stored as 2.
		if (qosInput < 2)
			qos = qosInput;
		else
			qos = 2;
	}
	
	public String getTopic() {
		return topic;
	}
	
	public byte getQoS() {
		return qos;
	}
}
