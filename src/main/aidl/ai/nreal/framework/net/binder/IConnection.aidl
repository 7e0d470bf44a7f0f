package ai.nreal.framework.net.binder;

/** One end of a connection: the peer sends its bytes through this. */
interface IConnection {
    void onRecv(in byte[] data);
}
