/*
 * Client side of the binder handshake that Acceptor answers. connect binds to the Acceptor class
 * inside the package named by serviceName. When the binding arrives, it sends normalizedName, a
 * Connection with local id 0 and a reply stub. The acceptor answers through that stub with its own
 * id and send interface, and the connection is then watched for death and handed to native code
 * with connectorHandle. A refused or failed handshake, or a dead binding, is reported through
 * nativeConnectFailed. The Intent and IConnector are built once per Connector and reused by later
 * connect and disconnect calls.
 */
package ai.nreal.framework.net.binder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class Connector {
    private static final String TAG = "Connector";

    private Intent intent = null;
    private IConnector connector = null;
    /**
     * Written on the binder thread inside onServiceConnected and completed by the reply stub;
     * holds the latest handshake only.
     */
    private Connection conn = null;

    public void disconnect(final Context context) {
        // Before the first connect there is nothing bound, so this does nothing.
        if(connector != null){
            Log.d(TAG, "disconnect");
            context.unbindService(connector);
        }
    }

    /**
     * Returns only whether bindService accepted the request; the handshake finishes later in
     * onServiceConnected. Flags 0 omit BIND_AUTO_CREATE, so the bind does not create the service,
     * and the acceptor must be started on its side, for example by Acceptor.startListen.
     */
    public boolean connect(final Context context, final String serviceName, final byte[] normalizedName, final long connectorHandle) {
        Log.d(TAG, "connect");

        if(intent == null){
            intent = new Intent();
            // The component lives in the app whose package name is serviceName, not in this app.
            intent.setClassName(serviceName, "ai.nreal.framework.net.binder.Acceptor");
        }

        if(connector == null) {

            // client's binder
            connector = new IConnector(normalizedName, connectorHandle) {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    Log.d(TAG, "onServiceConnected");
                    // bind service's binder
                    final IConnectorOrAcceptor connectorOrAcceptor = IConnectorOrAcceptor.Stub.asInterface(iBinder);

                    // 创建新的this->server的连接
                    conn = new Connection();
                    // java连接配置
                    conn.setConnId(0);
                    // 双向连接类
                    conn.setConnOnRecv(new IConnOnRecv(conn));
                    conn.setConnOnDeath(new IConnDeathRecipient(conn));

                    // 发送连接信息
                    boolean connected = false;
                    try {
                        // Acceptor calls the reply stub before its own connectOrAccept returns, so
                        // conn already has its remote id and sender by the time connected is set.
                        connected = connectorOrAcceptor.connectOrAccept(normalizedName, conn.getConnId(), conn.getConnOnRecv(),
                                new IConnectorOrAcceptor.Stub() {
                                    @Override
                                    public boolean connectOrAccept(byte[] serviceName, int remoteConnId, IConnection connForSend, IConnectorOrAcceptor acceptor) throws RemoteException {

                                        // 连接配置
                                        conn.setRemoteConnId(remoteConnId);
                                        // connForSend is the acceptor's receive interface, so data
                                        // sent on conn goes straight to the peer's Connection.
                                        conn.setConnForSend(connForSend);

                                        // 开始监听死亡
                                        conn.linkToDeath();

                                        // native连接配置
                                        nativeNewConnection(connectorHandle, conn);

                                        // 处理连接成功情况
                                        return true;
                                    }
                                });
                    } catch (RemoteException e) {
                        // ignore
                    }
                    // Covers both a refusal from the acceptor, such as an unknown service name,
                    // and a RemoteException swallowed above.
                    if (!connected)
                        nativeConnectFailed(connectorHandle);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Log.d(TAG, "onServiceDisconnected");
                }

                @Override
                public void onBindingDied(ComponentName componentName) {
                    Log.d(TAG, "onBindingDied");
                    // Called when the system gives up on this binding for good, so native code
                    // does not keep waiting for a connection.
                    nativeConnectFailed(connectorHandle);
                }

                @Override
                public void onNullBinding(ComponentName componentName) {
                    Log.d(TAG, "onNullBinding");
                }
            };
        }

        // 绑定服务(跨进程)并获取service's binder
        return context.bindService(intent, connector, 0);
    }

    // native
    public static native void nativeConnectFailed(long connectorHandle);

    public static native void nativeNewConnection(long connectorHandle, Object conn);
}
