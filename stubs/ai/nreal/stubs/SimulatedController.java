/*
 * Plays a bonded BLE controller on Robolectric's Bluetooth shadows. The constructor builds three
 * GATT services and registers the device, so that a connect call from the app reaches connected,
 * which wraps the app's callback in Delayed. Every answer from the shadow then reaches the app
 * DELAY_MS later, on the single daemon thread air. That thread also runs dropConnection,
 * setBattery and the packet loop. Writing the enable value to a characteristic's client config
 * descriptor adds that characteristic to notifying; turning 3DoF on starts sendPacket, which
 * reschedules itself every PACKET_PERIOD_MS until the entry is removed.
 */
package ai.nreal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BLE motion controller, a device that is not rebuilt: a bonded peripheral with
 * the services and characteristics that Oreo filters for, on Robolectric's Bluetooth shadows. It
 * answers connects, discovery, reads and writes from its own thread after a short delay, as a
 * device over the air does, and while notifications are on sends a 3DoF packet every
 * PACKET_PERIOD_MS and each battery change.
 */
public class SimulatedController {
    public static final UUID SERVICE_3DOF = UUID.fromString("0000fe55-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_3DOF = UUID.fromString("00000001-1000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_RESET = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_FORMAT = UUID.fromString("00003a01-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_VERSION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_TOUCH_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final int DELAY_MS = 50;
    public static final int PACKET_PERIOD_MS = 100;
    public static final int PACKET_LENGTH = 16;

    /** The last value written to each characteristic. */
    public final Map<UUID, byte[]> writes = new ConcurrentHashMap<>();
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "simulated controller");
        thread.setDaemon(true);
        return thread;
    });
    private final BluetoothGattService[] services = {
            new BluetoothGattService(SERVICE_3DOF, BluetoothGattService.SERVICE_TYPE_PRIMARY),
            new BluetoothGattService(SERVICE_DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY),
            new BluetoothGattService(SERVICE_BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY)};
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private int packets;

    /** Bonds a controller of that name, with these values, to the context's Bluetooth adapter. */
    public SimulatedController(Context context, String name, String version, String touchVersion, int battery) {
        add(services[0], CHAR_3DOF, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[PACKET_LENGTH]);
        add(services[0], CHAR_RESET, BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[1]);
        add(services[0], CHAR_FORMAT, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {1});
        add(services[1], CHAR_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, version.getBytes());
        add(services[1], CHAR_TOUCH_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, touchVersion.getBytes());
        add(services[2], CHAR_BATTERY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] {(byte) battery});

        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(device));
    }

    private void add(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
    }

    /** A new GATT client: the app's callback is answered from here on, after a delay. */
    private void connected(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(characteristics.get(CHAR_3DOF));
        shadow.allowCharacteristicNotification(characteristics.get(CHAR_BATTERY));
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Delayed());
        gatt = newGatt;
        air.schedule(() -> shadow.notifyConnection(ADDRESS), DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Goes out of range: the connection drops and notifications stop. */
    public void dropConnection() {
        notifying.clear();
        air.execute(() -> shadowOf(gatt).notifyDisconnection(ADDRESS));
    }

    /** A new battery level, notified when battery notifications are on. */
    public void setBattery(int level) {
        air.execute(() -> notify(CHAR_BATTERY, new byte[] {(byte) level}));
    }

    /** Whether a GATT client is connected now. */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Whether both 3DoF and battery notifications are on. */
    public boolean isNotifying() {
        return notifying.size() == 2;
    }

    private void sendPacket() {
        if (notifying.contains(CHAR_3DOF)) {
            byte[] packet = new byte[PACKET_LENGTH];
            packets++;
            for (int i = 0; i < packet.length; i++) {
                // Packets carry a running count rather than sensor readings: the n-th packet holds
                // n through n+15, each cast to a byte, so the first is 1 to 16.
                packet[i] = (byte) (packets + i);
            }
            notify(CHAR_3DOF, packet);
            air.schedule(this::sendPacket, PACKET_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void notify(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        characteristic.setValue(value);
        if (notifying.contains(uuid) && isConnected()) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    /** What the shadow answers at once reaches the app later, from this device's thread. */
    private class Delayed extends BluetoothGattCallback {
        private void later(Runnable answer) {
            air.schedule(answer, DELAY_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            later(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            writes.put(c.getUuid(), c.getValue());
            later(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            UUID uuid = d.getCharacteristic().getUuid();
            boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> {
                app.onDescriptorWrite(g, d, status);
                if (!on) {
                    notifying.remove(uuid);
                } else if (notifying.add(uuid) && uuid.equals(CHAR_3DOF)) {
                    sendPacket();
                }
            });
        }
    }
}
