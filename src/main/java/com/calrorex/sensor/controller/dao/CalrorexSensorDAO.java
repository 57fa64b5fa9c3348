/*
 * Keeps one process-wide list of paired sensors that the rest of the app reads and edits in place;
 * saveAll writes every sensor as one JSON array string under one key, and loadAll, run at
 * application start, rebuilds the list from it. Lookups go by device id, and each sensor's
 * DeviceInfo goes through DeviceInfoJson.
 */
package com.calrorex.sensor.controller.dao;

import android.content.Context;
import android.util.Log;

import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.InstallLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the paired sensors in memory and keeps them in SharedPreferences as JSON.
 */
public class CalrorexSensorDAO {
    private final static String TAG = "CalrorexSensorDAO";
    private final static String PREFS_NAME = "calrorex_sensors";
    private final static String KEY_SENSORS = "SENSORS";

    private static CalrorexSensorDAO instance;

    private final List<CalrorexSensor> calrorexSensors = new ArrayList<>();

    public static CalrorexSensorDAO getInstance() {
        if (instance == null)
            instance = new CalrorexSensorDAO();

        return instance;
    }

    private CalrorexSensorDAO() {
    }

    /**
     * The live list, not a copy; loadAll refills this same list.
     */
    public List<CalrorexSensor> getCalrorexSensors() {
        return calrorexSensors;
    }

    /**
     * Returns null when no stored sensor has this device id.
     */
    public CalrorexSensor getSensorForDeviceID(String deviceId) {
        for (CalrorexSensor sensor : calrorexSensors) {
            // The first sensor whose id equals deviceId wins; the stored id is the receiver of
            // equals, so a null argument finds nothing.
            if (sensor.getDeviceId().equals(deviceId)) {
                return sensor;
            }
        }

        return null;
    }

    public void addNewSensor(CalrorexSensor sensor) {
        // Appends without checking for a sensor with the same device id; nothing is persisted
        // until saveAll.
        calrorexSensors.add(sensor);
    }

    public void deleteSensor(CalrorexSensor sensor) {
        // Removes the first element equal to sensor by its equals method.
        calrorexSensors.remove(sensor);
    }

    public void saveAll(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (CalrorexSensor sensor : calrorexSensors) {
                JSONObject json = new JSONObject();
                json.put("deviceId", sensor.getDeviceId());
                json.put("deviceName", sensor.getDeviceName());
                json.put("deviceInfo", DeviceInfoJson.toJson(sensor.getDeviceInfo()));
                // Written only when set, so loadAll's has check leaves the location null for
                // sensors that never had one.
                if (sensor.getInstallLocation() != null) {
                    json.put("installLocation", sensor.getInstallLocation().name());
                }
                // A missing clearance reads back as 0 through optInt.
                json.put("clearance", sensor.getClearance());
                json.put("sensorId", sensor.getSensorId());
                array.put(json);
            }
        } catch (JSONException e) {
            // Returns before writing, so the stored array keeps its earlier contents.
            Log.e(TAG, "Could not save sensors", e);
            return;
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_SENSORS, array.toString()).apply();
    }

    /**
     * Replaces the list's contents with what is stored; nothing stored leaves it empty.
     */
    public void loadAll(Context context) {
        calrorexSensors.clear();
        // The "[]" default makes a fresh install parse to an empty list.
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SENSORS, "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CalrorexSensor sensor = new CalrorexSensor();
                sensor.setDeviceId(json.optString("deviceId", null));
                sensor.setDeviceName(json.optString("deviceName", null));
                sensor.setDeviceInfo(DeviceInfoJson.fromJson(json.optJSONObject("deviceInfo")));
                if (json.has("installLocation")) {
                    // Stored with name() in saveAll, so valueOf turns it back into the same
                    // constant.
                    sensor.setInstallLocation(InstallLocation.valueOf(json.getString("installLocation")));
                }
                sensor.setClearance(json.optInt("clearance"));
                sensor.setSensorId(json.optString("sensorId", null));
                calrorexSensors.add(sensor);
            }
        } catch (JSONException e) {
            // Sensors parsed before a bad entry remain; if the second of three entries is not an
            // object, only the first is loaded.
            Log.e(TAG, "Could not load sensors", e);
        }
    }
}
