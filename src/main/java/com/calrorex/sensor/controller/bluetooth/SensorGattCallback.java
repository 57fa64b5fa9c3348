/*
 * Drives one GATT connection to a sensor device and turns its characteristics into DeviceInfo and
 * SensorInfo updates for a single listener. After connecting it discovers services, then reads
 * version, manufacturer, battery and distance in turn. Each read is started from the result of the
 * one before, because Android's GATT client runs one operation at a time. Further distance values
 * arrive as notifications, which are switched on or off when the parking characteristic is
 * written. A missing service or characteristic, a failed read, or an exception while starting a
 * read reports onConnectionFailed and closes the gatt, which ends the chain.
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
import com.calrorex.sensor.model.SensorInfo;
import com.calrorex.sensor.utils.SensorUtils;

import java.util.UUID;

public class SensorGattCallback extends BluetoothGattCallback {

    /**
     * Receives every event. Each call site checks it for null, so a null listener only silences
     * the reports.
     */
    private SensorGattListener mSensorGattListener;

    /**
     * The three services are looked up in onServicesDiscovered and reused by the read chain. Any
     * of them is null when the device lacks it, and tryGetCharacteristic turns that into a
     * connection failure.
     */
    private BluetoothGattService mDeviceInformationService;
    private BluetoothGattService mBatteryService;
    private BluetoothGattService mSensorService;

    /**
     * deviceInfo is filled field by field across the chain and handed to the listener as the same
     * object. sensorInfo is replaced on each distance value, and the previous value's isParking
     * result is passed in when the next one is built.
     */
    private DeviceInfo deviceInfo;
    private SensorInfo sensorInfo;


    public SensorGattCallback(SensorGattListener listener) {

        mSensorGattListener = listener;
        deviceInfo = new DeviceInfo();
        sensorInfo = new SensorInfo();
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // A failed read carries no value, so it ends the chain as a failed connection, as a
        // missing characteristic does.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (mSensorGattListener != null)
                mSensorGattListener.onConnectionFailed(gatt);
            gatt.close();
            return;
        }

        // The UUID picks the step: version leads to manufacturer, manufacturer to battery, and
        // battery to distance. A read for any other UUID matches no branch and does nothing.
        if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_VERSION)) {

            // new String decodes the raw bytes with the platform default charset.
            deviceInfo.setVersion(new String(characteristic.getValue()));
            tryGetCharacteristic(gatt, mDeviceInformationService, GattServices.DEVICE_CHARACTER_MANUFACTURER);
        } else if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_MANUFACTURER)) {

            deviceInfo.setManufactuer(new String(characteristic.getValue()));
            // The next read comes from a different service, so a device without the battery
            // service fails here through the null service.
            tryGetCharacteristic(gatt, mBatteryService, GattServices.DEVICE_CHARACTER_BATTERY);

        } else if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_BATTERY)) {

            try {

                // FORMAT_SINT8 at offset 0 reads the first byte as signed, so 0x64 gives 100 and
                // 0xFF gives -1. Any exception is printed, and the chain still goes on to the
                // distance read.
                deviceInfo.setBattery(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The distance read starts before onDeviceInfoReceived. If the distance characteristic
            // is missing, the listener hears onConnectionFailed first and then still gets the
            // device info.
            tryGetCharacteristic(gatt, mSensorService, GattServices.DEVICE_CHARACTER_DISTANCE);

            if (mSensorGattListener != null)
                mSensorGattListener.onDeviceInfoReceived(gatt, deviceInfo);

        } else if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_DISTANCE)) {

            // This first distance value comes from a plain read. Later ones come through
            // onCharacteristicChanged once notifications are on.
            sensorInfo = SensorUtils.getSensorInfo(characteristic.getValue(), sensorInfo.isParking());
            Log.i("SENSOR_CALLBACK", sensorInfo.toString());

            if (mSensorGattListener != null)
                mSensorGattListener.onSensorInfoReceived(gatt, sensorInfo);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Only distance notifications are handled, and notifications for any other characteristic
        // are ignored.
        if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_DISTANCE)) {

            sensorInfo = SensorUtils.getSensorInfo(characteristic.getValue(), sensorInfo.isParking());
            Log.i("SENSOR_CALLBACK", sensorInfo.toString());

            if (mSensorGattListener != null)
                mSensorGattListener.onSensorInfoReceived(gatt, sensorInfo);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // status is not checked. The characteristic's value is the one that was written, and it
        // decides whether notifications go on or off.
        if (characteristic.getUuid().equals(GattServices.DEVICE_CHARACTER_IS_PARKING)) {

            try {

                // Only a written value of exactly the start command enables distance notifications.
                // Any other value disables them. Exceptions here are printed and not passed on.
                setNotificationEnabled(gatt, new String(characteristic.getValue()).equals(GattServices.DEVICE_COMMAND_SENSOR_START));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Turns distance notifications on or off by setting local delivery and writing the client
     * configuration descriptor of the distance characteristic. Without the sensor service nothing
     * is written.
     */
    private void setNotificationEnabled(BluetoothGatt gatt, boolean enabled) {

        BluetoothGattService sensorService = gatt.getService(GattServices.DEVICE_SERVICE_SENSOR);
        if (sensorService != null) {

            BluetoothGattCharacteristic sensorCharacteristic = sensorService.getCharacteristic(GattServices.DEVICE_CHARACTER_DISTANCE);

            // Local delivery is switched on for either value of enabled. Only the descriptor value
            // below differs between enabling and disabling.
            gatt.setCharacteristicNotification(sensorCharacteristic, true);

            BluetoothGattDescriptor descriptor = sensorCharacteristic.getDescriptor(GattServices.DEVICE_DESCRIPTOR_PARKING);
            if (enabled)
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            else
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            // The descriptor write is asynchronous. Its result arrives in onDescriptorWrite, which
            // only calls the base method.
            gatt.writeDescriptor(descriptor);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Only newState is checked, not status. Intermediate states such as connecting or
        // disconnecting reach the last branch.
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            if (mSensorGattListener != null)
                mSensorGattListener.onConnected(gatt);

            // Service discovery starts the read chain through onServicesDiscovered.
            gatt.discoverServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            // The gatt is closed before the listener is told, so the listener receives an already
            // closed gatt.
            gatt.close();

            if (mSensorGattListener != null)
                mSensorGattListener.onDisconnected(gatt);

        } else {

            // This branch disconnects instead of closing, so a later STATE_DISCONNECTED callback
            // can still close the gatt.
            gatt.disconnect();

            if (mSensorGattListener != null)
                mSensorGattListener.onConnectionFailed(gatt);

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

        // status is not checked. Each lookup yields null when the service is absent.
        mDeviceInformationService = gatt.getService(GattServices.DEVICE_SERVICE_INFORMATION);
        mBatteryService = gatt.getService(GattServices.DEVICE_SERVICE_BATTERY);
        mSensorService = gatt.getService(GattServices.DEVICE_SERVICE_SENSOR);
        // Without the information service no read starts, and the listener hears nothing further
        // for this connection.
        if (mDeviceInformationService != null) {

            deviceInfo.setAddress(gatt.getDevice().getAddress());
            tryGetCharacteristic(gatt, mDeviceInformationService, GattServices.DEVICE_CHARACTER_VERSION);

        }
    }

    /**
     * Starts reading one characteristic or ends the connection. A null service throws inside the
     * try, so a missing battery service, for example, reaches the catch, reports
     * onConnectionFailed and closes the gatt, just as a missing characteristic does.
     */
    private void tryGetCharacteristic(BluetoothGatt gatt, BluetoothGattService service, UUID characteristicUUID) {

        try {

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            // The result arrives in onCharacteristicRead, which starts the next step.
            if (characteristic != null)
                gatt.readCharacteristic(characteristic);
            else {

                if (mSensorGattListener != null)
                    mSensorGattListener.onConnectionFailed(gatt);

                gatt.close();
            }
        } catch (Exception e) {

            if (mSensorGattListener != null)
                mSensorGattListener.onConnectionFailed(gatt);
            gatt.close();
            e.printStackTrace();
        }
    }


    /**
     * Implemented by the owner of this callback. onConnected comes before any info, and
     * onSensorInfoReceived may come many times per connection.
     */
    public interface SensorGattListener {

        void onConnected(BluetoothGatt gatt);
        void onDisconnected(BluetoothGatt gatt);
        void onConnectionFailed(BluetoothGatt gatt);

        void onDeviceInfoReceived(BluetoothGatt gatt, DeviceInfo deviceInfo);
        void onSensorInfoReceived(BluetoothGatt gatt, SensorInfo sensorInfo);
    }
}
