/*
 * Handles one tap button's GATT connection for a single TapButtonGattListener. onConnected is
 * reported first, and then discovery starts a chain that reads version, manufacturer and battery
 * in turn, each read started from the previous one's result. After the battery value the chain
 * enables notifications on the tap characteristic and reports the collected DeviceInfo. Each tap
 * notification is then decoded to trimmed text and reported as a state change. A missing service
 * or characteristic, a failed read, or an exception while starting a read reports
 * onConnectionFailed and closes the gatt.
 */
package com.calrorex.sensor.controller.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.calrorex.sensor.model.DeviceInfo;

import java.util.UUID;

public class TapButtonGattCallback extends BluetoothGattCallback {

    private TapButtonGattListener mTapButtonGattListener;

    private BluetoothGattService mDeviceInformationService;
    private BluetoothGattService mBatteryService;

    /**
     * Filled across the read chain and handed out as the same object in onDeviceInfoRecieved.
     */
    private DeviceInfo deviceInfo;

    public TapButtonGattCallback(TapButtonGattListener listener) {

        mTapButtonGattListener = listener;
        deviceInfo = new DeviceInfo();
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // A failed read carries no value, so it ends the chain as a failed connection, as a
        // missing characteristic does.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (mTapButtonGattListener != null)
                mTapButtonGattListener.onConnectionFailed(gatt);
            gatt.close();
            return;
        }

        // Version leads to manufacturer, and manufacturer leads to battery. The battery step ends
        // the chain, and any other UUID is ignored.
        if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_VERSION)) {

            deviceInfo.setVersion(new String(characteristic.getValue()));
            tryGetCharacteristic(gatt, mDeviceInformationService, GattServices.DEVICE_CHARACTER_MANUFACTURER);
        } else if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_MANUFACTURER)) {

            deviceInfo.setManufactuer(new String(characteristic.getValue()));
            // Switches from the information service to the battery service, so a device without
            // the battery service fails through the null service in tryGetCharacteristic.
            tryGetCharacteristic(gatt, mBatteryService, GattServices.DEVICE_CHARACTER_BATTERY);

        } else if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_BATTERY)) {

            // Reads the first byte as a signed value, so 0x50 gives 80.
            deviceInfo.setBattery(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));

            // Notifications are enabled only after the last read has returned, so the descriptor
            // write does not overlap a pending read.
            setNotificationEnabled(gatt, true);

            // The listener hears about the device info as soon as the descriptor write is started,
            // before its result reaches onDescriptorWrite.
            if (mTapButtonGattListener != null)
                mTapButtonGattListener.onDeviceInfoRecieved(gatt, deviceInfo);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_TAP)) {

            final byte[] data = characteristic.getValue();
            // new String uses the platform default charset. trim drops leading and trailing
            // characters at or below a space, zero bytes included.
            String state = new String(data).trim();
            Log.i("TAP_BUTTON_CALLBACK", state);

            if (mTapButtonGattListener != null)
                mTapButtonGattListener.onDeviceStateChanged(gatt, state);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);


    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Only newState is read, and status is ignored. Connecting and disconnecting states fall
        // through to the last branch, which closes the gatt and reports a failure.
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            if (mTapButtonGattListener != null)
                mTapButtonGattListener.onConnected(gatt);

            // onServicesDiscovered then starts the read chain.
            gatt.discoverServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // The gatt is closed before the listener is told, so the listener receives an already
            // closed gatt.
            gatt.close();

            if (mTapButtonGattListener != null)
                mTapButtonGattListener.onDisconnected(gatt);

        } else {

            gatt.close();

            if (mTapButtonGattListener != null)
                mTapButtonGattListener.onConnectionFailed(gatt);

        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        mDeviceInformationService = gatt.getService(GattServices.DEVICE_SERVICE_INFORMATION);
        mBatteryService = gatt.getService(GattServices.DEVICE_SERVICE_BATTERY);
        // Without the information service no read starts, notifications are never enabled and no
        // info is reported.
        if (mDeviceInformationService != null) {

            deviceInfo.setAddress(gatt.getDevice().getAddress());
            tryGetCharacteristic(gatt, mDeviceInformationService, GattServices.DEVICE_CHARACTER_VERSION);

        }
    }

    /**
     * Sets local delivery for the tap characteristic and writes its configuration descriptor with
     * the enable or disable value. Nothing happens without the button service, and the only call
     * passes true.
     */
    private void setNotificationEnabled(BluetoothGatt gatt, boolean enabled) {

        BluetoothGattService buttonService = gatt.getService(GattServices.DEVICE_BUTTON_SERVICE);
        if (buttonService != null) {

            BluetoothGattCharacteristic tapCharacteristic = buttonService.getCharacteristic(GattServices.DEVICE_CHARACTER_TAP);

            // Local delivery is switched on for either value of enabled.
            gatt.setCharacteristicNotification(tapCharacteristic, true);

            BluetoothGattDescriptor descriptor = tapCharacteristic.getDescriptor(GattServices.DEVICE_BUTTON_DESCRIPTOR_TAP);
            if (enabled)
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * A null service throws inside the try. Without the battery service, for example, the
     * manufacturer step ends in the catch, which reports the failure and closes the gatt, just as
     * a missing characteristic does.
     */
    private void tryGetCharacteristic(BluetoothGatt gatt, BluetoothGattService service, UUID characteristicUUID) {

        try {

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            if (characteristic != null)
                gatt.readCharacteristic(characteristic);
            else {

                if (mTapButtonGattListener != null)
                    mTapButtonGattListener.onConnectionFailed(gatt);

                gatt.close();
            }
        } catch (Exception e) {

            if (mTapButtonGattListener != null)
                mTapButtonGattListener.onConnectionFailed(gatt);
            gatt.close();
            e.printStackTrace();
        }
    }


    /**
     * onDeviceInfoRecieved comes once the read chain finishes, and onDeviceStateChanged may follow
     * for each tap notification after that.
     */
    public interface TapButtonGattListener {

        void onConnected(BluetoothGatt gatt);
        void onDisconnected(BluetoothGatt gatt);
        void onConnectionFailed(BluetoothGatt gatt);

        void onDeviceInfoRecieved(BluetoothGatt gatt, DeviceInfo deviceInfo);
        void onDeviceStateChanged(BluetoothGatt gatt, String newState);


    }
}
