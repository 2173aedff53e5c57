/*
 * Handles one intent at a time on the IntentService worker thread. A map registered under the file
 * name is updated in place, so the in-memory cache and its file agree; otherwise the file is read,
 * or an empty map of the default size is used. The whole map is then rewritten to the file.
 */
package com.calvibex.unsabiodijo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, or else the file itself), writes the file and broadcasts SAVED, or ERROR, with
 * all the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvibex.unsabiodijo.extra.KEY");
        String path = intent.getStringExtra("com.calvibex.unsabiodijo.extra.PATH");

        Intent reply = new Intent("com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);

        try {

            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);

            if (cache == null) {

                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }

            // Only the file name is kept, since filePath joins it to the cache directory:
            // ".../audio/x.mp3" stores "x.mp3".
            cache.setPath(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.writeTo(file);
            // Reached only after writeTo returns, so any IOException or JSONException leaves the
            // ERROR action.
            reply.setAction("com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | JSONException ex) {

            ex.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
