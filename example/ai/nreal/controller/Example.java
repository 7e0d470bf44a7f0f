package ai.nreal.controller;

import static org.robolectric.Shadows.shadowOf;

import ai.nreal.virtualcontroller.R;
import ai.nreal.virtualcontroller.VirtualControllerFragment;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the game engine's part for every job in JOBS.md, on a plain Activity, and prints what each
 * job gave back. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void run() throws Exception {
        virtualController();
    }

    private void virtualController() {
        System.out.println("== 1, 2: virtual controller screen and state bytes");
        TextView game = new TextView(activity);
        game.setText("game view");
        activity.setContentView(game);
        VirtualControllerFragment.RegistFragment(activity, state -> System.out.println(
                "  OnUpdate " + state + "  raw " + Utils.bytesToHex(state.getRawData())));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.appButton, R.id.touchPanel, R.id.homeButton}) {
            Button button = activity.findViewById(id);
            System.out.println("shows " + button.getText() + " " + button.getWidth() + "x" + button.getHeight());
            float x = button.getWidth() * 0.75f;
            float y = button.getHeight() * 0.25f;
            touch(button, MotionEvent.ACTION_DOWN, x, y);
            System.out.println("  pressed " + button.isPressed());
            touch(button, MotionEvent.ACTION_MOVE, x / 3, y * 3);
            touch(button, MotionEvent.ACTION_MOVE, -x, y * 8);
            touch(button, MotionEvent.ACTION_UP, x, y);
            System.out.println("  pressed " + button.isPressed());
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        System.out.printf("  %s at (%.0f, %.0f)%n", MotionEvent.actionToString(action), x, y);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
