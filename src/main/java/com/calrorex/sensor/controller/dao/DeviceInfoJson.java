/*
 * Shared by the camera, sensor and tap button DAOs, so DeviceInfo has one JSON shape in all three
 * stores.
 */
package com.calrorex.sensor.controller.dao;

import com.calrorex.sensor.model.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a DeviceInfo into JSON and back for the DAOs; a null info stays null both ways.
 */
final class DeviceInfoJson {

    private DeviceInfoJson() {
    }

    static JSONObject toJson(DeviceInfo info) throws JSONException {
        if (info == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        // put with a null value drops the key, so null fields are simply left out.
        json.put("version", info.getVersion());
        json.put("manufacturer", info.getManufacturer());
        json.put("battery", info.getBattery());
        json.put("address", info.getAddress());
        return json;
    }

    static DeviceInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        DeviceInfo info = new DeviceInfo();
        // optString's null fallback keeps absent text fields null rather than empty.
        info.setVersion(json.optString("version", null));
        info.setManufactuer(json.optString("manufacturer", null));
        // A missing battery reads back as 0.
        info.setBattery(json.optInt("battery"));
        info.setAddress(json.optString("address", null));
        return info;
    }
}
