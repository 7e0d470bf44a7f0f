/*
 * Wraps one GATT characteristic together with the connection it came from. Reads, writes and
 * notification changes only start a request on the connection, and their boolean result says
 * whether it was issued; answers arrive later through BleDevice's GATT callback and reach its
 * listeners.
 */
package ai.nreal.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * One characteristic of the connected device. Reads and writes go to the device; their answers
 * reach the BleDevice listeners.
 */
public class BleCharacteristic {
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mCharacteristic;

    BleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        mGatt = gatt;
        mCharacteristic = characteristic;
    }

    public UUID getUuid() {
        return mCharacteristic.getUuid();
    }

    public byte[] getValue() {
        return mCharacteristic.getValue();
    }

    public boolean readValue() {
        return mGatt.readCharacteristic(mCharacteristic);
    }

    /**
     * Writes value to the device.
     */
    public boolean setValue(byte[] value) {
        // writeCharacteristic sends whatever value the characteristic object holds, so the value
        // has to be stored on it first.
        mCharacteristic.setValue(value);
        return mGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Turns notifications on or off here and in the device's descriptor.
     */
    public boolean enableNotification(UUID descriptorUuid, boolean enable) {
        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(descriptorUuid);
        // setCharacteristicNotification changes only local delivery, and the descriptor write
        // tells the device. When the descriptor is missing, false is returned after the local
        // setting has already changed.
        if (!mGatt.setCharacteristicNotification(mCharacteristic, enable) || descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mGatt.writeDescriptor(descriptor);
    }

    public int getIntValue(int format) {
        // getIntValue returns null when the value is too short for the format; that becomes 0, so
        // a read of 0 can also mean no value.
        Integer value = mCharacteristic.getIntValue(format, 0);
        return value == null ? 0 : value;
    }

    public int getIntValue() {
        // Reads the first byte unsigned; for example, a value of {0x57} gives 87.
        return getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
    }
}
