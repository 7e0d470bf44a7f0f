package ai.nreal.framework.net.binder;

/**
 * This end's IConnection: the bytes that the peer sends arrive here and go to native code.
 */
public class IConnOnRecv extends IConnection.Stub {
    private final Connection conn;

    public IConnOnRecv(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void onRecv(byte[] data) {
        nativeOnRecv(conn.getConnId(), data);
    }

    // native
    public static native void nativeOnRecv(int connId, byte[] data);
}
