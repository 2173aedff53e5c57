package com.calvibex.unsabiodijo;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory, then
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it runs in the foreground on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {

        // Every service that calls this uses the same notification id, AudioCacheUpdater as well
        // as this one.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // A service started with startForegroundService must call startForeground soon. onCreate
        // runs before the first intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);

        // ERROR stays the action for both a missing map and a failed write.
        Intent reply = new Intent("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back on the reply, unlike the loader and the updater, which send back
        // every extra.
        reply.putExtra("com.calvibex.unsabiodijo.extra.FILENAME", fileName);

        if (cache != null) {

            try {

                cache.writeTo(getFileStreamPath(fileName));
                reply.setAction("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException ex) {

                ex.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
