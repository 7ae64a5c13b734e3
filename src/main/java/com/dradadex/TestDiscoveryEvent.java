/*
 * Records one discovery exchange: the request, the response and the device found. Setting the
 * response stamps the response time and overwrites any earlier stamp. toHtml fills the base
 * template with these values and the duration.
 */
package com.dradadex;

import com.sdk.Device;

public class TestDiscoveryEvent extends TestEvent {

    private String discoveryRequest;
    private String discoveryResponse;
    private Device device;

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getDiscoveryRequest() {
        return discoveryRequest;
    }

    public void setDiscoveryRequest(String discoveryRequest) {
        this.discoveryRequest = discoveryRequest;
    }

    public String getDiscoveryResponse() {
        return discoveryResponse;
    }

    public void setDiscoveryResponse(String discoveryResponse) {
        this.responseTimestamp = System.currentTimeMillis();
        this.discoveryResponse = discoveryResponse;
    }

    @Override
    public String toHtml() {
        String base = super.toHtml();

        // Append the info for this specific event.
        StringBuilder detailed = new StringBuilder();
        detailed.append("Discovery request : ").append(discoveryRequest);
        detailed.append("\nDiscovery response : ").append(discoveryResponse);
        // String concatenation prints a device that was never set as null.
        detailed.append("\nDevice discovered : ").append(device);
        detailed.append("\nCommand duration (ms) : ").append(getEventDuration());

        return base.replace("%detailed%", detailed.toString());
    }

}
