package ai.nreal.framework.net.binder;

import android.os.IBinder;

/**
 * Linked to the peer's binder; reports the peer's death to native code.
 */
public class IConnDeathRecipient implements IBinder.DeathRecipient {
    private final Connection conn;

    public IConnDeathRecipient(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void binderDied() {
        nativeOnDeath(conn.getConnId());
    }

    // native
    public static native void nativeOnDeath(int connId);
}
