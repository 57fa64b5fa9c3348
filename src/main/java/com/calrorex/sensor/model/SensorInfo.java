/*
 * Carries one reading from a sensor: a left and a right distance plus a parking flag. toString
 * prints only the two distances.
 */
package com.calrorex.sensor.model;

public class SensorInfo {

    /**
     * Both distances read as 0 until set.
     */
    private int distanceLeft = 0;
    private int distanceRight = 0;
    private boolean isParking;

    public int getDistanceRight() {
        return distanceRight;
    }

    public void setDistanceRight(int distanceRight) {
        this.distanceRight = distanceRight;
    }

    public int getDistanceLeft() {
        return distanceLeft;
    }

    public void setDistanceLeft(int distanceLeft) {
        this.distanceLeft = distanceLeft;
    }

    public boolean isParking() {
        return isParking;
    }

    public void setParking(boolean parking) {
        isParking = parking;
    }

    @Override
    public String toString() {
        // Example: left 30 and right 45 print as "Left: 30, Right: 45"; the parking flag is not
        // included.
        return String.format("Left: %s, Right: %s", getDistanceLeft(), getDistanceRight());
    }
}
