/*
 * Drives a Bluetooth LE controller. open starts a dedicated looper thread that searches for the
 * device, and the BleDevice listener callbacks then chain characteristic reads (version, touch
 * version, format, battery) before notifications are enabled. mOreoStatus moves from INIT through
 * FIND, CONNECTED, START and RUNNING to STOP, and it gates both the result of open and the
 * notification retry loops. Incoming 3DoF and battery values are merged into the shared 50-byte
 * sendBuff, which is handed to the callback on each 3DoF change. Reset, notification changes and
 * reconnect searches are posted to mOreoHandler, and open and getVersion block on Oreo.class until
 * the touch-version read calls notify.
 */
package ai.nreal.controller;

import android.Manifest;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Oreo extends Device implements BleDevice.Listener {
    static final String NREAL_BLE_JOY_NEW = "NrealLight-Con";
    static final String NREAL_BLE_CONTROLLER = "Oreo Controller";

    public static final int BLE_DELAYD = 1000;
    public static final int BLE_NOTIFY_3DOF_DELAYD = 500;
    /**
     * startNotify logs a warning on every tenth failed 3DoF retry, which at the 500 ms period is
     * about once every 5 s.
     */
    public static final int BLE_NOTIFY_3DOF_CHECK_COUNT = 10;

    /**
     * 500 × 8 = 4000 ms is the battery retry period in startNotify, so with the check count of 4
     * its warning appears about once every 16 s.
     */
    public static final int BLE_NOTIFY_BATTERY = BLE_NOTIFY_3DOF_DELAYD * 8;
    public static final int BLE_NOTIFY_BATTERY_CHECK_COUNT = 4;

    /**
     * These are offsets into sendBuff: 3DoF notification bytes are copied from index 1 and battery
     * bytes from index 46, while index 0 is set to 0 in the constructor.
     */
    private static final int INDEXTOFJOY = 1;
    private static final int INDEXTOFBATT = 46;

    private static final String JOY_BLE_CHARACTERISTIC_3DF_UUID = "00000001-1000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_RESET_UUID = "00000002-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_BATTERY_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID = "00003a01-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

    private static final String JOY_BLE_SERVER_3DF_UUID = "0000fe55-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_SERVER_DEVICE_INFO_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String JOY_BLE_SERVER_BATTERY_UUID = "0000180f-0000-1000-8000-00805f9b34fb";

    /**
     * Standard Client Characteristic Configuration descriptor, which is written to switch
     * notifications on or off.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final String Tag = "OreoController";
    private Context mContext;

    /**
     * Discovered characteristics, keyed by UUID.toString(). That string is lower case, so lookups
     * with the lower-case constants above match. The map is cleared on disconnect, which makes a
     * later startNotify wait for rediscovery.
     */
    private Map<String, BleCharacteristic> mAllCharacteristics = new HashMap<>();
    private BleDevice bleDevice;
    private Handler mOreoHandler;
    private Thread mOreoThread;

    /**
     * Set to INIT by the constructor and close, FIND when the thread finds the device, CONNECTED
     * in onConnected, START after the touch-version read, RUNNING after the battery read, and STOP
     * in close.
     */
    private int mOreoStatus = 0;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INIT = 1;
    public static final int STATUS_FIND = 2;
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_START = 4;
    public static final int STATUS_RUNNING = 5;
    public static final int STATUS_STOP = 6;

    private int mTry3DofCharacteristic = 0;
    private int mTryBatteryCharacteristic = 0;

    private String mControllerVer = null;
    private String mControllerTouchVer = null;

    /**
     * Frame reused for every 3DoF event: 50 bytes, filled in place by mergerSendDataWithIndext.
     */
    private byte[] sendBuff = new byte[50];

    private static final String PROP_FILE = "/data/joy_info";

    Oreo(Context context, IControllerEventCallback callback){
        super(context, callback);
        mContext = context;
        mOreoStatus = STATUS_INIT;
        sendBuff[0] = 0;
    }

    @Override
    public boolean open() {
        // The BleDevice and its filters are built before the permission and adapter checks, so
        // every call creates a new one even when open then returns false.
        bleDevice = new BleDevice(mContext);
        bleDevice.addListener(this);

        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_3DF_UUID));
        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_BATTERY_UUID));
        bleDevice.addServiceFilter(UUID.fromString(JOY_BLE_SERVER_DEVICE_INFO_UUID));


        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_3DF_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_RESET_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_BATTERY_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID));
        bleDevice.addCharacteristicFilter(UUID.fromString(JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID));


        int ret = mContext.checkSelfPermission(Manifest.permission.BLUETOOTH);
        if (ret != PackageManager.PERMISSION_GRANTED) {
            Log.w(Tag, " permission.BLUETOOTH DENIED");
            return false;
        }

        if (!bleDevice.isEnabled()) {
            Log.w(Tag,"Bluetooth is not enabled.");
            return false;
        }

        // Placeholders until the version reads arrive; getVersion returns "OreoNone_WITH_0" if
        // they never do.
        mControllerVer = "OreoNone";
        mControllerTouchVer = "0";

        // The thread releases this once the search and wait are over. open blocks on it for up to
        // 3 s, which is longer than the 2200 ms wait inside the thread.
        Semaphore semaphore = new Semaphore(0);
        // Only the first open after construction or after close starts the thread. If the thread
        // was left running, for example after a failed search, a later open only re-checks the
        // status.
        if (null == mOreoThread) {
            mOreoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(Tag, "start oreo thread");
                    // The looper is created before the search, even when no controller is found,
                    // so posts made during the wait below (the reconnect in onDisconnected) and
                    // later have a handler; they run once the loop starts.
                    Looper.prepare();
                    mOreoHandler = new Handler(Looper.myLooper());
                    // If no controller is found the status stays INIT, so open returns false, but
                    // the looper still runs to serve later posts.
                    if (!bleDevice.FindOreo()) {
                        Log.i(Tag, "can not find bonded oreo");
                    } else {
                        mOreoStatus = STATUS_FIND;
                        synchronized (Oreo.class) {
                            try {
                                // until the controller has started or wait timeout
                                Oreo.class.wait(BLE_DELAYD + 1200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    semaphore.release();
                    Looper.loop();
                }
            }, "OREO THREAD");
            mOreoThread.start();

            try {
                if (!semaphore.tryAcquire(3, TimeUnit.SECONDS)) {
                    Log.w(Tag, "Timeout while start oreo");
                    return false;
                }
            } catch (Exception e) {
                Log.w(Tag, "exception while initialize oreo");
                return false;
            }
        }
        if (STATUS_START != mOreoStatus) Log.w("NRController", "Continue to Try Oreo Controller..." );

        // any status other than init or stop counts as opened
        return !(STATUS_INIT == mOreoStatus || STATUS_STOP == mOreoStatus);
    }

    @Override
    public void close() {
        // STOP is set first so the notification retry loops and the read chain in onDataRead stop
        // scheduling more work.
        mOreoStatus = STATUS_STOP;
        stopNotify();
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                bleDevice.removeListener(Oreo.this);
                bleDevice.stop();
            }
        });
        // quitSafely lets messages that are already due, including the two just posted, run before
        // the loop ends, while delayed retries still pending are dropped. join waits for the
        // thread to exit, and INIT lets the next open start a fresh thread.
        mOreoHandler.getLooper().quitSafely();
        try {
            mOreoThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mOreoThread = null;
        mOreoStatus = STATUS_INIT;
    }

    @Override
    void reset(){
        // Writes the single byte 1 to the reset characteristic on the looper thread; if that
        // characteristic has not been discovered yet, the request is only logged.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag, "reset controller");
                byte[] resetData = {1};
                if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID) != null) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_RESET_UUID).setValue(resetData);
                } else {
                    Log.d(Tag, "reset controller but not find Characteristics");
                }
            }
        });
    }
        @Override
    public void onRssiRead(int rssi) {

    }

    @Override
    public void onConnected(String address) {
        Log.d(Tag, "onConnected " + address);
        mOreoStatus = STATUS_CONNECTED;
    }

    @Override
    public void onDisconnected(String address) {
        Log.d(Tag, "onDisconnected" + address);
        // The map is cleared only while active, and the status is left unchanged.
        if(!(STATUS_INIT == mOreoStatus || STATUS_STOP == mOreoStatus)) {
            mAllCharacteristics.clear();
        }
        // A new search is scheduled 1 s later on the looper thread, whatever the status.
        mOreoHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                bleDevice.FindOreo();
            }
        }, BLE_DELAYD);
    }

    @Override
    public void onDataRead(BleCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        // Each completed read starts the next: version, then touch version, then format, then
        // battery. Discovery of the version characteristic starts the chain.
        if (JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(uuid)) {
            mControllerVer = new String(characteristic.getValue());
            Log.d(Tag, "read joy version is:" + mControllerVer);
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID).readValue();
        } else if (JOY_BLE_CHARACTERISTIC_JOY_TOUCH_VERSION_UUID.equals(uuid)) {
            mControllerTouchVer = new String(characteristic.getValue());
            Log.d(Tag, "read joy touch version is:" + mControllerTouchVer);
            // If close ran in the meantime, the chain ends here without notify, so a thread
            // waiting in open or getVersion runs out its timeout.
            if (mOreoStatus == STATUS_STOP) {
                Log.d(Tag, "controller goto stop for some reason");
                return;
            }
            // START is set before notify, so a thread woken in open sees a status that counts as
            // opened.
            mOreoStatus = STATUS_START;
            synchronized (Oreo.class) {
                Oreo.class.notify();
            }
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID).readValue();
        } else if(JOY_BLE_CHARACTERISTIC_FORMAT3DF_UUID.equals(uuid)) {
            characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8);
            mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).readValue();
        }  else if (JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(uuid)) {
            int battery = characteristic.getIntValue();
            // RUNNING is set before startNotify so its posted runnables can enable notifications
            // on their first run if the characteristics are in the map.
            mOreoStatus = STATUS_RUNNING;
            mergerSendDataWithIndext(INDEXTOFBATT, Utils.getBytes(battery));
            startNotify();
            Log.i(Tag, "ble start notify 3dof " + Utils.bytesToHex(Utils.getBytes(battery)));
        }
    }

    @Override
    public void onDataChange(BleCharacteristic characteristic) {
        if (JOY_BLE_CHARACTERISTIC_3DF_UUID.equals(characteristic.getUuid().toString())) {
            // Each 3DoF notification is copied into sendBuff from index 1, and the whole buffer,
            // which carries the latest battery bytes at 46, is passed to the callback under
            // DATA_EVENT.
            mergerSendDataWithIndext(INDEXTOFJOY, characteristic.getValue());
            Bundle bundle = new Bundle();
            bundle.putByteArray(DATA_EVENT, sendBuff);
            if (callback != null) {
                callback.on3DFEvent(bundle);
            }
        } else if(JOY_BLE_CHARACTERISTIC_BATTERY_UUID.equals(characteristic.getUuid().toString())) {
            // Battery notifications only update sendBuff; they reach the callback with the next
            // 3DoF event.
            int battery = characteristic.getIntValue();
            Log.i(Tag, "onDataChange battery:"+battery);
            mergerSendDataWithIndext(INDEXTOFBATT, Utils.getBytes(battery));
        }
    }

    @Override
    public void onCharacteristicDiscovery(BleCharacteristic characteristic) {
        mAllCharacteristics.put(characteristic.getUuid().toString(), characteristic);
        if (JOY_BLE_CHARACTERISTIC_JOY_VERSION_UUID.equals(characteristic.getUuid().toString())) {
            // Reading the version characteristic starts the read chain in onDataRead.
            characteristic.readValue();
        }
    }

    void startNotify() {
        // Two self-rescheduling runnables. Each retries until the status is RUNNING and its
        // characteristic is in the map, then enables notification once and sleeps 1 s. The sleep
        // holds the looper thread, so the next queued runnable runs only after that pause. STOP
        // ends either loop.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mOreoStatus != STATUS_STOP) {
                    if (mOreoStatus == STATUS_RUNNING && mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID) != null) {
                        mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
                        try {
                            Thread.sleep(BLE_DELAYD);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mTry3DofCharacteristic ++;
                        // With 500 ms retries the warning fires on attempts 10, 20, 30 and so on;
                        // the counter is never reset.
                        if (mTry3DofCharacteristic % BLE_NOTIFY_3DOF_CHECK_COUNT == 0) {
                            Log.w(Tag, "BLE 3Dof Characteristic not find and try" + " " + mOreoStatus);
                        }
                        mOreoHandler.postDelayed(this, BLE_NOTIFY_3DOF_DELAYD);
                    }
                }
            }
        });
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mOreoStatus != STATUS_STOP) {
                    if (mOreoStatus == STATUS_RUNNING && mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID) != null) {
                        mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), true);
                        try {
                            Thread.sleep(BLE_DELAYD);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mTryBatteryCharacteristic ++;
                        if (mTryBatteryCharacteristic % BLE_NOTIFY_BATTERY_CHECK_COUNT == 0) Log.w(Tag, "BLE Battery Characteristic not find and try" + " " + mOreoStatus);
                        // Battery retries run every 4000 ms, and the warning fires on every fourth
                        // attempt.
                        mOreoHandler.postDelayed(this, BLE_NOTIFY_BATTERY);
                    }
                }
            }
        });
    }

    void stopNotify() {
        // Disables both notifications on the looper thread, skipping any characteristic that is
        // not in the map at that moment.
        mOreoHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID) != null) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_3DF_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
                }
                if (mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID) != null) {
                    mAllCharacteristics.get(JOY_BLE_CHARACTERISTIC_BATTERY_UUID).enableNotification(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG), false);
                }
            }
        });
    }

    /**
     * Copies data into sendBuff at offset i, cut off at the buffer end: count = min(length, 50 −
     * i). A 4-byte value at 46 fills 46 to 49, and a 60-byte value at 1 writes 49 bytes, 1 to 49.
     * Null data or a negative i is ignored, and i ≥ 50 gives count ≤ 0, so nothing is copied.
     */
    private void mergerSendDataWithIndext(int i, byte[] data) {
        if (data == null || i < 0) {
            return;
        }
        int count = Math.min(data.length, sendBuff.length - i);
        for(int j=0; j<count; ++j) {
            sendBuff[i + j] = data[j];
        }
    }

    @Override
    String getVersion() {
        // It waits only in CONNECTED, where the version reads may still be pending, for up to 2000
        // ms for the notify from the touch-version read. Either way it returns the current values,
        // such as "OreoNone_WITH_0" if none have arrived.
        if(mOreoStatus == STATUS_CONNECTED) {
            synchronized(Oreo.class) {
                try {
                    Oreo.class.wait(BLE_DELAYD * 2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mControllerVer + "_WITH_" + mControllerTouchVer;
    }

    @Override
    int getFunction() {
        return 814;
    }
}
