/*
 * Runs as a foreground service that gives every binding client one shared binder, through which
 * remote peers open connections by service name. A peer's connectOrAccept call resolves an
 * acceptor handle in native code. On success it builds a Connection holding a new local id, the
 * peer's id and send interface, and receive and death callbacks. That Connection is registered
 * natively, announced back to the peer through the peer's own connectOrAccept callback, and then
 * finished natively. startListen starts the service, and onStartCommand moves it to the
 * foreground.
 */
package ai.nreal.framework.net.binder;

import ai.nreal.glasses.notification.notification;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class Acceptor extends Service {
    private static final String ANDROID_CHANNEL_ID = "ai.nreal.framework.net.binder.Acceptor";
    /**
     * Created on the first onBind and returned for every later bind, so all clients talk to the
     * same stub.
     */
    private Binder mBinder = null;
    private static final String TAG = "Acceptor";


    // android callback
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        if (mBinder == null) {
            // service's binder
            mBinder = new IConnectorOrAcceptor.Stub() {
                @Override
                public boolean connectOrAccept(byte[] serviceName, int remoteConnId,
                                               IConnection connForSend,
                                               IConnectorOrAcceptor connectorOrAcceptor) throws RemoteException {
                    Log.d(TAG, "accept");

                    //检查serviceName获取handle
                    long acceptorHandle = nativeGetAcceptorHandle(serviceName);
                    // A zero handle means native code knows no acceptor for this name, so the peer
                    // is refused before any Connection exists.
                    if (0 == acceptorHandle)
                        return false;

                    // 创建新的this->client的连接
                    Connection conn = new Connection();

                    //java连接配置
                    conn.setConnId(nativeGetNewConnId(acceptorHandle));
                    // Keeps the id the caller sent alongside the local id allocated just above, so
                    // each side knows the other's id.
                    conn.setRemoteConnId(remoteConnId);
                    conn.setConnForSend(connForSend);
                    // 双向连接类
                    conn.setConnOnRecv(new IConnOnRecv(conn));
                    conn.setConnOnDeath(new IConnDeathRecipient(conn));
                    // 开始监听死亡
                    conn.linkToDeath();
                    // native连接配置
                    nativePreNewConnection(acceptorHandle, conn.getConnId(), conn);

                    // 回复远端连接信息
                    connectorOrAcceptor.connectOrAccept(null, conn.getConnId(), conn.getConnOnRecv(), null);

                    // 处理连接失败或成功情况
                    nativePostNewConnection(acceptorHandle, conn.getConnId());
                    // Reached only after the reply to the peer succeeded; a RemoteException from
                    // that reply leaves this method after nativePreNewConnection has already run.
                    return true;
                }
            };
        }
        return mBinder;
    }

    // android callback
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startListen uses startForegroundService, and Android requires the started service to
        // call startForeground promptly.
        startForeground(notification.getNotificationId(), notification.getNotification(this));
        super.onStartCommand(intent,flags,startId);
        // With START_NOT_STICKY, the system does not recreate the service after killing it until
        // something starts it again.
        return START_NOT_STICKY;
    }


    public static void startListen(Context context)
    {
        Log.d(TAG, "start listen");
        context.startForegroundService(new Intent(context, Acceptor.class));
    }


    // native
    public static native long nativeGetAcceptorHandle(byte[] serviceName);

    public static native int nativeGetNewConnId(long acceptorHandle);

    public static native void nativePreNewConnection(long acceptorHandle, int connId, Object conn);

    public static native void nativePostNewConnection(long acceptorHandle, int connId);
}
