/*
 * Checks that SensorInfoFilter hands each reading to its processor together with the same device's
 * previous reading, recording each callback's pair in call order.
 */
package com.calrorex.sensor.view.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.calrorex.sensor.model.SensorInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SensorInfoFilterTest {

    /**
     * Builds a reading with only the left and right distances set.
     */
    private static SensorInfo reading(int left, int right) {
        SensorInfo info = new SensorInfo();
        info.setDistanceLeft(left);
        info.setDistanceRight(right);
        return info;
    }

    /**
     * A device's first reading is paired with a -1/-1 reading; each later one with that device's
     * previous reading, kept apart per device.
     */
    @Test
    public void handsEachReadingOverWithTheDevicesPreviousOne() {
        // Each callback appends its old and current pair, so list index i is the i-th call.
        final List<SensorInfo[]> calls = new ArrayList<>();
        SensorInfoFilter filter = new SensorInfoFilter(new SensorInfoFilter.SensorInfoUpdateProcessor() {
            @Override
            public void onFilterSensorInfo(String deviceId, SensorInfo old, SensorInfo current) {
                calls.add(new SensorInfo[]{old, current});
            }
        });
        SensorInfo first = reading(30, 45);
        SensorInfo second = reading(20, 45);
        SensorInfo other = reading(5, 6);

        // Device A reports twice, then device B once. B's first reading must get a fresh -1
        // placeholder, not A's last reading.
        filter.filterSensorInfo("A", first);
        filter.filterSensorInfo("A", second);
        filter.filterSensorInfo("B", other);

        assertEquals(3, calls.size());
        assertEquals(-1, calls.get(0)[0].getDistanceLeft());
        assertEquals(-1, calls.get(0)[0].getDistanceRight());
        // assertSame checks that the very object passed in is handed on, not a copy with equal
        // values.
        assertSame(first, calls.get(0)[1]);
        assertSame(first, calls.get(1)[0]);
        assertSame(second, calls.get(1)[1]);
        assertEquals(-1, calls.get(2)[0].getDistanceLeft());
        assertSame(other, calls.get(2)[1]);
    }
}
