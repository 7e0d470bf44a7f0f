/*
 * Checks the binder connection path between Connector and Acceptor, using NativeHost to stand in
 * for native code. Before each test, NativeHost is cleared, "glasses.service" is registered, and
 * the Acceptor is started through startListen. The service is then built from the recorded intent,
 * and its binder is served for binds to its component. The connect helper asserts that the bind
 * was issued and idles the main looper so onServiceConnected runs. Tests check joined ids, bytes
 * in both directions, failed connects, and peer death reporting.
 */
package ai.nreal.framework.net.binder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.stubs.NativeHost;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IBinder acceptor;

    /** The service as Android runs it after startListen, its binder served for the bind. */
    @Before
    public void listen() {
        // NativeHost keeps static records, so clearing them keeps one test from seeing another's
        // connections.
        NativeHost.reset();
        NativeHost.listen("glasses.service");
        Acceptor.startListen(app);
        Intent started = shadowOf(app).getNextStartedService();
        // The acceptor's binder is kept so the death test can call its interface directly.
        acceptor = Robolectric.buildService(Acceptor.class, started).create().startCommand(0, 1).get().onBind(started);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), Acceptor.class.getName()), acceptor);
    }

    private void connect(String name, long handle) {
        assertTrue(new Connector().connect(app, app.getPackageName(), name.getBytes(), handle));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectJoinsBothEndsAndBytesPassBothWays() {
        connect("glasses.service", 100);
        // The acceptor side joins the connection under conn id 1.
        assertEquals(List.of(1), NativeHost.joined);
        NativeHost.connected.get(100L).send(new byte[] {1, 2});
        // accepted is keyed by conn id, and connected by connector handle.
        NativeHost.accepted.get(1).send(new byte[] {3});
        assertEquals(2, NativeHost.received.size());
        assertEquals(1, NativeHost.received.get(0).connId());
        assertArrayEquals(new byte[] {1, 2}, NativeHost.received.get(0).data());
        // Bytes sent by the acceptor arrive at the connector's end, which reports them under conn
        // id 0.
        assertEquals(0, NativeHost.received.get(1).connId());
        assertArrayEquals(new byte[] {3}, NativeHost.received.get(1).data());
    }

    @Test
    public void aNameNobodyListensOnIsReportedAsAFailedConnect() {
        connect("nobody.listens", 200);
        // The failure is reported with the connector's handle, 200, and nothing is accepted.
        assertEquals(List.of(200L), NativeHost.failedConnects);
        assertTrue(NativeHost.accepted.isEmpty());
    }

    @Test
    public void aDeadPeerIsReportedWithTheConnectionId() throws Exception {
        IBinder.DeathRecipient[] linked = new IBinder.DeathRecipient[1];
        // linkToDeath is overridden to capture the recipient instead of registering it, so the
        // test can fire binderDied by hand.
        Binder peer = new Binder() {
            @Override
            public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
                linked[0] = recipient;
            }
        };
        // The connection sends through this object, so its linkToDeath lands on the fake peer
        // binder.
        IConnection connForSend = new IConnection.Default() {
            @Override
            public IBinder asBinder() {
                return peer;
            }
        };
        // Calls the acceptor's interface directly, as a connector with handle 5 would.
        assertTrue(IConnectorOrAcceptor.Stub.asInterface(acceptor).connectOrAccept("glasses.service".getBytes(), 5,
                connForSend, new IConnectorOrAcceptor.Default()));
        linked[0].binderDied();
        // The death is reported with the acceptor side's conn id, 1.
        assertEquals(List.of(1), NativeHost.deadPeers);
    }
}
