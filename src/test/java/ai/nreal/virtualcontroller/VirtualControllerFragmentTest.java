/*
 * Checks the virtual controller screen through the receiver updates it sends. Each test registers
 * the fragment with a receiver that records every state as a string, then idles the main looper so
 * the views exist. A state string reads: app flag, touch panel flag, home flag, then x and y with
 * six decimals. The touch panel maps the left edge to -1 and the right edge to +1, and the top to
 * +1 and the bottom to -1, clamping touches beyond the panel. Release or cancel clears the flags.
 */
package ai.nreal.virtualcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtualControllerFragmentTest {
    /**
     * The receiver is handed the shared state object, so recording its string captures the values
     * at each call.
     */
    private final List<String> updates = new ArrayList<>();
    private Activity activity;

    @Before
    public void registerFragment() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualControllerFragment.RegistFragment(activity, state -> updates.add(state.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses at three quarters across and a quarter down, then releases. */
    private void press(int id) {
        View view = activity.findViewById(id);
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.75f, view.getHeight() * 0.25f);
        // The release point is (0, 0); the touch panel keeps this position after release.
        touch(view, MotionEvent.ACTION_UP, 0, 0);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both fixed at 0, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void eachButtonOfTheScreenSendsItsFlagWhilePressed() {
        press(R.id.appButton);
        press(R.id.homeButton);
        // Each press gives two updates: the app button sets the first flag and the home button the
        // third, and each release clears them.
        assertEquals(List.of("true_false_false_0.000000_0.000000", "false_false_false_0.000000_0.000000",
                "false_false_true_0.000000_0.000000", "false_false_false_0.000000_0.000000"), updates);
    }

    @Test
    public void touchPanelMapsItsPositionToPlusMinusOneAndClampsPastItsEdge() {
        View panel = activity.findViewById(R.id.touchPanel);
        // x is 2 × 0.75 − 1 = 0.5 and y is 1 − 2 × 0.25 = 0.5, so the first update reads 0.5, 0.5.
        touch(panel, MotionEvent.ACTION_DOWN, panel.getWidth() * 0.75f, panel.getHeight() * 0.25f);
        touch(panel, MotionEvent.ACTION_MOVE, panel.getWidth() * 3, -panel.getHeight());
        touch(panel, MotionEvent.ACTION_MOVE, -panel.getWidth(), panel.getHeight() * 3);
        assertEquals(List.of("false_true_false_0.500000_0.500000", "false_true_false_1.000000_1.000000",
                "false_true_false_-1.000000_-1.000000"), updates);
    }

    @Test
    public void releaseOrCancelClearsTheFlagsAndReleaseKeepsOnlyTheTouchPanelPosition() {
        // Releasing at (0, 0) maps to x −1 and y +1 and keeps that position while the flag clears.
        press(R.id.touchPanel);
        assertEquals("false_false_false_-1.000000_1.000000", updates.get(1));
        View app = activity.findViewById(R.id.appButton);
        touch(app, MotionEvent.ACTION_DOWN, 1, 1);
        // Releasing a button leaves the position at 0, 0 wherever the finger lifts.
        touch(app, MotionEvent.ACTION_UP, app.getWidth() * 0.75f, 0);
        assertEquals("false_false_false_0.000000_0.000000", updates.get(3));
        View home = activity.findViewById(R.id.homeButton);
        touch(home, MotionEvent.ACTION_DOWN, 1, 1);
        // Cancel clears the flag just as a release does.
        touch(home, MotionEvent.ACTION_CANCEL, 1, 1);
        assertEquals("false_false_false_0.000000_0.000000", updates.get(5));
    }

    @Test
    public void rawDataIsThreeFlagsThenBothPositionsLowByteFirst() {
        SystemButtonState state = new SystemButtonState();
        state.buttons[1] = true;
        state.touch_x = 1.0f;
        state.touch_y = -0.5f;
        // Eleven bytes: three flag bytes, then the floats low byte first, with 1.0f (0x3F800000)
        // as 00 00 80 3F and -0.5f (0xBF000000) as 00 00 00 BF.
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, (byte) 0x80, 0x3F, 0, 0, 0, (byte) 0xBF}, state.getRawData());
    }
}
