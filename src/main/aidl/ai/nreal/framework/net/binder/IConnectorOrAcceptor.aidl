package ai.nreal.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

/** Served by Acceptor; a connector hands its own for the reply. */
interface IConnectorOrAcceptor {
    boolean connectOrAccept(in byte[] serviceName, int remoteConnId, IConnection connForSend,
            IConnectorOrAcceptor connectorOrAcceptor);
}
