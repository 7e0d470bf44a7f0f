/*
 * Connects to a bonded controller by name and passes what happens on that connection to registered
 * listeners. FindOreo starts connectGatt with the shared callback. When the connection comes up,
 * listeners are told and service discovery starts. Discovery reports only the characteristics that
 * match both UUID filter sets, so filters must be added before the connection completes. Reads and
 * notifications then reach listeners wrapped in a new BleCharacteristic for each event, and stop
 * ends the connection.
 */
package ai.nreal.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bonded controller over Android's Bluetooth API. Connection changes, the discovered
 * characteristics within the filters, reads and notifications go to the listeners.
 */
public class BleDevice {
    public interface Listener {
        void onRssiRead(int rssi);

        void onConnected(String address);

        void onDisconnected(String address);

        void onDataRead(BleCharacteristic characteristic);

        void onDataChange(BleCharacteristic characteristic);

        void onCharacteristicDiscovery(BleCharacteristic characteristic);
    }

    private static final String Tag = "BleDevice";

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /**
     * Callbacks iterate over a snapshot, so adding or removing a listener from another thread, or
     * from inside a callback, does not disturb a delivery already in progress.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Both filter sets start empty, and with either one empty no characteristic is ever reported.
     */
    private final Set<UUID> mServiceFilters = new HashSet<>();
    private final Set<UUID> mCharacteristicFilters = new HashSet<>();
    /**
     * Null until FindOreo starts a connection, and set back to null by stop.
     */
    private BluetoothGatt mGatt;

    public BleDevice(Context context) {
        mContext = context;
        // The adapter can be null; isEnabled allows for that, but FindOreo calls it directly, so
        // check isEnabled first.
        mAdapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void addServiceFilter(UUID uuid) {
        mServiceFilters.add(uuid);
    }

    public void addCharacteristicFilter(UUID uuid) {
        mCharacteristicFilters.add(uuid);
    }

    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    /**
     * Connects to the bonded device that bears one of the controller's names; false when there is
     * none.
     */
    public boolean FindOreo() {
        // Only devices already paired with the phone are considered, and the first one whose name
        // matches is used.
        for (BluetoothDevice device : mAdapter.getBondedDevices()) {
            String name = device.getName();
            if (Oreo.NREAL_BLE_JOY_NEW.equals(name) || Oreo.NREAL_BLE_CONTROLLER.equals(name)) {
                Log.d(Tag, "connect " + name);
                mGatt = device.connectGatt(mContext, false, mGattCallback);
                // connectGatt returns before the connection exists, so true only means the attempt
                // began; the outcome arrives in onConnectionStateChange.
                return mGatt != null;
            }
        }
        return false;
    }

    public void stop() {
        if (mGatt != null) {
            mGatt.disconnect();
            // close releases the GATT client, and clearing the field makes a second stop do
            // nothing.
            mGatt.close();
            mGatt = null;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                for (Listener listener : mListeners) {
                    listener.onConnected(address);
                }
                // Listeners hear onConnected before any characteristic is discovered, because
                // discovery starts only here.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // After close this GATT cannot reconnect; a new connection needs another FindOreo.
                gatt.close();
                for (Listener listener : mListeners) {
                    listener.onDisconnected(address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                if (!mServiceFilters.contains(service.getUuid())) {
                    continue;
                }
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (mCharacteristicFilters.contains(characteristic.getUuid())) {
                        // A single wrapper is shared by every listener for a discovered
                        // characteristic.
                        BleCharacteristic found = new BleCharacteristic(gatt, characteristic);
                        for (Listener listener : mListeners) {
                            listener.onCharacteristicDiscovery(found);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without telling any listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (Listener listener : mListeners) {
                    listener.onDataRead(new BleCharacteristic(gatt, characteristic));
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change is passed on, with a fresh wrapper
            // for each listener.
            for (Listener listener : mListeners) {
                listener.onDataChange(new BleCharacteristic(gatt, characteristic));
            }
        }
    };
}
