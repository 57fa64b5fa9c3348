/*
 * Keeps one process-wide list of cameras that callers change in place; saveAll writes the whole
 * list as one JSON array string under a single key, and loadAll, run at application start,
 * rebuilds the list from it. Changes stay in memory until saveAll.
 */
package com.calrorex.sensor.controller.dao;

import android.content.Context;
import android.util.Log;

import com.calrorex.sensor.model.CalrorexCamera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the added cameras in memory and keeps them in SharedPreferences as JSON.
 */
public class CalrorexCameraDAO {
    private final static String TAG = "CalrorexCameraDAO";
    private final static String PREFS_NAME = "calrorex_cameras";
    private final static String KEY_CAMERAS = "CAMERAS";

    private static CalrorexCameraDAO instance;

    private final List<CalrorexCamera> calrorexCameras = new ArrayList<>();

    public static CalrorexCameraDAO getInstance() {
        if (instance == null)
            instance = new CalrorexCameraDAO();

        return instance;
    }

    private CalrorexCameraDAO() {
    }

    /**
     * The live list, not a copy; loadAll refills this same list.
     */
    public List<CalrorexCamera> getCalrorexCameras() {
        return calrorexCameras;
    }

    /**
     * No duplicate check; persisted only by saveAll.
     */
    public void addCamera(CalrorexCamera camera) {
        calrorexCameras.add(camera);
    }

    /**
     * Drops only the first element equal to camera by its equals method.
     */
    public void removeCamera(CalrorexCamera camera) {
        calrorexCameras.remove(camera);
    }

    /**
     * Every stored camera must have an SSID, since CalrorexCamera.getSsid throws without one.
     */
    public void saveAll(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (CalrorexCamera camera : calrorexCameras) {
                JSONObject json = new JSONObject();
                // put with a null value drops the key, so null fields are left out and loadAll's
                // null fallbacks restore them as null.
                json.put("ssid", camera.getSsid());
                json.put("cameraId", camera.getCameraId());
                json.put("streamUrl", camera.getStreamUrl());
                json.put("deviceId", camera.getDeviceId());
                json.put("deviceInfo", DeviceInfoJson.toJson(camera.getDeviceInfo()));
                array.put(json);
            }
        } catch (JSONException e) {
            // Returns before writing, so a failed save leaves the earlier stored array as it was.
            Log.e(TAG, "Could not save cameras", e);
            return;
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_CAMERAS, array.toString()).apply();
    }

    /**
     * Replaces the list's contents with what is stored; nothing stored leaves it empty.
     */
    public void loadAll(Context context) {
        calrorexCameras.clear();
        // The "[]" default makes a first run parse to an empty array.
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CAMERAS, "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CalrorexCamera camera = new CalrorexCamera();
                camera.setSsid(json.optString("ssid", null));
                camera.setCameraId(json.optString("cameraId", null));
                camera.setStreamUrl(json.optString("streamUrl", null));
                camera.setDeviceId(json.optString("deviceId", null));
                camera.setDeviceInfo(DeviceInfoJson.fromJson(json.optJSONObject("deviceInfo")));
                calrorexCameras.add(camera);
            }
        } catch (JSONException e) {
            // Cameras parsed before a bad entry stay; if the second of three entries is not an
            // object, only the first is kept.
            Log.e(TAG, "Could not load cameras", e);
        }
    }
}
