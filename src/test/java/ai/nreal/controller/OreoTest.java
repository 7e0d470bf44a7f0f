/*
 * Checks Oreo against a SimulatedController running over Robolectric's Bluetooth shadows. Before
 * each test the Bluetooth permission is granted and the adapter is turned on. Events come from the
 * device's threads into a blocking queue, and next3DoF waits at most five seconds for each one.
 * The open helper records whether open succeeded, so the After step closes only a controller that
 * actually opened. Tests cover the event layout, battery and reset, refusal cases, reconnecting
 * after a drop, and battery changes.
 */
package ai.nreal.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.stubs.SimulatedController;
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OreoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 3DoF events arrive on another thread, so a blocking queue lets the test wait for them.
     */
    private final BlockingQueue<byte[]> events = new LinkedBlockingQueue<>();
    private final Oreo oreo = new Oreo(app, new IControllerEventCallback() {
        @Override
        public void onBattaryEvent(Bundle bundle) {
        }

        @Override
        public void on3DFEvent(Bundle bundle) {
            // Cloned, so later changes to the passed array cannot alter an event that is already
            // queued.
            events.add(bundle.getByteArray(DATA_EVENT).clone());
        }
    });
    private final ShadowBluetoothAdapter bluetooth = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter());
    private boolean opened;

    @Before
    public void bluetoothOnAndGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        bluetooth.setEnabled(true);
    }

    @After
    public void close() {
        if (opened) {
            oreo.close();
        }
    }

    private boolean open() {
        opened = oreo.open();
        return opened;
    }

    private byte[] next3DoF() throws InterruptedException {
        // The timeout turns a missing event into a failure with a message instead of a hang.
        byte[] event = events.poll(5, TimeUnit.SECONDS);
        assertTrue("no 3DoF event", event != null);
        return event;
    }

    @Test
    public void openReadsTheVersionsAndPassesEach3DoFPacketWithTheBattery() throws Exception {
        SimulatedController device = new SimulatedController(app, "NrealLight-Con", "2.0", "7", 64);
        assertTrue(open());
        assertEquals("2.0_WITH_7", oreo.getVersion());
        byte[] event = next3DoF();
        // Expected layout: byte 0 is 0, the next PACKET_LENGTH bytes are the simulated packet
        // (consecutive values from the first one), and bytes 46 to 49 hold the battery low byte
        // first, so 64 becomes {64, 0, 0, 0}.
        assertEquals(0, event[0]);
        int first = event[1];
        for (int i = 0; i < SimulatedController.PACKET_LENGTH; i++) {
            assertEquals(first + i, event[1 + i]);
        }
        assertArrayEquals(new byte[] {64, 0, 0, 0}, Arrays.copyOfRange(event, 46, 50));
        oreo.reset();
        oreo.close();
        // The controller was closed by hand, so the After step must not close it again.
        opened = false;
        assertArrayEquals(new byte[] {1}, device.writes.get(SimulatedController.CHAR_RESET));
        events.clear();
        // After close, three packet periods pass without any event arriving.
        Thread.sleep(3 * SimulatedController.PACKET_PERIOD_MS);
        assertTrue(events.isEmpty());
    }

    @Test
    public void openIsRefusedWithoutPermissionWithBluetoothOffOrWithoutABondedController() {
        // The three refusals are checked in turn: permission denied, Bluetooth off, and no bonded
        // controller (this test creates no SimulatedController).
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH);
        assertFalse(open());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        bluetooth.setEnabled(false);
        assertFalse(open());
        bluetooth.setEnabled(true);
        assertFalse(open());
        oreo.close();
    }

    @Test
    public void aDisconnectWhileOpenStillWaitsLeadsToANewSearch() throws Exception {
        SimulatedController device = new SimulatedController(app, "Oreo Controller", "2.0", "7", 64);
        // Waits until the device connects, then drops it, so the disconnect happens while open is
        // still waiting; it is a daemon thread so it cannot keep the JVM alive.
        Thread outOfRange = new Thread(() -> {
            while (!device.isConnected()) {
                Thread.onSpinWait();
            }
            device.dropConnection();
        });
        outOfRange.setDaemon(true);
        outOfRange.start();
        assertTrue(open());
        // Advancing Robolectric's clock by Oreo's delay lets the new search run; a later 3DoF
        // event proves the controller reconnected.
        SystemClock.sleep(Oreo.BLE_DELAYD);
        next3DoF();
    }

    @Test
    public void aBatteryChangeShowsInTheNext3DoFEvent() throws Exception {
        SimulatedController device = new SimulatedController(app, "Oreo Controller", "2.0", "7", 64);
        assertTrue(open());
        // Changing the battery before notifications are on could be missed, so the test waits for
        // them first.
        while (!device.isNotifying()) {
            Thread.sleep(50);
        }
        device.setBattery(12);
        byte[] event;
        // Events already queued still carry the old level of 64, so they are skipped.
        do {
            event = next3DoF();
        } while (event[46] == 64);
        assertEquals(12, event[46]);
    }
}
