package com.calrorex.sensor.controller.network;

import com.calrorex.sensor.model.CalrorexTapButton;

import org.json.JSONObject;

/**
 * Registers tap buttons on the server and deletes them. Answers reach the listener on a background
 * thread; requests are sent even when no listener is set.
 */
public class TapButtonNetworkController {

    /**
     * Each request type comes back as requestType in onError, so the listener can tell which call
     * failed.
     */
    public static final String REQUEST_ADD_TAP = "REQUEST_ADD_TAP";
    public static final String REQUEST_DELETE_TAP = "REQUEST_DELETE_TAP";

    /**
     * Read when each answer arrives, not when the request is sent, so a listener set in between
     * hears it.
     */
    private TapNetworkListener tapNetworkListener;

    /** onError gets the request type, the device id, the server's status and its text. */
    public interface TapNetworkListener {
        void onTapAdded(String tapId);
        void onTapFetched(CalrorexTapButton tapButton);
        void onTapDeleted(String deviceId);
        void onError(String requestType, String deviceId, int statusCode, String message);
    }

    public void setTapNetworkListener(TapNetworkListener tapNetworkListener) {
        this.tapNetworkListener = tapNetworkListener;
    }

    /** Answers with the server's id for the tap button. */
    public void addTap(CalrorexTapButton tapButton) {
        JSONObject body = RestClient.json("deviceId", tapButton.getDeviceId(), "deviceName", tapButton.getDeviceName(),
                "deviceInfo", RestClient.json(tapButton.getDeviceInfo()));
        RestClient.send("POST", "taps", null, body, answer -> {
            if (tapNetworkListener != null) {
                // org.json's getString throws JSONException when the answer has no "id";
                // onTapAdded is then not called.
                tapNetworkListener.onTapAdded(answer.getString("id"));
            }
        }, failure(REQUEST_ADD_TAP, tapButton.getDeviceId()));
    }

    /** Answers with the tap button's device id. */
    public void deleteTap(final CalrorexTapButton tapButton) {
        // The path needs the server's tapId, but the callbacks and errors report the device id.
        RestClient.send("DELETE", "taps/" + tapButton.getTapId(), null, null, answer -> {
            if (tapNetworkListener != null) {
                tapNetworkListener.onTapDeleted(tapButton.getDeviceId());
            }
        }, failure(REQUEST_DELETE_TAP, tapButton.getDeviceId()));
    }

    /**
     * One error callback per request, carrying its type and device id to onError.
     */
    private RestClient.Failure failure(final String requestType, final String deviceId) {
        return (statusCode, message) -> {
            if (tapNetworkListener != null) {
                tapNetworkListener.onError(requestType, deviceId, statusCode, message);
            }
        };
    }
}
