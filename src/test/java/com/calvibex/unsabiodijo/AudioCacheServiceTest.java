/*
 * Drives AudioCacheService under Robolectric through start intents and a bound client, against a
 * local HTTP server that answers each path with the path's own bytes as audio/mpeg, or status 500
 * for paths under /broken. Tests start actions with send, run the services those start through
 * Host, then check the STATUS_CHANGE order per URL, the other cache broadcasts, the foreground
 * notification, the files on disk and the cache files that the loader, saver and updater read and
 * write.
 */
package com.calvibex.unsabiodijo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String EXTRA = "com.calvibex.unsabiodijo.extra.";
    /**
     * Prefix of the service's action and broadcast names; EXTRA prefixes every extra name.
     */
    static final String CACHE = "com.calvibex.unsabiodijo.AudioCache.";

    String base;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    List<Intent> broadcasts;
    /**
     * Raised before each startCommand, so each start gets a new id: 1, 2, 3 and so on.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage; unmountedStorageStartsNoDownload switches it off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        base = Host.startServer();
        Host.server.createContext("/", exchange -> {
            // The body is the request path, so a file downloaded from base + "/one.mp3" must hold
            // the bytes of "/one.mp3".
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // DownloadHelper.download throws an IOException on any non-2xx status, which is how
            // /broken URLs fail.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/broken") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // broadcasts fills with the intents of these six actions; statuses and Host.actions read
        // it in order.
        broadcasts = Host.record(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    void send(String action, Object... extras) {
        Intent intent = new Intent(CACHE + "action." + action);
        // Extras come as name/value pairs, values Boolean or String: send("SAVE_CACHE",
        // "FILENAME", "saved", "ONLY_IF_CHANGED", true) puts two extras.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * STATUS values, in order, of the STATUS_CHANGE broadcasts whose FILE extra is url.
     */
    List<String> statuses(String url) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsIntoTheCacheInTheForegroundThenAutoplaysAndSaves() throws Exception {
        send("LOAD_CACHE", "FILENAME", "main");
        send("DOWNLOAD", "FROM_URI", base + "/one.mp3");
        // Built by hand because its extras include a PendingIntent, which send can't carry.
        Intent autoplay = new Intent("test.AUTOPLAY");
        Intent download = new Intent(CACHE + "action.DOWNLOAD");
        download.putExtra(EXTRA + "FROM_URI", base + "/two.mp3");
        download.putExtra(EXTRA + "AUTOPLAY", true);
        download.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(service, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(download).startCommand(0, ++startId);
        // While downloads are pending the service runs in the foreground with the download
        // notification; a later check shows it stopped once they end.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        List<Intent> started = Host.runStartedServices();

        for (String url : Arrays.asList(base + "/one.mp3", base + "/two.mp3")) {
            // Each URL goes QUEUED, DOWNLOADING, DOWNLOADED and lands in the cache directory under
            // a name ending in .mp3.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
            assertTrue(service.isCached(url));
            File file = new File(service.getFilePath(url));
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertTrue(file.getName().endsWith(".mp3"));
            assertArrayEquals(url.substring(base.length()).getBytes(), Files.readAllBytes(file.toPath()));
        }
        assertTrue(Host.actions(broadcasts).containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The autoplay PendingIntent fired as a broadcast of test.AUTOPLAY, the first one the
        // application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // the cache is saved once the last download ends
        assertEquals(AudioCacheSaver.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        assertTrue(service.getFileStreamPath("main").exists());
    }

    @Test
    public void failedDownloadLeavesTheItemInError() throws Exception {
        send("DOWNLOAD", "FROM_URI", base + "/broken.mp3");
        Host.runStartedServices();

        // The 500 response leaves the item in ERROR, not cached, with an ERROR broadcast and the
        // foreground stopped.
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/broken.mp3").status);
        assertTrue(Host.actions(broadcasts).contains("ERROR"));
        assertFalse(service.isCached(base + "/broken.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlIsAnsweredFromTheCache() throws Exception {
        send("DOWNLOAD", "FROM_URI", base + "/one.mp3");
        Host.runStartedServices();
        broadcasts.clear();

        // A second DOWNLOAD of a cached URL starts no service, sends one STATUS_CHANGE then
        // ALREADY_IN_CACHE, and leaves the item READY.
        send("DOWNLOAD", "FROM_URI", base + "/one.mp3");

        assertTrue(Host.runStartedServices().isEmpty());
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), Host.actions(broadcasts));
        assertEquals(CacheItem.Status.READY, service.getItem(base + "/one.mp3").status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientQueriesAndSetsItems() throws Exception {
        // onBind returns an IBinder; the cast reaches the ServiceBinder that hands back the
        // service as AudioCacheApi.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(service, AudioCacheService.class))).getService();
        String url = base + "/one.mp3";
        assertTrue(api.enqueueDownload(url));
        Host.runStartedServices();

        assertTrue(api.hasItem(url));
        assertTrue(api.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);
        assertEquals(api.getCacheDirectory() + File.separator + api.getPartialPath(url), api.getFilePath(url));
        assertTrue(new File(api.getFilePath(url)).exists());

        // setProgressAndStatus and setStatus each add one STATUS_CHANGE, setProgress adds none,
        // and setPersistent false clears isCached, giving five statuses in all.
        api.setProgressAndStatus(url, 40, CacheItem.Status.DOWNLOADING);
        api.setProgress(url, 50);
        api.setStatus(url, CacheItem.Status.READY);
        api.setPersistent(url, false);
        Host.idle();
        assertEquals(50, api.getItem(url).progress);
        assertEquals(CacheItem.Status.READY, api.getItem(url).status);
        assertFalse(api.isCached(url));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "READY"), statuses(url));
        assertFalse(api.hasItem(base + "/other.mp3"));
        // An unknown URL reads as a default READY item without being added.
        assertEquals(CacheItem.Status.READY, api.getItem(base + "/other.mp3").status);
    }

    @Test
    public void deleteRemovesTheCachedFileAndIgnoresUnknownUrls() throws Exception {
        String url = base + "/one.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        Host.runStartedServices();
        File file = new File(service.getFilePath(url));
        broadcasts.clear();

        // Deleting an unknown URL sends nothing, so the known one's STATUS_CHANGE and DELETED are
        // the only broadcasts.
        send("DELETE", "FROM_URI", base + "/unknown.mp3");
        send("DELETE", "FROM_URI", url);
        Host.await(() -> !broadcasts.isEmpty() && Host.actions(broadcasts).contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), Host.actions(broadcasts));
        // TO_PATH names the file that was deleted.
        assertEquals(file.getPath(), broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));

        // a delete that ends after the service is destroyed still reaches its cache
        send("DOWNLOAD", "FROM_URI", url);
        Host.runStartedServices();
        List<Runnable> deletes = new ArrayList<>();
        // Holds the FileDeleter task's work in deletes instead of running it, so the delete only
        // completes after the service is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        send("DELETE", "FROM_URI", url);
        // Taken before destroy, so the check looks at the map the late delete must update.
        AudioCacheMap cache = service.currentCache;
        controller.destroy();
        deletes.forEach(Runnable::run);
        Host.idle();
        assertFalse(cache.isCached(url));
    }

    @Test
    public void fileThatCannotBeDeletedGivesAnError() throws Exception {
        String url = base + "/one.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        Host.runStartedServices();
        File file = new File(service.getFilePath(url));
        // a directory that is not empty can't be deleted
        file.delete();
        // File.delete on this path returns false, so the delete yields an ERROR_MESSAGE naming the
        // path and the item stays cached.
        new File(file, "inside").mkdirs();
        broadcasts.clear();

        send("DELETE", "FROM_URI", url);
        Host.await(() -> !broadcasts.isEmpty());

        assertEquals("Unable to delete file " + file.getPath(), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void unmountedStorageStartsNoDownload() throws Exception {
        // With storage unmounted DOWNLOAD starts no service, adds no item and never enters the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("DOWNLOAD", "FROM_URI", base + "/one.mp3");

        assertTrue(Host.runStartedServices().isEmpty());
        assertFalse(service.hasItem(base + "/one.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedEntryWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A limit of 2, with a listener that records "key path success" for each eviction.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        // The directory must exist before the test files can be written into it.
        new File(map.getDirectory()).mkdirs();
        List<File> files = new ArrayList<>();
        for (String key : Arrays.asList("a", "b", "c")) {
            map.setPath(key, map.createPath(base + "/" + key + ".mp3"));
            files.add(new File(map.getFilePath(key)));
            Files.write(files.get(files.size() - 1).toPath(), new byte[] { 1 });
            map.setDownloaded(key, true);
            if (key.equals("b")) {
                // Reading "a" after "b" is added makes "a" the most recent, so when "c" makes
                // three entries the eldest is "b", not "a".
                map.getItem("a");
            }
        }

        // Exactly one eviction, of "b", whose file existed and was deleted, hence true.
        assertEquals(Arrays.asList("b " + files.get(1).getPath() + " true"), deleted);
        assertFalse(files.get(1).exists());
        assertTrue(map.isCached("a") && map.isCached("c") && !map.hasItem("b"));
    }

    // --- cache files ---

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        // saves records SAVED and LOADED apart from the broadcasts list.
        List<Intent> saves = Host.record("com.calvibex.unsabiodijo.AudioCache.broadcast.SAVED", CACHE + "broadcast.LOADED");
        send("DOWNLOAD", "FROM_URI", base + "/one.mp3");
        send("DOWNLOAD", "FROM_URI", base + "/two.mp3");
        Host.runStartedServices();
        String one = service.getFilePath(base + "/one.mp3");
        String two = service.getFilePath(base + "/two.mp3");

        send("SAVE_CACHE", "FILENAME", "saved");
        assertEquals(1, Host.runStartedServices().size());
        assertEquals(Arrays.asList("SAVED"), Host.actions(saves));
        // With nothing changed since the last save, ONLY_IF_CHANGED starts no saver.
        send("SAVE_CACHE", "FILENAME", "saved", "ONLY_IF_CHANGED", true);
        assertTrue(Host.runStartedServices().isEmpty());

        // a new process: the service starts with nothing in memory
        controller.destroy();
        Host.runStartedServices();
        // Clears the static registration that would outlive the destroyed service, so the new one
        // must read the file.
        AudioCacheService.registerCacheMap("saved", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        send("LOAD_CACHE", "FILENAME", "saved");
        Host.runStartedServices();

        assertEquals(Arrays.asList("SAVED", "LOADED"), Host.actions(saves));
        assertTrue(service.isCached(base + "/one.mp3") && service.isCached(base + "/two.mp3"));
        // Saved file names join the same directory, so paths match those before the restart.
        assertEquals(one, service.getFilePath(base + "/one.mp3"));
        assertEquals(two, service.getFilePath(base + "/two.mp3"));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        // A file that doesn't exist ends with one ERROR broadcast and nothing else recorded.
        send("LOAD_CACHE", "FILENAME", "missing");
        Host.runStartedServices();

        assertEquals(Arrays.asList("ERROR"), Host.actions(broadcasts));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        send("LOAD_CACHE", "FILENAME", "main");
        Host.runStartedServices();
        // setPersistent true on a key not in the cache makes it count as cached.
        service.setPersistent("kept", true);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setPath("merged", "merged.mp3");
        other.setDownloaded("merged", true);
        File otherFile = service.getFileStreamPath("other");
        // writeTo stores other as a file holding one downloaded entry with path merged.mp3.
        other.writeTo(otherFile);

        Intent load = new Intent(service, AudioCacheLoader.class);
        load.putExtra(EXTRA + "FILENAME", "other");
        load.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The loader copies all its extras onto its reply, so MERGE_AND_DELETE rides on its LOADED
        // broadcast.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        // The merge deletes the other file; the checks wait for that.
        Host.await(() -> !otherFile.exists());

        assertTrue(service.isCached("kept") && service.isCached("merged"));
        // merged keeps its relative path, now joined to this service's cache directory.
        assertEquals(service.getCacheDirectory() + File.separator + "merged.mp3", service.getFilePath("merged"));
        assertTrue(service.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    @Test
    public void downloadForAnEarlierCacheIsMarkedInItsFile() throws Exception {
        String url = base + "/one.mp3";
        // The download is queued while cache "a" is current, and "b" is loaded before any service
        // runs.
        send("LOAD_CACHE", "FILENAME", "a");
        send("DOWNLOAD", "FROM_URI", url);
        send("LOAD_CACHE", "FILENAME", "b");
        broadcasts.clear();
        List<Intent> started = Host.runStartedServices();

        // An AudioCacheUpdater run records the finished download in a's file, not in b's map, and
        // the last broadcast still names the URL.
        assertTrue(started.stream().anyMatch(i -> i.getComponent().getClassName().equals(AudioCacheUpdater.class.getName())));
        AudioCacheMap a = AudioCacheMap.readFrom(service.getFileStreamPath("a"));
        assertTrue(a.isCached(url));
        assertTrue(new File(a.getFilePath(url)).exists());
        assertFalse(service.hasItem(url));
        assertEquals(url, broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(Host.actions(broadcasts).contains("DOWNLOADED"));
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterIt() throws Exception {
        // The saver starts at once; the load waits, so only one service is pending.
        send("SAVE_CACHE", "FILENAME", "first");
        send("LOAD_CACHE", "FILENAME", "second");
        Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Running the saver by hand lets the queued load for "second" start.
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        Host.idle();

        Intent loader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
        assertEquals("second", loader.getStringExtra(EXTRA + "FILENAME"));
    }
}
