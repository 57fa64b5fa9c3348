/*
 * Keeps one process-wide list of paired tap buttons, edited in place by callers; saveAll writes
 * each button with its DeviceInfo as one JSON array string, and loadAll, run at application start,
 * rebuilds the list from that string. Buttons are looked up by device id.
 */
package com.calrorex.sensor.controller.dao;

import android.content.Context;
import android.util.Log;

import com.calrorex.sensor.model.CalrorexTapButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the paired tap buttons in memory and keeps them in SharedPreferences as JSON.
 */
public class CalrorexTapButtonDAO {
    private final static String TAG = "CalrorexTapButtonDAO";
    private final static String PREFS_NAME = "calrorex_tap_buttons";
    private final static String KEY_TAP_BUTTONS = "TAP_BUTTONS";

    private static CalrorexTapButtonDAO instance;

    private final List<CalrorexTapButton> calrorexTapButtons = new ArrayList<>();

    public static CalrorexTapButtonDAO getInstance() {
        if (instance == null)
            instance = new CalrorexTapButtonDAO();

        return instance;
    }

    private CalrorexTapButtonDAO() {
    }

    /**
     * The live list, not a copy; loadAll refills this same list.
     */
    public List<CalrorexTapButton> getCalrorexTapButtons() {
        return calrorexTapButtons;
    }

    /**
     * Returns null when no stored tap button has this device id.
     */
    public CalrorexTapButton getTapButtonForDeviceID(String deviceId) {
        for (CalrorexTapButton tapButton : calrorexTapButtons) {
            // Returns the first match; a null deviceId finds nothing, since the stored id is the
            // one calling equals.
            if (tapButton.getDeviceId().equals(deviceId)) {
                return tapButton;
            }
        }

        return null;
    }

    public void addNewTapButton(CalrorexTapButton tapButton) {
        // Appends without a duplicate check; call saveAll to persist.
        calrorexTapButtons.add(tapButton);
    }

    public void deleteTapButton(CalrorexTapButton tapButton) {
        // Removes the first element equal to tapButton by its equals method.
        calrorexTapButtons.remove(tapButton);
    }

    public void saveAll(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (CalrorexTapButton tapButton : calrorexTapButtons) {
                JSONObject json = new JSONObject();
                json.put("deviceId", tapButton.getDeviceId());
                json.put("deviceName", tapButton.getDeviceName());
                // toJson gives null for a missing DeviceInfo and put with null drops the key, so
                // loadAll's optJSONObject returns null and the info comes back null.
                json.put("deviceInfo", DeviceInfoJson.toJson(tapButton.getDeviceInfo()));
                json.put("tapId", tapButton.getTapId());
                array.put(json);
            }
        } catch (JSONException e) {
            // Returns before writing, so a failed save leaves the previous stored array in place.
            Log.e(TAG, "Could not save tap buttons", e);
            return;
        }

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TAP_BUTTONS, array.toString()).apply();
    }

    /**
     * Replaces the list's contents with what is stored; nothing stored leaves it empty.
     */
    public void loadAll(Context context) {
        calrorexTapButtons.clear();
        // Defaults to "[]" so nothing stored yields an empty list.
        String stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TAP_BUTTONS, "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CalrorexTapButton tapButton = new CalrorexTapButton();
                tapButton.setDeviceId(json.optString("deviceId", null));
                tapButton.setDeviceName(json.optString("deviceName", null));
                tapButton.setDeviceInfo(DeviceInfoJson.fromJson(json.optJSONObject("deviceInfo")));
                // optString's null fallback restores tapId as null when it was null on save, since
                // null fields are never written.
                tapButton.setTapId(json.optString("tapId", null));
                calrorexTapButtons.add(tapButton);
            }
        } catch (JSONException e) {
            // Buttons read before a bad entry stay loaded; the loop stops at the first entry that
            // is not an object.
            Log.e(TAG, "Could not load tap buttons", e);
        }
    }
}
