/*
 * Receives controller events as Bundles. DATA_EVENT is the Bundle key that Oreo stores its byte
 * buffer under.
 */
package ai.nreal.controller;

import android.os.Bundle;

public interface IControllerEventCallback {
    String BATT_EVENT = "batt_event";
    String DATA_EVENT = "data_event";

    public void onBattaryEvent(Bundle bundle);
    public void on3DFEvent(Bundle bundle);
}
