package com.galtavio.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galtavio.imlib.IMClient;
import com.galtavio.imlib.IMSession;
import com.galtavio.push.IMConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * How an app uses the library: two users chat through the stand-in IM server that the README
 * starts. Robolectric is the host: mvn -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    /**
     * Callbacks append from other threads while await iterates, so a copy-on-write list avoids
     * ConcurrentModificationException.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();

    @Test
    public void chat() throws Exception {
        // the host's part: an application context and a connected network
        Application app = RuntimeEnvironment.getApplication();
        // IMClientTest shows that connect reports status 3 rather than logging in when there is no
        // active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        // the app's part
        IMConfig.ImUrl_HOST = "http://127.0.0.1:8090/";
        IMClient.init(app);
        IMClient alice = connect("alice", "tokenA");
        IMClient bob = connect("bob", "tokenB");
        // Both logins must reach status 1 with return code 0 before the session is used.
        await("alice: status 1, return code 0");
        await("bob: status 1, return code 0");

        IMSession session = new IMSession();
        session.setId("s1");
        session.setMts("1");
        // The members are passed as a JSON array string. Alice's own receive listener gets the
        // answer to her update, which is why "alice: received" is awaited.
        alice.updateSession(session, "[\"alice\",\"bob\"]", printer("alice"));
        await("alice: received");
        // The message is a JSON string literal, so its quotes are part of the text.
        alice.sendMessage(session, "\"Hello, Bob\"", printer("alice"));
        // Alice's send callback only prints return codes, so bob's receive line is the proof that
        // the message was delivered.
        await("bob: received");

        alice.disConnect();
        bob.disConnect();
    }

    /**
     * The await prefixes depend on these line formats: "user: status S, return code R" and "user:
     * received CMD".
     */
    private IMClient connect(final String user, String token) {
        IMClient client = new IMClient("appKey", token, user);
        client.connect(
                (status, returnCode) -> print(user + ": status " + status + ", return code "
                        + returnCode),
                (cmd, session, message, y2wMessageId) -> print(user + ": received " + cmd));
        return client;
    }

    private IMClient.SendCallback printer(final String user) {
        return new IMClient.SendCallback() {
            @Override
            public void onReturnCode(int code, IMSession session, String message) {
                print(user + ": send " + message + " gave " + code);
            }
        };
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** Waits up to 10 seconds for a printed line that starts so. */
    private void await(String start) throws InterruptedException {
        // Matched lines are never removed, so a line printed earlier with the same prefix also
        // satisfies a later await.
        for (int i = 0; i < 100; i++) {
            for (String line : printed) {
                if (line.startsWith(start)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no \"" + start + "\": is the stand-in running?");
    }
}
