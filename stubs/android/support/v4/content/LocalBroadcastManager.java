/*
 * Stand-in for the support library's LocalBroadcastManager, which no registry here serves: the
 * app's own receivers, matched by their IntentFilter, get its broadcasts on the main thread, and
 * nothing leaves the app.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {

        // The support library keeps one instance for the process. Here a different application
        // context replaces the instance, and receivers registered on the old one get nothing more.
        if (instance == null || instance.appContext != context.getApplicationContext()) {

            instance = new LocalBroadcastManager(context.getApplicationContext());
        }

        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A second registration of the same receiver replaces its filter, whereas the support
        // library keeps every filter it was given.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized boolean sendBroadcast(final Intent intent) {

        final List<BroadcastReceiver> matches = new ArrayList<>();

        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {

            if (entry.getValue().match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {

                matches.add(entry.getKey());
            }
        }

        if (matches.isEmpty()) {

            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                for (BroadcastReceiver receiver : matches) {

                    // a receiver unregistered since the broadcast was sent gets nothing
                    synchronized (LocalBroadcastManager.this) {

                        if (!receivers.containsKey(receiver)) {

                            continue;
                        }
                    }

                    receiver.onReceive(appContext, intent);
                }
            }
        });

        return true;
    }
}
