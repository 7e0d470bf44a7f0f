/*
 * Links an Activity's views to native display code identified by handles. The constructor captures
 * the first child of the activity's content frame and creates a SurfaceView whose surface goes to
 * native code once created. The SurfaceView must be attached to a window through getSurfaceView
 * for that to happen. startDisplay and stopDisplay both run the native call on the UI thread with
 * the captured view. stopDisplay also restores that view as the content when the call returns 0.
 */
package ai.nreal.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class GlassesDisplay {

    /**
     * Used only for the surface callback; startDisplay and stopDisplay take their handle as an
     * argument instead.
     */
    private long mNativeHandle;
    private SurfaceView mMainSurfaceView;
    private Activity mActivity;
    private View mPrimaryView;

    private String Tag = "NRGlassesDisplay";


    public SurfaceView getSurfaceView() {
        return mMainSurfaceView;
    }

    public GlassesDisplay(Activity activity, long nativeHandle) {
        mActivity = activity;
        mNativeHandle = nativeHandle;
        // Read once at construction, so later content changes are not seen; the content frame must
        // already have a child here.
        mPrimaryView = ((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0);

        mMainSurfaceView = new SurfaceView(mActivity);
        mMainSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Only creation is forwarded; size changes and destruction are not reported to
                // native code.
                nativeOnControllerSufaceCreate(mNativeHandle, holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    public void startDisplay(final long handle) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int code = nativeRunOnGlassesDisplay(handle, mPrimaryView);
                Log.d(Tag, "startDisplay: " + code);
            }
        });
    }

    public void stopDisplay(final long handle) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int code = nativeRunOnGlassesDisplay(handle, mPrimaryView);
                Log.d(Tag, "stopDisplay: " + code);
                // Only a 0 result puts the captured view back as the activity's content.
                if (code == 0) {
                    mActivity.setContentView(mPrimaryView);
                }
            }
        });
    }

    public native int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface);

    public native int nativeRunOnGlassesDisplay(long nativeHandle, View navigationView);

}
