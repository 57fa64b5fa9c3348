/*
 * Passes each new reading for a device to the update processor together with the previous reading
 * for that device, then keeps the new one as the next previous reading. The first reading for a
 * device is paired with a placeholder whose left and right distances are -1, so the processor
 * always gets a non-null old value.
 */
package com.calrorex.sensor.view.parking;

import com.calrorex.sensor.model.SensorInfo;

import java.util.HashMap;
import java.util.Map;

public class SensorInfoFilter {

    public interface SensorInfoUpdateProcessor {
        void onFilterSensorInfo(String deviceId, SensorInfo old, SensorInfo current);
    }

    /**
     * Last reading per device ID, starting empty and updated on every call.
     */
    private Map<String, SensorInfo> sensorInfoMap;

    private final SensorInfoUpdateProcessor sensorInfoUpdateProcessor;

    public SensorInfoFilter(SensorInfoUpdateProcessor sensorInfoUpdateProcessor) {
        this.sensorInfoMap = new HashMap<>();

        this.sensorInfoUpdateProcessor = sensorInfoUpdateProcessor;
    }

    public void filterSensorInfo(String deviceID, SensorInfo sensorInfo) {
        if(!sensorInfoMap.containsKey(deviceID)) {
            SensorInfo old = new SensorInfo();
            old.setDistanceRight(-1);
            old.setDistanceLeft(-1);
            sensorInfoMap.put(deviceID, old);
        }

        this.sensorInfoUpdateProcessor.onFilterSensorInfo(deviceID, sensorInfoMap.get(deviceID), sensorInfo);

        // Stored only after the callback, so the processor sees the prior value as old rather than
        // the current one.
        sensorInfoMap.put(deviceID, sensorInfo);
    }
}
