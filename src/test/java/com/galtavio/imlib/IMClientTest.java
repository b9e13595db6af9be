package com.galtavio.imlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtavio.push.IMConfig;
import com.galtavio.stubs.ImServerStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The jobs of IMClient, as an app calls them, against the stand-in IM server. */
@RunWith(RobolectricTestRunner.class)
public class IMClientTest {

    private static final long WAIT_SECONDS = 10;

    private ImServerStandIn server;
    private Application app;
    private final List<IMClient> clients = new ArrayList<>();

    /** Records what one client's listeners are told. */
    static class Probe implements IMClient.onConnectionStatusChanged,
            IMClient.OnMessageReceiveListener {
        IMClient client;
        final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();

        public void onChanged(int status, int returnCode) {
            statuses.add(status + "," + returnCode);
        }

        public void onMessage(String cmd, IMSession session, String message, String y2wMessageId) {
        }

        String nextStatus() throws InterruptedException {
            String status = statuses.poll(WAIT_SECONDS, TimeUnit.SECONDS);
            assertNotNull("no status change", status);
            return status;
        }

        /** Waits for the status, skipping others: a refused login is reported more than once. */
        void awaitStatus(int status, int returnCode) throws InterruptedException {
            String wanted = status + "," + returnCode;
            while (!wanted.equals(nextStatus())) {
            }
        }

        void assertNoStatus(int status, int returnCode) throws InterruptedException {
            String status1;
            while ((status1 = statuses.poll(1, TimeUnit.SECONDS)) != null) {
                assertFalse(status1.equals(status + "," + returnCode));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("alice", "tokenA");
        users.put("bob", "tokenB");
        users.put("carol", "tokenC");
        server = new ImServerStandIn(users);
        server.start(0);
        IMConfig.ImUrl_HOST = server.lookupUrl();
        app = RuntimeEnvironment.getApplication();
        IMClient.init(app);
        setNetwork(true);
    }

    @After
    public void tearDown() {
        for (IMClient client : clients) {
            client.disConnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Probe connect(String user, String token) {
        Probe probe = new Probe();
        probe.client = new IMClient("appKey", token, user);
        clients.add(probe.client);
        probe.client.connect(probe, probe);
        return probe;
    }

    private Probe online(String user, String token) throws InterruptedException {
        Probe probe = connect(user, token);
        assertEquals("0,0", probe.nextStatus());
        assertEquals("1,0", probe.nextStatus());
        return probe;
    }

    @Test
    public void connectReportsConnectingThenConnected() throws Exception {
        online("alice", "tokenA");
    }

    @Test
    public void connectRefusals() throws Exception {
        assertEquals("100," + ConnectionReturnCode.CRC_TOKEN_INVALID,
                connect("alice", "").nextStatus());
        assertEquals("100," + ConnectionReturnCode.CRC_UID_INVALID,
                connect("", "tokenA").nextStatus());
        connect("alice", "wrong").awaitStatus(100, ConnectionReturnCode.CRC_TOKEN_INVALID);
        connect("nobody", "tokenA").awaitStatus(100, ConnectionReturnCode.CRC_UID_INVALID);

        setNetwork(false);
        assertEquals("3,0", connect("alice", "tokenA").nextStatus());

        setNetwork(true);
        server.stop();
        server = null;
        connect("alice", "tokenA").awaitStatus(100, ConnectionReturnCode.CRC_SERVER_UNAVAILABLE);
    }

    @Test
    public void newLoginElsewhereKicksTheOlderClient() throws Exception {
        Probe first = online("alice", "tokenA");
        online("alice", "tokenA");
        first.awaitStatus(100, ConnectionReturnCode.CRC_KICKED);
    }

    @Test
    public void disConnectClosesTheConnection() throws Exception {
        Probe first = online("alice", "tokenA");
        first.client.disConnect();
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (server.isOnline("alice") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(server.isOnline("alice"));
        online("alice", "tokenA");
        first.assertNoStatus(100, ConnectionReturnCode.CRC_KICKED);
    }

    @Test
    public void reconnectsWhenTheNetworkReturns() throws Exception {
        Probe probe = online("alice", "tokenA");
        setNetwork(false);
        setNetwork(true);
        assertEquals("0,0", probe.nextStatus());
        assertEquals("1,0", probe.nextStatus());
    }
}
