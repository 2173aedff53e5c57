/*
 * Checks under Robolectric that the manifest wires up the application class, five audio services
 * and the file provider, that a created AudioCacheService has the "audio_cache" channel named
 * "Audio downloads", and that a downloader ERROR broadcast turns a queued item to ERROR.
 */
package com.calvibex.unsabiodijo;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appAndAudioCacheServiceStartFromTheManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AndromoApplication.onCreate stores the instance, so the running application must be the
        // same object.
        assertSame(app, AndromoApplication.getInstance());
        for (Class<?> service : new Class<?>[] { AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class }) {
            // getServiceInfo throws NameNotFoundException for a service the manifest lacks, which
            // fails the test; its result is unused.
            app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0);
        }
        assertNotNull(app.getPackageManager().resolveContentProvider("com.calvibex.unsabiodijo.FileProviderWrapper", 0));

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", notifications.getNotificationChannel("audio_cache").getName());

        // the service's receivers hear the downloader through the local broadcasts
        service.setStatus("key", CacheItem.Status.QUEUED);
        Intent error = new Intent("com.calvibex.unsabiodijo.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI carries the cache key, matching the item set QUEUED above.
        error.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", "key");
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        Host.idle();
        assertEquals(CacheItem.Status.ERROR, service.getItem("key").status);
    }
}
