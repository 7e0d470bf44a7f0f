package ai.nreal.framework.net.binder;

import android.content.ServiceConnection;

/**
 * The service connection that Connector binds the Acceptor with, for one name and native handle.
 */
public abstract class IConnector implements ServiceConnection {
    protected final byte[] normalizedName;
    protected final long connectorHandle;

    public IConnector(byte[] normalizedName, long connectorHandle) {
        this.normalizedName = normalizedName;
        this.connectorHandle = connectorHandle;
    }
}
