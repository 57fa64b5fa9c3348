package com.calrorex.sensor.controller.network;

import com.calrorex.sensor.model.CalrorexSensor;

import org.json.JSONObject;

/**
 * Registers sensors on the server and deletes them. Answers reach the listener on a background
 * thread; requests are sent even when no listener is set.
 */
public class SensorNetworkController {

    /**
     * Each request type comes back as requestType in onError, so the listener can tell which call
     * failed.
     */
    public static final String REQUEST_ADD_SENSOR = "REQUEST_ADD_SENSOR";
    public static final String REQUEST_DELETE_SENSOR = "REQUEST_DELETE_SENSOR";

    /**
     * Read when each answer arrives, not when the request is sent, so setting or clearing it in
     * between changes who hears the answer.
     */
    private SensorNetworkListener sensorNetworkListener;

    /** onError gets the request type, the device id, the server's status and its text. */
    public interface SensorNetworkListener {
        void onSensorAdded(String sensorId);
        void onSensorFetched(CalrorexSensor sensor);
        void onSensorDeleted(String deviceId);
        void onError(String requestType, String deviceId, int statusCode, String message);
    }

    public void setSensorNetworkListener(SensorNetworkListener sensorNetworkListener) {
        this.sensorNetworkListener = sensorNetworkListener;
    }

    /** Answers with the server's id for the sensor. */
    public void addSensor(CalrorexSensor sensor) {
        JSONObject body = RestClient.json("deviceId", sensor.getDeviceId(), "deviceName", sensor.getDeviceName(),
                "installLocation", sensor.getInstallLocation(), "clearance", sensor.getClearance(),
                "deviceInfo", RestClient.json(sensor.getDeviceInfo()));
        RestClient.send("POST", "sensors", null, body, answer -> {
            if (sensorNetworkListener != null) {
                // org.json's getString throws JSONException when the answer has no "id";
                // onSensorAdded is then not called.
                sensorNetworkListener.onSensorAdded(answer.getString("id"));
            }
        }, failure(REQUEST_ADD_SENSOR, sensor.getDeviceId()));
    }

    /** Answers with the sensor's device id. */
    public void deleteSensor(final CalrorexSensor sensor) {
        // The path needs the server's sensorId, but the callbacks and errors report the device id.
        RestClient.send("DELETE", "sensors/" + sensor.getSensorId(), null, null, answer -> {
            if (sensorNetworkListener != null) {
                sensorNetworkListener.onSensorDeleted(sensor.getDeviceId());
            }
        }, failure(REQUEST_DELETE_SENSOR, sensor.getDeviceId()));
    }

    /**
     * One error callback per request, carrying its type and device id to onError.
     */
    private RestClient.Failure failure(final String requestType, final String deviceId) {
        return (statusCode, message) -> {
            if (sensorNetworkListener != null) {
                sensorNetworkListener.onError(requestType, deviceId, statusCode, message);
            }
        };
    }
}
