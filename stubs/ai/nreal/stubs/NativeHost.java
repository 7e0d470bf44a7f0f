package ai.nreal.stubs;

import ai.nreal.framework.net.binder.Acceptor;
import ai.nreal.framework.net.binder.Connection;
import ai.nreal.framework.net.binder.Connector;
import ai.nreal.framework.net.binder.IConnDeathRecipient;
import ai.nreal.framework.net.binder.IConnOnRecv;
import ai.nreal.sdk.GlassesDisplay;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game engine's native library, which is not rebuilt. Its shadows, listed in
 * robolectric.properties, implement the project's native methods as the host would and keep what
 * they are handed where tests and the example can read it.
 */
public final class NativeHost {
    /** Bytes that arrived at one end, with that end's connection id. */
    public record Received(int connId, byte[] data) {
    }

    /** Service name to acceptor handle, for the names the host listens on. */
    public static final Map<String, Long> listening = new HashMap<>();
    /** Acceptor side: connection id to the connection handed over before it was joined. */
    public static final Map<Integer, Connection> accepted = new HashMap<>();
    /** Acceptor side: the connection ids that nativePostNewConnection reported. */
    public static final List<Integer> joined = new ArrayList<>();
    /** Connector side: connector handle to its joined connection. */
    public static final Map<Long, Connection> connected = new HashMap<>();
    public static final List<Long> failedConnects = new ArrayList<>();
    public static final List<Received> received = new ArrayList<>();
    public static final List<Integer> deadPeers = new ArrayList<>();
    /** Display handle to the controller surface that was created for it. */
    public static final Map<Long, Surface> surfaces = new HashMap<>();
    /** Display handle to the view that is on the glasses now. */
    public static final Map<Long, View> onGlasses = new HashMap<>();
    private static int lastConnId;

    private NativeHost() {
    }

    public static long listen(String serviceName) {
        long handle = listening.size() + 1;
        listening.put(serviceName, handle);
        return handle;
    }

    /** Forgets everything, as a new start of the host would; tests call it first. */
    public static void reset() {
        listening.clear();
        accepted.clear();
        joined.clear();
        connected.clear();
        failedConnects.clear();
        received.clear();
        deadPeers.clear();
        surfaces.clear();
        onGlasses.clear();
        lastConnId = 0;
    }

    @Implements(Acceptor.class)
    public static class ShadowAcceptor extends ShadowService {
        @Implementation
        public static long nativeGetAcceptorHandle(byte[] serviceName) {
            return listening.getOrDefault(new String(serviceName, StandardCharsets.UTF_8), 0L);
        }

        @Implementation
        public static int nativeGetNewConnId(long acceptorHandle) {
            return ++lastConnId;
        }

        @Implementation
        public static void nativePreNewConnection(long acceptorHandle, int connId, Object conn) {
            accepted.put(connId, (Connection) conn);
        }

        @Implementation
        public static void nativePostNewConnection(long acceptorHandle, int connId) {
            joined.add(connId);
        }
    }

    @Implements(Connector.class)
    public static class ShadowConnector {
        @Implementation
        public static void nativeConnectFailed(long connectorHandle) {
            failedConnects.add(connectorHandle);
        }

        @Implementation
        public static void nativeNewConnection(long connectorHandle, Object conn) {
            connected.put(connectorHandle, (Connection) conn);
        }
    }

    @Implements(IConnOnRecv.class)
    public static class ShadowIConnOnRecv extends ShadowBinder {
        @Implementation
        public static void nativeOnRecv(int connId, byte[] data) {
            received.add(new Received(connId, data));
        }
    }

    @Implements(IConnDeathRecipient.class)
    public static class ShadowIConnDeathRecipient {
        @Implementation
        public static void nativeOnDeath(int connId) {
            deadPeers.add(connId);
        }
    }

    /** The first call for a handle moves the view to the glasses, the next lets it go again. */
    @Implements(GlassesDisplay.class)
    public static class ShadowGlassesDisplay {
        @Implementation
        public int nativeOnControllerSufaceCreate(long nativeHandle, Surface surface) {
            surfaces.put(nativeHandle, surface);
            return 0;
        }

        @Implementation
        public int nativeRunOnGlassesDisplay(long nativeHandle, View navigationView) {
            if (!surfaces.containsKey(nativeHandle)) {
                return -1;
            }
            if (onGlasses.remove(nativeHandle) == null) {
                ((ViewGroup) navigationView.getParent()).removeView(navigationView);
                onGlasses.put(nativeHandle, navigationView);
            }
            return 0;
        }
    }
}
