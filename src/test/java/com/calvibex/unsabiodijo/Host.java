package com.calvibex.unsabiodijo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests need of the host: the services the app starts run as Android runs them, its
 * local broadcasts recorded, and an HTTP server of the test's own on 127.0.0.1.
 */
final class Host {

    static HttpServer server;

    static String startServer() throws Exception {
        // Port 0 takes any free port. A backlog of 0 leaves the queue size to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The result has no trailing slash, so paths must start with '/'.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Records the local broadcasts whose action is one of actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // IntentFilter.match needs every category of an intent to be in the filter, so intents
        // carrying DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills only as the main looper runs, that is after idle.
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // For example, "...broadcast.PROGRESS" gives "PROGRESS". An intent with no action
            // throws here.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The wait is capped at 10 s, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs each service that the app started (all of them IntentServices), until none is left. */
    @SuppressWarnings("unchecked")
    static List<Intent> runStartedServices() throws Exception {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        idle();
        // Each call takes one started intent. A service started by a running one is picked up on a
        // later pass.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            idle();
        }
        return started;
    }
}
