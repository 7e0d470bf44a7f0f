/*
 * Checks that GlassesDisplay moves the activity's content view onto the glasses and back, using
 * NativeHost to record the surfaces it holds and the views shown on the glasses. Before each test,
 * NativeHost is cleared, a TextView becomes the content, a display is made for handle 7, and
 * surfaceCreated is fired by hand. Handle 7 has a surface, so start and stop move the view. Handle
 * 8 has none, so start moves nothing and stop does not touch whatever content is showing.
 */
package ai.nreal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.stubs.NativeHost;
import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GlassesDisplayTest {
    private Activity activity;
    private View game;
    private GlassesDisplay display;

    @Before
    public void createWithSurface() {
        NativeHost.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = new TextView(activity);
        activity.setContentView(game);
        display = new GlassesDisplay(activity, 7);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(display.getSurfaceView()).getFakeSurfaceHolder();
        // The fake holder never calls its callbacks by itself, so they are called here to register
        // the surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private View content() {
        // Returns null when the content frame has no child.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startMovesTheViewToTheGlassesAndStopSetsItBack() {
        assertTrue(NativeHost.surfaces.containsKey(7L));
        display.startDisplay(7);
        // While the view is on the glasses, the content frame is empty.
        assertNull(content());
        assertSame(game, NativeHost.onGlasses.get(7L));
        display.stopDisplay(7);
        assertSame(game, content());
        // stop removes the handle's entry from onGlasses.
        assertEquals(0, NativeHost.onGlasses.size());
    }

    @Test
    public void aHandleWithoutSurfaceMovesNothingAndStopLeavesTheContent() {
        display.startDisplay(8);
        assertSame(game, content());
        View other = new TextView(activity);
        // Replacing the content shows that stopping a handle that never started does not put the
        // old view back.
        activity.setContentView(other);
        display.stopDisplay(8);
        assertSame(other, content());
    }
}
