/*
 * Turns GATT connection and discovery events into calls on one listener, which is passed in at
 * construction and may be null. A connected state reports the connection and then starts service
 * discovery. When discovery completes, the listener gets a newly built DeviceInfo, whatever the
 * discovery status was. Every other state closes the GATT and is reported as a failed connection,
 * so there is no separate disconnect report.
 */
package com.calrorex.sensor.controller.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.calrorex.sensor.model.DeviceInfo;

/**
 * A callback for handling events fired from a Calrorex Device
 */
public class CameraGattCallback extends BluetoothGattCallback {

    private CameraGattListener mCameraGattListener;
    public CameraGattCallback(CameraGattListener listener) {
        mCameraGattListener = listener;
    }
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);



    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt,
                                        int status,
                                        int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Only STATE_CONNECTED counts as success, and the status argument is not checked.
        // Disconnecting, disconnected and any other state all take the else branch.
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            if (mCameraGattListener != null) {
                mCameraGattListener.onConnected(gatt);
            }

            // Discovery starts only after the listener has recorded the connection, and its result
            // arrives in onServicesDiscovered.
            gatt.discoverServices();

        }  else {
            // The GATT is closed before the listener is told, so the listener always receives a
            // GATT that is already closed.
            gatt.close();
            if (mCameraGattListener != null) {
                mCameraGattListener.onConnectionFailed(gatt);
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt,
                                 BluetoothGattDescriptor descriptor,
                                 int status) {
        super.onDescriptorRead(gatt, descriptor, status);


    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (mCameraGattListener != null) {
            mCameraGattListener.onDeviceInfoReceived(gatt, new DeviceInfo());
        }
    }


    public interface CameraGattListener {
        public void onConnected(BluetoothGatt gatt);
        public void onConnectionFailed(BluetoothGatt gatt);

        public void onDeviceInfoReceived(BluetoothGatt gatt, DeviceInfo deviceInfo);

    }
}
