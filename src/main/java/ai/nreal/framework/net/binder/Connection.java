package ai.nreal.framework.net.binder;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * One end of a two-way connection. Native code is handed it and sends bytes to the peer with send.
 */
public class Connection {
    private static final String TAG = "Connection";

    private int connId;
    private int remoteConnId;
    private IConnection connForSend;
    private IConnection connOnRecv;
    private IBinder.DeathRecipient connOnDeath;

    public int getConnId() {
        return connId;
    }

    public void setConnId(int connId) {
        this.connId = connId;
    }

    public void setRemoteConnId(int remoteConnId) {
        this.remoteConnId = remoteConnId;
    }

    public void setConnForSend(IConnection connForSend) {
        this.connForSend = connForSend;
    }

    public IConnection getConnOnRecv() {
        return connOnRecv;
    }

    public void setConnOnRecv(IConnection connOnRecv) {
        this.connOnRecv = connOnRecv;
    }

    public void setConnOnDeath(IBinder.DeathRecipient connOnDeath) {
        this.connOnDeath = connOnDeath;
    }

    /**
     * Watches the peer's binder. A peer that is already dead is reported at once.
     */
    public void linkToDeath() {
        try {
            connForSend.asBinder().linkToDeath(connOnDeath, 0);
        } catch (RemoteException e) {
            connOnDeath.binderDied();
        }
    }

    /**
     * Called by native code. Returns false when the bytes could not reach the peer.
     */
    public boolean send(byte[] data) {
        try {
            connForSend.onRecv(data);
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, "send to remote conn " + remoteConnId + " failed");
            return false;
        }
    }
}
