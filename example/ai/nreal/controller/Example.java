/*
 * Drives every part of the library under Robolectric on one shared Activity and prints what each
 * part returns: the virtual controller screen, the glasses display, the binder connection service,
 * and the BLE motion controller. run calls the four sections in a fixed order. The virtual
 * controller and glasses display sections each set their own content view before they start.
 * NativeHost's static records are never reset here, so each section reads collections that may
 * also hold entries from earlier work in the same process. Each section reads results either from
 * the views or from the NativeHost and SimulatedController stubs.
 */
package ai.nreal.controller;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.framework.net.binder.Acceptor;
import ai.nreal.framework.net.binder.Connection;
import ai.nreal.framework.net.binder.Connector;
import ai.nreal.sdk.GlassesDisplay;
import ai.nreal.stubs.NativeHost;
import ai.nreal.stubs.SimulatedController;
import ai.nreal.virtualcontroller.R;
import ai.nreal.virtualcontroller.VirtualControllerFragment;
import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does the game engine's part for everything this library offers, on a plain Activity, and prints
 * what each part gave back. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * One activity serves all four sections; setup() takes it through create, start and resume so
     * views and fragments can attach to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        virtualController();
        glassesDisplay();
        connections();
        controller();
    }

    private void virtualController() {
        System.out.println("== virtual controller screen and state bytes");
        TextView game = new TextView(activity);
        game.setText("game view");
        // A plain TextView stands in for the game's view, so there is a content view in place
        // before the fragment is registered.
        activity.setContentView(game);
        // The receiver prints each state next to its raw bytes in hex, so every touch below shows
        // one line per update.
        VirtualControllerFragment.RegistFragment(activity, state -> System.out.println(
                "  OnUpdate " + state + "  raw " + Utils.bytesToHex(state.getRawData())));
        // Registration posts work to the main looper; idling runs it so that findViewById can find
        // the three buttons afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.appButton, R.id.touchPanel, R.id.homeButton}) {
            Button button = activity.findViewById(id);
            System.out.println("shows " + button.getText() + " " + button.getWidth() + "x" + button.getHeight());
            // Three quarters across and a quarter down; VirtualControllerFragmentTest expects this
            // point to map to 0.5, 0.5 on the touch panel.
            float x = button.getWidth() * 0.75f;
            float y = button.getHeight() * 0.25f;
            touch(button, MotionEvent.ACTION_DOWN, x, y);
            System.out.println("  pressed " + button.isPressed());
            touch(button, MotionEvent.ACTION_MOVE, x / 3, y * 3);
            // This point lies left of the view and below it (y is twice the height), so the touch
            // panel's position should clamp to -1 on both axes.
            touch(button, MotionEvent.ACTION_MOVE, -x, y * 8);
            touch(button, MotionEvent.ACTION_UP, x, y);
            System.out.println("  pressed " + button.isPressed());
        }
    }

    private void glassesDisplay() {
        System.out.println("== glasses display");
        TextView game = new TextView(activity);
        game.setText("game view");
        activity.setContentView(game);
        // Handle 7 names this display; startDisplay and stopDisplay must be given the same handle
        // for the view to move and come back.
        GlassesDisplay display = new GlassesDisplay(activity, 7);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(display.getSurfaceView()).getFakeSurfaceHolder();
        // Robolectric's fake holder does not call its callbacks by itself, so surfaceCreated is
        // fired by hand on each one; after this, NativeHost holds a surface for handle 7.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        System.out.println("surface created, the host holds surfaces for handles " + NativeHost.surfaces.keySet());
        // GlassesDisplayTest expects startDisplay to leave the content frame empty while the game
        // view sits on the glasses, and stopDisplay to put it back.
        display.startDisplay(7);
        System.out.println("after startDisplay the activity shows " + content() + ", the glasses " + NativeHost.onGlasses);
        display.stopDisplay(7);
        System.out.println("after stopDisplay the activity shows " + content() + ", the glasses " + NativeHost.onGlasses);
    }

    /**
     * Quotes the text of a TextView child; for any other child it prints String.valueOf, which
     * gives "null" when the content frame is empty.
     */
    private String content() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View shown = content.getChildAt(0);
        return shown instanceof TextView ? "\"" + ((TextView) shown).getText() + "\"" : String.valueOf(shown);
    }

    private void connections() {
        System.out.println("== connection service, connecting, using a connection");
        // The name must be registered with the stub native host before connecting, or the connect
        // is reported as failed.
        long handle = NativeHost.listen("glasses.service");
        Acceptor.startListen(activity);
        // startListen only issues a start intent, which Robolectric records; the service is then
        // built from that intent and taken through create and startCommand by hand.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<Acceptor> service = Robolectric.buildService(Acceptor.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Acceptor in the foreground: " + (shown != null) + ", notification \""
                + shown.extras.getString(Notification.EXTRA_TITLE) + "\" on channel " + shown.getChannelId()
                + "; listening on glasses.service with handle " + handle);
        // Robolectric does not route bindService to a running service, so binds to the Acceptor
        // component are answered with the binder from its onBind.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity.getPackageName(), Acceptor.class.getName()), service.get().onBind(started));

        Connector connector = new Connector();
        // Handle 100 names this connector on the native side; the result only says whether the
        // bind was issued.
        boolean bound = connector.connect(activity, activity.getPackageName(), "glasses.service".getBytes(), 100);
        // onServiceConnected runs from the main looper, so nothing joins until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        Connection accepted = NativeHost.accepted.values().iterator().next();
        Connection connected = NativeHost.connected.get(100L);
        System.out.println("connect bound " + bound + "; acceptor side joined conn ids " + NativeHost.joined
                + ", connector 100 holds conn id " + connected.getConnId());
        // Each side's send reaches the peer's receive and then native code under the receiving
        // end's conn id; ConnectionTest expects conn 1 for bytes sent by the connector and conn 0
        // for bytes sent by the acceptor.
        connected.send("ping".getBytes());
        accepted.send("pong".getBytes());
        for (NativeHost.Received received : NativeHost.received) {
            System.out.println("  conn " + received.connId() + " received \"" + new String(received.data()) + "\"");
        }
        // Nobody listens on this name; ConnectionTest expects handle 200 to be reported in
        // failedConnects and no connection to be accepted.
        new Connector().connect(activity, activity.getPackageName(), "nobody.listens".getBytes(), 200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("connect to nobody.listens: failed connector handles " + NativeHost.failedConnects);
        connector.disconnect(activity);
        System.out.println("disconnect: unbound " + shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    private void controller() throws InterruptedException {
        System.out.println("== BLE motion controller");
        // OreoTest shows that open is refused without the Bluetooth permission, so it is granted
        // first.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The version strings "1.8.3" and "21" combine as "1.8.3_WITH_21", following OreoTest's
        // "2.0_WITH_7"; 87 is the battery level, which arrives in bytes 46 to 49 of each 3DoF
        // event.
        SimulatedController device = new SimulatedController(activity, "Oreo Controller", "1.8.3", "21", 87);
        Oreo oreo = new Oreo(activity, new IControllerEventCallback() {
            @Override
            public void onBattaryEvent(Bundle bundle) {
            }

            @Override
            public void on3DFEvent(Bundle bundle) {
                System.out.println("  3DoF " + Utils.bytesToHex(bundle.getByteArray(DATA_EVENT)));
            }
        });
        System.out.println("open " + oreo.open() + ", version " + oreo.getVersion() + ", function " + oreo.getFunction());
        // Real time passes so that the simulated device's packets arrive and print.
        Thread.sleep(800);
        System.out.println("-- out of range");
        device.dropConnection();
        while (!device.isNotifying()) {
            SystemClock.sleep(100); // Robolectric's clock drives Oreo's delayed search.
            // Robolectric's clock moves Oreo's delayed search forward, while this real sleep gives
            // the device threads time to reconnect and turn notifications back on.
            Thread.sleep(100);
        }
        System.out.println("-- found again, battery 42");
        // OreoTest expects the new level to show in a later 3DoF event.
        device.setBattery(42);
        Thread.sleep(300);
        oreo.reset();
        // The reset write arrives asynchronously, so the loop waits until the device has recorded
        // it; OreoTest expects the bytes {1}.
        while (!device.writes.containsKey(SimulatedController.CHAR_RESET)) {
            Thread.sleep(100);
        }
        System.out.println("reset wrote " + Utils.bytesToHex(device.writes.get(SimulatedController.CHAR_RESET)));
        oreo.close();
        System.out.println("closed");
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, open is expected to return false, so this fresh Oreo never uses
        // its null callback.
        System.out.println("open with Bluetooth off " + new Oreo(activity, null).open());
    }

    /**
     * Builds one event whose down time and event time are both now, with no meta state, and prints
     * the action name with coordinates rounded to whole pixels.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        System.out.printf("  %s at (%.0f, %.0f)%n", MotionEvent.actionToString(action), x, y);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
