package ai.nreal.controller;

import android.content.Context;

/**
 * A controller that the host opens, asks for its version and functions, resets and closes.
 * Events go to the callback.
 */
public abstract class Device {
    static final String DATA_EVENT = IControllerEventCallback.DATA_EVENT;

    protected final IControllerEventCallback callback;

    Device(Context context, IControllerEventCallback callback) {
        this.callback = callback;
    }

    public abstract boolean open();

    public abstract void close();

    abstract void reset();

    abstract String getVersion();

    abstract int getFunction();
}
