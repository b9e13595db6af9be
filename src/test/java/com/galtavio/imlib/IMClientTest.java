/*
 * Drives IMClient through login, refusal, kick, disconnect, reconnect, send and timeout cases
 * against an in-process ImServerStandIn. Its lookup port is picked freely and written to
 * IMConfig.ImUrl_HOST before each test. Probe and Sent turn listener callbacks into blocking
 * queues, so the test thread can wait with time limits. Every client created is tracked and
 * disconnected in tearDown, and setNetwork switches connectivity through Robolectric's shadow plus
 * a connectivity broadcast.
 */
package com.galtavio.imlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galtavio.push.IMConfig;
import com.galtavio.push.IMConstants;
import com.galtavio.stubs.ImServerStandIn;
import com.galtavio.utils.Json;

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

    /**
     * This is the upper bound for each awaited callback. After it a poll returns null and the
     * not-null assert fails the test.
     */
    private static final long WAIT_SECONDS = 10;

    private ImServerStandIn server;
    private Application app;
    /**
     * Clients are kept here so tearDown disconnects them even when a test fails midway.
     */
    private final List<IMClient> clients = new ArrayList<>();

    /** Records what one client's listeners are told. */
    static class Probe implements IMClient.onConnectionStatusChanged,
            IMClient.OnMessageReceiveListener {
        IMClient client;
        /**
         * Each entry is "status,returnCode", for example "1,0", so a check is a single string
         * comparison.
         */
        final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
        /**
         * Only cmd, session and message are kept; the y2wMessageId argument is dropped.
         */
        final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();

        public void onChanged(int status, int returnCode) {
            statuses.add(status + "," + returnCode);
        }

        public void onMessage(String cmd, IMSession session, String message, String y2wMessageId) {
            messages.add(new Object[] {cmd, session, message});
        }

        Object[] nextMessage() throws InterruptedException {
            Object[] message = messages.poll(WAIT_SECONDS, TimeUnit.SECONDS);
            assertNotNull("no message", message);
            return message;
        }

        void assertNoMessage() throws InterruptedException {
            // Passes when nothing arrives within one second.
            assertNull(messages.poll(1, TimeUnit.SECONDS));
        }

        String nextStatus() throws InterruptedException {
            String status = statuses.poll(WAIT_SECONDS, TimeUnit.SECONDS);
            assertNotNull("no status change", status);
            return status;
        }

        /** Waits for the status, skipping others: a refused login is reported more than once. */
        void awaitStatus(int status, int returnCode) throws InterruptedException {
            String wanted = status + "," + returnCode;
            // The body is empty: nextStatus fails the test once WAIT_SECONDS pass without the
            // wanted pair.
            while (!wanted.equals(nextStatus())) {
            }
        }

        void assertNoStatus(int status, int returnCode) throws InterruptedException {
            String seen;
            // Drains statuses until a one-second gap and fails only on the forbidden pair; all
            // other pairs are ignored.
            while ((seen = statuses.poll(1, TimeUnit.SECONDS)) != null) {
                assertFalse(seen.equals(status + "," + returnCode));
            }
        }
    }

    /** Records a send's return codes. */
    static class Sent extends IMClient.SendCallback {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();

        public void onReturnCode(int code, IMSession session, String message) {
            codes.add(code);
        }

        /**
         * With seconds 0 the poll does not wait, so only a code that was delivered before the poll
         * passes.
         */
        int nextCode(long seconds) throws InterruptedException {
            Integer code = codes.poll(seconds, TimeUnit.SECONDS);
            assertNotNull("no return code", code);
            return code;
        }
    }

    private static IMSession session(String id) {
        IMSession session = new IMSession();
        session.setId(id);
        session.setMts("1");
        return session;
    }

    @Before
    public void setUp() throws Exception {
        Map<String, String> users = new HashMap<>();
        users.put("alice", "tokenA");
        users.put("bob", "tokenB");
        users.put("carol", "tokenC");
        server = new ImServerStandIn(users);
        // Port 0 lets the lookup take any free port, so it does not clash with a server already on
        // 8090.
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
        // The field is null when a test has already stopped the server and cleared it.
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
        // The shadow change alone notifies no one. The broadcast reaches any receiver registered
        // for CONNECTIVITY_ACTION, and idle runs the main looper's pending work so it finishes
        // before setNetwork returns.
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
        // The first two statuses must be exactly "0,0" and then "1,0".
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
        // An empty token or an empty user id must be the very first status reported. A wrong token
        // or an unknown user is only awaited, past any other statuses.
        assertEquals("100," + ConnectionReturnCode.CRC_TOKEN_INVALID,
                connect("alice", "").nextStatus());
        assertEquals("100," + ConnectionReturnCode.CRC_UID_INVALID,
                connect("", "tokenA").nextStatus());
        connect("alice", "wrong").awaitStatus(100, ConnectionReturnCode.CRC_TOKEN_INVALID);
        connect("nobody", "tokenA").awaitStatus(100, ConnectionReturnCode.CRC_UID_INVALID);

        setNetwork(false);
        // With no active network the first status must be "3,0".
        assertEquals("3,0", connect("alice", "tokenA").nextStatus());

        // The network is restored first, so the refusal seen comes from the unreachable server and
        // not from the network.
        setNetwork(true);
        server.stop();
        server = null;
        connect("alice", "tokenA").awaitStatus(100, ConnectionReturnCode.CRC_SERVER_UNAVAILABLE);
    }

    @Test
    public void newLoginElsewhereKicksTheOlderClient() throws Exception {
        Probe first = online("alice", "tokenA");
        online("alice", "tokenA");
        // After a second login of the same user, the first client must report status 100 with
        // CRC_KICKED.
        first.awaitStatus(100, ConnectionReturnCode.CRC_KICKED);
    }

    private void disConnect(Probe probe, String user) throws InterruptedException {
        probe.client.disConnect();
        // Disconnecting completes asynchronously, so the server is polled every 20 ms for up to
        // WAIT_SECONDS until it no longer lists the user.
        long end = System.currentTimeMillis() + WAIT_SECONDS * 1000;
        while (server.isOnline(user) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(server.isOnline(user));
    }

    @Test
    public void disConnectClosesTheConnection() throws Exception {
        Probe first = online("alice", "tokenA");
        disConnect(first, "alice");
        online("alice", "tokenA");
        // Had disConnect left its connection open, the new login would kick it and first would
        // report CRC_KICKED.
        first.assertNoStatus(100, ConnectionReturnCode.CRC_KICKED);
    }

    @Test
    public void reconnectsWhenTheNetworkReturns() throws Exception {
        Probe probe = online("alice", "tokenA");
        setNetwork(false);
        setNetwork(true);
        // the older connection is closed as it is replaced
        probe.awaitStatus(0, 0);
        probe.awaitStatus(1, 0);
        disConnect(probe, "alice");
    }

    @Test
    public void sendMessageIsAnsweredWithTheSameSessionAndMessage() throws Exception {
        Probe alice = online("alice", "tokenA");
        IMSession session = session("s1");
        Sent sent = new Sent();
        alice.client.sendMessage(session, "\"hello\"", sent);
        // Success comes through the send callback. The same answer also reaches the sender's
        // receive listener, with cmd text containing y2wMessageId, the very same session object
        // and the unchanged message.
        assertEquals(SendReturnCode.SRC_SUCCESS, sent.nextCode(WAIT_SECONDS));
        Object[] answer = alice.nextMessage();
        assertTrue(((String) answer[0]).contains("y2wMessageId"));
        assertSame(session, answer[1]);
        assertEquals("\"hello\"", answer[2]);
    }

    @Test
    public void sendChecksTheSessionAndTheConnection() throws Exception {
        // This client is never connected.
        IMClient client = new IMClient("appKey", "tokenA", "alice");
        Sent sent = new Sent();
        client.sendMessage(null, "\"hello\"", sent);
        // These checks are answered before nextCode(0) polls, in this order: null session, empty
        // id, empty mts.
        assertEquals(SendReturnCode.SRC_SESSION_INVALID, sent.nextCode(0));
        client.sendMessage(session(""), "\"hello\"", sent);
        assertEquals(SendReturnCode.SRC_SESSION_ID_INVALID, sent.nextCode(0));
        IMSession noMts = session("s1");
        noMts.setMts("");
        client.updateSession(noMts, "[\"alice\"]", sent);
        assertEquals(SendReturnCode.SRC_SESSION_MTS_INVALID, sent.nextCode(0));
        client.sendMessage(session("s1"), "\"hello\"", sent);
        // For an unconnected client, SRC_TIMEOUT must already be there without any wait.
        assertEquals(SendReturnCode.SRC_TIMEOUT, sent.nextCode(0));
    }

    @Test
    public void membersReceiveWhatAnotherMemberSends() throws Exception {
        Probe alice = online("alice", "tokenA");
        Probe bob = online("bob", "tokenB");
        Probe carol = online("carol", "tokenC");
        IMSession session = session("s1");
        Sent sent = new Sent();
        alice.client.updateSession(session, "[\"alice\",\"bob\"]", sent);
        assertEquals(SendReturnCode.SRC_SUCCESS, sent.nextCode(WAIT_SECONDS));
        // Alice's own listener receives the answer to the update, carrying the same session
        // object.
        assertSame(session, alice.nextMessage()[1]);

        alice.client.sendMessage(session, "\"hello bob\"", sent);
        // Bob's cmd argument holds the full JSON, and Json reads the message field as hello bob
        // without the quotes.
        assertEquals("hello bob", new Json((String) bob.nextMessage()[0]).getStr("message"));
        // Alice takes the answer to her own send, and carol, who is not a member, gets nothing.
        alice.nextMessage();
        carol.assertNoMessage();

        // Once bob is offline, alice still gets her answer and bob receives nothing.
        disConnect(bob, "bob");
        alice.client.sendMessage(session, "\"again\"", sent);
        alice.nextMessage();
        bob.assertNoMessage();
    }

    @Test
    public void unansweredSendTimesOut() throws Exception {
        Probe alice = online("alice", "tokenA");
        server.stop();
        server = null;
        // After the server stops, the client must report status 100 with return code 0.
        alice.awaitStatus(100, 0);
        Sent sent = new Sent();
        long start = System.currentTimeMillis();
        alice.client.sendMessage(session("s1"), "\"hello\"", sent);
        // IMHandler starts the send-queue timer on the main looper
        shadowOf(Looper.getMainLooper()).idle();
        // Other codes are skipped until SRC_TIMEOUT arrives. Each poll allows 10 + 10 = 20
        // seconds.
        while (sent.nextCode(IMConstants.CMD_TIME_OUT_COUNT + WAIT_SECONDS)
                != SendReturnCode.SRC_TIMEOUT) {
        }
        // At least (10 − 1) × 1000 = 9000 ms must pass, so the timeout cannot be reported before
        // nine timer seconds have gone by.
        assertTrue(System.currentTimeMillis() - start
                >= (IMConstants.CMD_TIME_OUT_COUNT - 1) * 1000L);
    }
}
