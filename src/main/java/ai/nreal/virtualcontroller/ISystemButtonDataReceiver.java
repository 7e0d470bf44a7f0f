package ai.nreal.virtualcontroller;

/**
 * Implemented by the host; VirtualControllerFragment hands it the shared state on every touch.
 */
public interface ISystemButtonDataReceiver {
    void OnUpdate(SystemButtonState systemButtonState);
}
