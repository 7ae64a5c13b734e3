package com.service;

import org.json.JSONObject;

/**
 * The address object of a device's service data, carried through unchanged.
 */
public class Address {
    private final JSONObject json;

    public Address() {
        json = new JSONObject();
    }

    public Address(JSONObject json) {
        this.json = json;
    }

    public String toJSONString() {
        return json.toString();
    }
}
