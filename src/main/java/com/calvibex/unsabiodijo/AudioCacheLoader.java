package com.calvibex.unsabiodijo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED; FILE_NOT_FOUND when there is no such file and ERROR when it can't be read. Each broadcast
 * carries the extras the loader was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");
        // Resolved in the app's private files directory, the same place AudioCacheSaver writes to.
        File file = getFileStreamPath(fileName);

        // This action is kept when there is no file, and replaced after a successful or a failed
        // read.
        Intent reply = new Intent("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra the loader was started with goes back on the reply, FILENAME among them.
        reply.putExtras(intent);

        if (file.exists()) {

            try {

                // The map is registered before LOADED is sent.
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(file));
                reply.setAction("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException | JSONException ex) {

                ex.printStackTrace();
                reply.setAction("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.ERROR");
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
