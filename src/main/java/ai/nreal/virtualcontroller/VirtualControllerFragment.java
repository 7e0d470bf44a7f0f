/*
 * Shows three controls and reports their combined state to an optional receiver on every touch
 * event they get. RegistFragment puts a new instance in place of the activity's content, and
 * onCreateView inflates the layout and wires one shared listener to all three controls. The
 * listener writes into a single SystemButtonState that is reused for every update. As a result,
 * the receiver gets the same object each time, and that object keeps changing after OnUpdate
 * returns. Pressing a control sets only that control's flag.
 */
package ai.nreal.virtualcontroller;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class VirtualControllerFragment extends Fragment {

    private Button appButton;
    private Button homeButton;
    private Button touchPanel;

    /**
     * Shared between all three controls, so a press on one replaces the flags left by another.
     */
    private final SystemButtonState systemButtonState = new SystemButtonState();

    private final String TAG = "VirtualControllerFragment";

    private final OnButtonTouchListener onButtonTouchListener = new OnButtonTouchListener();
    private final ISystemButtonDataReceiver systemButtonDataReceiver;

    /**
     * The framework uses this constructor when it recreates the fragment, and such an instance
     * reports nothing because the receiver is null.
     */
    public VirtualControllerFragment() {
        systemButtonDataReceiver = null;
    }

    public VirtualControllerFragment(ISystemButtonDataReceiver systemButtonDataReceiver) {
        this.systemButtonDataReceiver = systemButtonDataReceiver;
    }

    public static VirtualControllerFragment RegistFragment(Activity activity, ISystemButtonDataReceiver callback) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        VirtualControllerFragment fragment = new VirtualControllerFragment(callback);
        // Replaces whatever fragment sits in the content frame, so calling this again swaps in a
        // new instance with a fresh state.
        transaction.replace(android.R.id.content, fragment);
        // commit is asynchronous, so the returned fragment has no view yet and its buttons are
        // still null.
        transaction.commit();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.virtualcontroller_fragment, container, false);
        InitView(view);

        return view;
    }

    private void InitView(View view){
        appButton = view.findViewById(R.id.appButton);
        touchPanel = view.findViewById(R.id.touchPanel);
        homeButton = view.findViewById(R.id.homeButton);

        appButton.setOnTouchListener(onButtonTouchListener);
        touchPanel.setOnTouchListener(onButtonTouchListener);
        homeButton.setOnTouchListener(onButtonTouchListener);
    }

    private class OnButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event){
            // Only DOWN, UP, CANCEL and MOVE change the state; any other action still triggers the
            // clamp and OnUpdate below with the state unchanged.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (view.equals(appButton)) {
                    systemButtonState.buttons[0] = true;
                    systemButtonState.buttons[1] = false;
                    systemButtonState.buttons[2] = false;
                    systemButtonState.touch_x = 0;
                    systemButtonState.touch_y = 0;
                }

                if (view.equals(touchPanel)) {
                    systemButtonState.buttons[0] = false;
                    systemButtonState.buttons[1] = true;
                    systemButtonState.buttons[2] = false;
                    // Maps the panel to -1..1 with +1 at the right and top, for example x 50 on
                    // width 200 gives 0.25*2-1 = -0.5, and y 25 on height 100 gives 1-0.5 = 0.5.
                    systemButtonState.touch_x = (event.getX()/view.getWidth())*2-1;
                    systemButtonState.touch_y =1-(event.getY()/view.getHeight())*2;
                }

                if (view.equals(homeButton)) {
                    systemButtonState.buttons[0] = false;
                    systemButtonState.buttons[1] = false;
                    systemButtonState.buttons[2] = true;
                    systemButtonState.touch_x = 0;
                    systemButtonState.touch_y = 0;
                }
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Release or cancel clears every flag. The touch panel keeps the release position;
                // the other buttons reset it to 0.
                systemButtonState.buttons[0] = false;
                systemButtonState.buttons[1] = false;
                systemButtonState.buttons[2] = false;

                systemButtonState.touch_x = 0;
                systemButtonState.touch_y = 0;
                if (view.equals(touchPanel) ) {
                    systemButtonState.touch_x = (event.getX()/view.getWidth())*2-1;
                    systemButtonState.touch_y =1-(event.getY()/view.getHeight())*2;
                }
            }else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // A MOVE on a button zeroes the position but leaves the flags as DOWN set them.
                if (view.equals(touchPanel))
                {
                    systemButtonState.touch_x = (event.getX()/view.getWidth())*2-1;
                    systemButtonState.touch_y =1-(event.getY()/view.getHeight())*2;
                }
                else
                {
                    systemButtonState.touch_x = 0;
                    systemButtonState.touch_y = 0;
                }
            }

            // A finger dragged outside the panel reports coordinates beyond its bounds, for
            // example x 250 on width 200 gives 1.5, which is cut to 1 here.
            if(systemButtonState.touch_x<-1)
                systemButtonState.touch_x = -1;
            if (systemButtonState.touch_x > 1)
                systemButtonState.touch_x = 1;
            if (systemButtonState.touch_y < -1)
                systemButtonState.touch_y = -1;
            if (systemButtonState.touch_y > 1)
                systemButtonState.touch_y = 1;

            if(systemButtonDataReceiver != null)
            {
                systemButtonDataReceiver.OnUpdate(systemButtonState);
            }
            // Returning false lets each view's own touch handling still run, such as the
            // pressed-state drawables.
            return false;
        }
    }
}
