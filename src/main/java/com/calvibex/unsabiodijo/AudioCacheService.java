/*
 * Keeps one current AudioCacheMap of audio entries and runs downloads, saves and loads by starting
 * helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) with
 * intents, then reacting to their local broadcasts. Commands come in through onStartCommand or
 * through the AudioCacheApi methods reached by binding. A started download marks its key QUEUED,
 * records it in pendingUrls and raises a counter that keeps a foreground notification up.
 * Downloader broadcasts update item status and are relayed as AudioCache broadcasts. When the
 * counter drops to zero, the cache is saved if it changed and foreground mode ends. A load asked
 * for during a save waits for that save, and maps are shared by cache file name through a static
 * registry.
 */
package com.calvibex.unsabiodijo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi method delegates to currentCache and returns a neutral value once onDestroy
 * has set it to null. The four inner receivers change the service fields in response to helper
 * broadcasts, so the fields below act as a small state machine shared by the commands and the
 * receivers.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Assigned in onCreate and used by every broadcast method, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file being saved; null or "" means no save is running. startLoader reads
     * it to decide whether a load must wait, and the saver receiver only accepts results whose
     * name matches it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded; startLoader ignores a request for this same name until
     * a loader result clears it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name under which currentCache is registered, "" until a cache is selected. download stamps
     * it into every request so the receivers can tell whether a result belongs to the current
     * cache.
     */
    String currentFileName = "";
    /**
     * Holds at most one waiting load; a later request made during the same save overwrites an
     * earlier one.
     */
    private String queuedLoadFileName = "";


    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per started download and lowered on completion, cancellation or error of a
     * current or pending item. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Created lazily and set back to null when emptied, so null simply means nothing is pending;
     * isPending accounts for that.
     */
    private Set<String> pendingUrls;

    /**
     * Millisecond timestamps compared by hasChangesSinceSave. lastChangeTime moves on every status
     * change and after loads; lastSaveTime moves only when the saver reports SAVED.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheApi.StatusListener externalListener;

    /**
     * The value passed as the first constructor argument to every AudioCacheMap this service
     * creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so registered maps outlive a destroyed service instance for as long as the process
     * lives, and the public static accessors let other classes reach a map by its cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Handed to every map this service creates or adopts. A successful delete is reported as
     * DELETED; a failed one as ERROR, with the path placed in a localized message.
     */
    private AudioCacheMap.OnDeleteListener deleteListener = new AudioCacheMap.OnDeleteListener() {

        @Override
        public final void onDeleted(String fileName, String filePath, boolean success) {

            if (success) {

                broadcastDeleted(fileName, filePath);
            } else {

                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * deleteListener is declared above this field, so it is already set when this initializer
     * runs; moving it below would pass null. The statusListener is attached later, in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);

    /**
     * Every map status change passes through here. The time is stamped first so
     * hasChangesSinceSave sees the change, then it is broadcast locally and finally forwarded to
     * the optional external listener.
     */
    private AudioCacheApi.StatusListener statusBroadcaster = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver has to turn it back with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.calvibex.unsabiodijo.extra.STATUS", status.name());
            intent.putExtra("com.calvibex.unsabiodijo.extra.FILE", fileName);
            broadcaster.sendBroadcast(intent);

            if (externalListener != null) {

                externalListener.onStatusChanged(fileName, status);
            }
        }
    };


    // --- broadcast methods ---

    private void broadcastAlreadyInCache(String key, String path) {

        // Sent by download when the item is marked cached and its file exists on disk; the key
        // goes in FROM_URI and the path in TO_PATH, as for the other file events.
        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", key);
        intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Relays the downloader's DOWNLOADING event, for items that belong to the current cache only.
     */
    private void broadcastDownloading(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", key);
        intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called both from the downloader receiver and from the updater receiver, so a listener can
     * get DOWNLOADED for a key from either path.
     */
    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", key);
        intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent from the map's delete listener and from the asynchronous delete in delete().
     */
    final void broadcastDeleted(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", key);
        intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save and load events identify the cache file through FILENAME, not through FROM_URI as the
     * file events do.
     */
    private void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries no message, and FILE is set to "", so a receiver cannot tell which file failed.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; the cache file name goes in FILENAME.
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    // --- internal methods ---

    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once and reused, so every caller changes the same builder: a value set by one
        // caller, such as the progress from the last PROGRESS event, stays on the next
        // notification unless it is overwritten. The channel id "audio_cache" must match the
        // channel made in onCreate.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Counts the download and enters, or stays in, foreground under a fixed id. PROGRESS updates
     * notify with the same id, so they replace this notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(String fromUri) {

        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * A set, so adding the same key twice does nothing. download and the DOWNLOADING broadcast
     * both add the same key, while the counter is raised only once, in download.
     */
    private void addPendingUrl(String fromUri) {

        if (pendingUrls == null) {

            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(fromUri);
    }


    /**
     * Example: a change at 1000 ms and a save at 1200 ms gives false; a change at 1300 ms gives
     * true. A change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasChangesSinceSave() {

        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves currentCache under currentFileName; while that name is "", startSaver does nothing.
     */
    private void saveIfChanged() {

        if (hasChangesSinceSave()) {

            saveCache(currentFileName);
        }
    }

    /**
     * Ignores null, empty and already-loading names. During a save it only records the name;
     * otherwise it starts the loader service and marks the name as loading.
     */
    final void startLoader(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            // A load asked for while a save runs starts when that save ends.
            if (savingFileName != null && savingFileName.length() > 0) {

                // Overwrites any earlier queued name, so only the latest request gets loaded once
                // the save ends.
                queuedLoadFileName = fileName;

                return;
            }

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.calvibex.unsabiodijo.extra.FILENAME", fileName);
            // Set before the loader starts, so a repeat request for the same name is dropped until
            // a loader result clears it.
            loadingFileName = fileName;

            startService(loaderIntent);

            // When the queued name is the one starting now, the queue is emptied so the
            // save-result handlers don't start it a second time.
            if (fileName.equals(queuedLoadFileName)) {

                queuedLoadFileName = "";
            }
        }
    }

    /**
     * Refuses a second save of the name already being saved. A save of a different name replaces
     * savingFileName, so the earlier save's result broadcast no longer matches and is ignored.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Registers the map under the file name first, so getCacheMap can find it by that name
            // once the saver runs.
            AudioCacheService.registerCacheMap(fileName, cache);
            saverIntent.putExtra("com.calvibex.unsabiodijo.extra.FILENAME", fileName);
            savingFileName = fileName;

            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * If no map is registered under the name, a fresh map is registered and the loader is started
     * to fill it. Otherwise the registered map is adopted with this service's listeners; when
     * replace is true and it differs from the current map, the current map is merged into it.
     * Example: LOAD_CACHE "a" with nothing registered creates and registers an empty map, sets
     * currentFileName to "a" and starts the loader; a later LOADED for "a" calls selectCache("a",
     * true).
     */
    final void selectCache(String fileName, boolean replace) {

        AudioCacheMap requestedCache = AudioCacheService.getCacheMap(fileName);

        if (requestedCache == null) {

            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusBroadcaster;
            AudioCacheService.registerCacheMap(fileName, currentCache);
            startLoader(fileName);
        } else {

            requestedCache.deleteListener = deleteListener;
            requestedCache.statusListener = statusBroadcaster;

            if (replace && currentCache != null && requestedCache != currentCache) {

                requestedCache.merge(currentCache);
            }

            currentCache = requestedCache;
        }

        // Updated in both branches, so downloads started from now on are stamped with this name.
        currentFileName = fileName;
    }

    /**
     * Always saves currentCache, even when fileName differs from currentFileName.
     */
    final void saveCache(String fileName) {

        startSaver(fileName, currentCache);
    }

    /**
     * Handles the five FileDownloader actions, tested one after another with no else; an intent
     * has a single action, so at most one block runs. An event counts if it was stamped with the
     * current cache name or if the current map holds its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isForCurrentCache = false;

            String extraAudioCacheFilename = intent.getStringExtra("com.calvibex.unsabiodijo.extra.AUDIO_CACHE_FILENAME");

            // The name was stamped when the download started, so this is false for a download
            // begun before the cache was switched.
            if (extraAudioCacheFilename != null && extraAudioCacheFilename.equals(currentFileName)) {

                isForCurrentCache = true;
            }

            if ("com.calvibex.unsabiodijo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUrl = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {

                    // An event for another cache whose URL the current map also holds still
                    // updates the current map.
                    if (isForCurrentCache || currentCache.hasItem(fromUrl)) {

                        String toPath = intent.getStringExtra("com.calvibex.unsabiodijo.extra.TO_PATH");

                        currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);

                        // Adds the key to the pending set even for downloads not started by this
                        // service instance.
                        addPendingUrl(fromUrl);

                        broadcastDownloading(fromUrl, toPath);
                    }
                }
            }

            if ("com.calvibex.unsabiodijo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUrl = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isForCurrentCache || currentCache.hasItem(fromUrl)) {

                        String toPath = intent.getStringExtra("com.calvibex.unsabiodijo.extra.TO_PATH");

                        // The downloaded flag is set before the status change, so a status
                        // listener already sees the item as downloaded.
                        currentCache.setDownloaded(fromUrl, true);
                        currentCache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY", false);

                        if (autoplay) {

                            // The PendingIntent is fired only when AUTOPLAY is true; a cancelled
                            // one is ignored so the bookkeeping below still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Must be computed before the key is removed from the pending set, because
                        // isPending is false after that removal.
                        boolean decrementCount = isForCurrentCache || isPending(fromUrl);

                        if (pendingUrls != null) {

                            pendingUrls.remove(fromUrl);

                            if (pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUrl, toPath);

                        // At zero the count is clamped, the cache is saved if it changed, and
                        // foreground mode ends, with true also removing the notification.
                        if (decrementCount) {

                            activeDownloadCount -= 1;

                            if (activeDownloadCount <= 0) {

                                activeDownloadCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // let the updater mark the item as downloaded in the cache file the download was started for

                    if (!isForCurrentCache) {

                        // Runs even when the current map also holds the URL, so both the current
                        // map and the cache file the download was stamped with get marked.
                        String toPath = intent.getStringExtra("com.calvibex.unsabiodijo.extra.TO_PATH");

                        if (extraAudioCacheFilename != null && fromUrl != null && toPath != null && !extraAudioCacheFilename.isEmpty() && !fromUrl.isEmpty() && !toPath.isEmpty()) {

                            // Copies every extra of the downloader broadcast, including AUTOPLAY
                            // and AUTOPLAY_INTENT, then sets the cache name, KEY and PATH
                            // explicitly. AudioCacheUpdaterReceiver handles the updater's answer.
                            Intent updateIntent = new Intent("com.calvibex.unsabiodijo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {

                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.calvibex.unsabiodijo.extra.AUDIO_CACHE_FILENAME", extraAudioCacheFilename);
                            updateIntent.putExtra("com.calvibex.unsabiodijo.extra.KEY", fromUrl);
                            updateIntent.putExtra("com.calvibex.unsabiodijo.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.calvibex.unsabiodijo.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUrl = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isForCurrentCache || currentCache.hasItem(fromUrl)) {

                        long progressBytes = intent.getLongExtra("com.calvibex.unsabiodijo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.calvibex.unsabiodijo.extra.TOTAL_BYTES", 0);

                        String workingFilePath = intent.getStringExtra("com.calvibex.unsabiodijo.extra.TO_PATH");

                        String filename = "";

                        // Keeps the last path segment, trying '/' first and then '\'. Examples:
                        // "/data/a/song.mp3" gives "song.mp3", "C:\x\b.mp3" gives "b.mp3", and a
                        // path with neither gives the whole string.
                        if (workingFilePath != null) {

                            char fileSeparator = '/';
                            int separatorIndex = workingFilePath.lastIndexOf(fileSeparator);

                            if (separatorIndex < 0) {

                                fileSeparator = '\\';
                                //noinspection ConstantConditions
                                separatorIndex = workingFilePath.lastIndexOf(fileSeparator);
                            }

                            filename = workingFilePath;

                            if (separatorIndex >= 0) {

                                filename = filename.substring(separatorIndex + 1);
                            }
                        }

                        // NotificationCompat's setProgress takes ints, hence the casts. When both
                        // extras are missing, the values are 0 and 0, and setProgress(0, 0, false)
                        // shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification
                        // itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.calvibex.unsabiodijo.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUrl = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isForCurrentCache || currentCache.hasItem(fromUrl)) {

                        // Besides the status change, which is broadcast as STATUS_CHANGE, a
                        // cancelled download gets no separate relay broadcast.
                        currentCache.setStatus(fromUrl, CacheItem.Status.CANCELLED);

                        // The count is lowered only for the current cache's downloads or pending
                        // keys, matching the increment in download.
                        if (isForCurrentCache || isPending(fromUrl)) {

                            if (pendingUrls != null) {

                                pendingUrls.remove(fromUrl);

                                if (pendingUrls.isEmpty()) {

                                    pendingUrls = null;
                                }
                            }

                            activeDownloadCount -= 1;

                            if (activeDownloadCount <= 0) {

                                activeDownloadCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.calvibex.unsabiodijo.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUrl = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");

                if (fromUrl != null && fromUrl.length() > 0) {

                    if (isForCurrentCache || currentCache.hasItem(fromUrl)) {

                        currentCache.setStatus(fromUrl, CacheItem.Status.ERROR);

                        String msg = intent.getStringExtra("com.calvibex.unsabiodijo.extra.ERROR_MESSAGE");
                        // A relayed error with a message carries no FILE extra; without a message,
                        // broadcastError sends FILE as "".
                        if (msg != null && msg.length() > 0) {

                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.calvibex.unsabiodijo.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.calvibex.unsabiodijo.extra.ERROR_MESSAGE", msg);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {

                            broadcastError();
                        }

                        if (isForCurrentCache || isPending(fromUrl)) {

                            if (pendingUrls != null) {

                                pendingUrls.remove(fromUrl);

                                if (pendingUrls.isEmpty()) {

                                    pendingUrls = null;
                                }
                            }

                            activeDownloadCount -= 1;

                            if (activeDownloadCount <= 0) {

                                activeDownloadCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFileName, so a result from an older save that another save
     * replaced is dropped. SAVED, CANCELLED and ERROR each clear the save and start any queued
     * load; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // Only a successful save moves lastSaveTime, so after a cancelled or failed
                    // save the changes still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Must be cleared before startLoader runs; otherwise startLoader would see a
                    // save still running and just queue the name again.
                    savingFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {

                        startLoader(queuedLoadFileName);

                        // Also clears the queue in the case where startLoader skipped the name,
                        // for example because it was already loading.
                        queuedLoadFileName = "";
                    }
                }

                return;
            }

            if ("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {

                        startLoader(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }

                return;
            }

            if ("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastError();
                    savingFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {

                        startLoader(queuedLoadFileName);

                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's answers to SET_DOWNLOADED requests, always keyed by KEY. SAVED fires
     * the autoplay intent and broadcasts DOWNLOADED. For a key still pending, which is how
     * downloads begun before a cache switch are finally counted, every answer also clears the key
     * and lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Any other action ends handling here, before the extras are read.
            if (!"com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.SAVED".equals(action) && !"com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.CANCELLED".equals(action) && !"com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                return;
            }

            String key = intent.getStringExtra("com.calvibex.unsabiodijo.extra.KEY");

            if (key != null && key.length() > 0) {

                if ("com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                    String path = intent.getStringExtra("com.calvibex.unsabiodijo.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY", false);

                    if (autoplay) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {

                            try {

                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // A key that is not pending only gets the DOWNLOADED broadcast; the counter is
                    // left alone.
                    if (isPending(key)) {

                        if (pendingUrls != null) {

                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloadCount -= 1;

                        if (activeDownloadCount <= 0) {

                            activeDownloadCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {

                        broadcastDownloaded(key, path);
                    }

                    return;
                }

                // Cancelled or failed updates send no broadcast of their own; only the pending
                // bookkeeping runs.
                if ("com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.CANCELLED".equals(action) || "com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                    if (isPending(key)) {

                        if (pendingUrls != null) {

                            pendingUrls.remove(key);

                            if (pendingUrls.isEmpty()) {

                                pendingUrls = null;
                            }
                        }

                        activeDownloadCount -= 1;

                        if (activeDownloadCount <= 0) {

                            activeDownloadCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                    return;
                }
            }
        }
    }

    /**
     * Handles loader results. A load flagged MERGE_AND_DELETE folds another cache file into the
     * current one and removes that file; a plain load is applied only if its name is still the
     * current cache name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                boolean merged = false;

                String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

                if (intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.MERGE_AND_DELETE", false)) {

                    // A merge load of the current file itself is ignored, as otherwise the file
                    // now in use would be deleted.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                        AudioCacheMap requestedCache = AudioCacheService.getCacheMap(fileName);

                        if (requestedCache != null) {

                            requestedCache.deleteListener = deleteListener;
                            requestedCache.statusListener = statusBroadcaster;

                            // The current map is merged into the loaded map, and the loaded map
                            // then takes over under currentFileName. While currentFileName is "",
                            // registerCacheMap skips that registration.
                            if (requestedCache != currentCache && currentCache != null) {

                                requestedCache.merge(currentCache);
                            }

                            currentCache = requestedCache;
                            AudioCacheService.registerCacheMap(currentFileName, currentCache);

                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The delete runs asynchronously, and its result is
                            // ignored.
                            File cacheFile = AudioCacheService.this.getFileStreamPath(fileName);
                            String cacheFilePath = cacheFile.getAbsolutePath();

                            if (cacheFile.exists()) {

                                new FileDeleter(new FileDeleter.OnFileDeletedListener() {

                                    @Override
                                    public final void onFileDeleted(boolean success) {
                                    }
                                }).execute(cacheFilePath);
                            }

                            // Records a "notfound_" flag for the merged file and drops its
                            // registry entry, so the name no longer resolves to the map now in
                            // use.
                            markNotFound(AudioCacheService.this, fileName);

                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {

                                cacheMaps.remove(fileName);
                            }

                            merged = true;
                        }
                    }

                    if (merged) {

                        // Stamping a change makes the next saveIfChanged write the merged content
                        // under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }

                    return;
                }

                if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {

                    // With replace true, entries the current map gained while the load ran are
                    // merged into the loaded map if the registry now holds a different map under
                    // this name.
                    selectCache(fileName, true);

                    if (fileName.equals(queuedLoadFileName)) {

                        queuedLoadFileName = "";
                    }

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // loadingFileName is cleared on this path only when the loaded name is the
                    // current one.
                    loadingFileName = "";
                }
            }

            if ("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

                // A merge load whose file is missing only records the flag; no error is broadcast,
                // and loadingFileName is left untouched.
                if (intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, fileName);

                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }

            // Every action other than ERROR ends here, so the earlier blocks need no return of
            // their own.
            if (!"com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                return;
            }

            String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

            // Errors in merge loads are dropped without a broadcast.
            if (intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.MERGE_AND_DELETE", false)) {

                return;
            }

            if (fileName != null && fileName.equals(loadingFileName)) {

                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * The broadcaster must exist before anything else can broadcast. The channel is created on API
     * 26 and later with the id the builder uses. Each receiver is registered only if its field is
     * still null, so it is never registered twice.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channel Setup
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviours after this.
            notificationManager.createNotificationChannel(notificationChannel);
        }


        // The field initializer may have been replaced, or the map may be the shared EMPTY
        // instance; a real map is needed before the listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {

            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // A map made by the field initializer has no status listener until this line.
        currentCache.statusListener = statusBroadcaster;


        if (downloaderReceiver == null) {

            IntentFilter downloadFilter = new IntentFilter("com.calvibex.unsabiodijo.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.calvibex.unsabiodijo.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {

                broadcaster.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter saverFilter = new IntentFilter("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.calvibex.unsabiodijo.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                broadcaster.registerReceiver(saverReceiver, saverFilter);

                // Starts with no save running, so the first startLoader call is not queued.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.calvibex.unsabiodijo.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcaster.registerReceiver(loaderReceiver, loaderFilter);

                // Starts with no load running, so the first load of any name is allowed.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter updaterFilter = new IntentFilter("com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.calvibex.unsabiodijo.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Every branch returns START_NOT_STICKY; in that mode the system does not restart the service
     * with a null intent after a kill, and the code reads intent and action without null checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only brings the service up, with onCreate registering the receivers.
        if (action.equals("com.calvibex.unsabiodijo.AudioCache.action.START")) {

            return START_NOT_STICKY;
        }

        if (action.equals("com.calvibex.unsabiodijo.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

            // An empty name falls back to the current cache name; if both are empty, startSaver
            // ignores the request.
            if (fileName == null || fileName.length() == 0) {

                if (currentFileName != null && currentFileName.length() > 0) {

                    fileName = currentFileName;
                }
            }

            boolean ifChanged = intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, the save is skipped when nothing changed after the last
            // successful save.
            if (!ifChanged || hasChangesSinceSave()) {

                saveCache(fileName);
            }

            return START_NOT_STICKY;
        }

        if (action.equals("com.calvibex.unsabiodijo.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {

                if (currentFileName != null && currentFileName.length() > 0) {

                    fileName = currentFileName;
                }
            }

            if (fileName != null && fileName.length() > 0) {

                // replace is false here, so switching to an already registered map does not merge
                // the current map into it.
                selectCache(fileName, false);
            }

            return START_NOT_STICKY;
        }

        // Accepted but changes nothing.
        if (action.equals("com.calvibex.unsabiodijo.AudioCache.action.SET_ITEM")) {

            return START_NOT_STICKY;
        }

        if (action.equals("com.calvibex.unsabiodijo.AudioCache.action.DOWNLOAD")) {

            String fromUrl = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY_INTENT");

            download(fromUrl, overwrite, autoplay, autoplayIntent);

            return START_NOT_STICKY;
        }

        if (action.equals("com.calvibex.unsabiodijo.AudioCache.action.DELETE")) {

            String fromUrl = intent.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI");

            delete(fromUrl);

            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder wrapping this service on each call.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no helper result can change state while the service
        // tears down.
        if (downloaderReceiver != null) {

            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {

            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {

            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is nulled, because startSaver saves currentCache.
        saveIfChanged();

        if (currentCache != null) {

            // The map may still sit in the static registry; detaching the listeners stops it from
            // calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    /**
     * Only defers to the superclass; removing the task neither saves nor stops anything here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only defers to the superclass; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    // ==============================================================================
    // AUDIO CACHE INTERFACE IMPLEMENTATION
    // ==============================================================================

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A key already pending returns true at once, before the counter is touched, so duplicate
        // requests don't hold the foreground state longer.
        if (isPending(key)) {

            return true;
        }

        // Built before the checks, so it is built even when no download starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (currentCache != null && key != null && key.length() > 0) {

            // If overwrite is false and the file exists, the item just becomes READY. If the map
            // says cached but the file is gone, the code falls through and downloads again.
            if (!overwrite && currentCache.isCached(key)) {

                // an entry whose file exists is treated as completely downloaded:

                String toPath = currentCache.getFilePath(key);

                File saveToFile = new File(toPath);

                if (saveToFile.exists()) {

                    currentCache.setStatus(key, CacheItem.Status.READY);

                    broadcastAlreadyInCache(key, toPath);

                    return true;
                }
            }

            // Returns false with no status change when storage is unavailable, the same as for a
            // null or empty key or a missing map.
            if (StorageChecker.isAvailable()) {

                // Only a started download increments the counter; its completion, cancellation or
                // error decrements it.
                showForegroundNotification(notification);

                currentCache.setStatus(key, CacheItem.Status.QUEUED);

                // The directory is created before the path is made and stored; the result of
                // mkdirs is ignored.
                new File(currentCache.getDirectory()).mkdirs();

                String partialPath = currentCache.createPath(key);

                currentCache.setPath(key, partialPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", key);
                // Read back after setPath, so the downloader writes to the path just stored in the
                // map.
                intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("com.calvibex.unsabiodijo.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY", autoplay);
                // This stamp is what the receivers compare with currentFileName to decide
                // isForCurrentCache.
                intent.putExtra("com.calvibex.unsabiodijo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.calvibex.unsabiodijo.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {

                    intent.putExtra("com.calvibex.unsabiodijo.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets false here; the overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                intent.putExtra("com.calvibex.unsabiodijo.extra.OVERWRITE", false);
                ArrayList<String> blacklist = new ArrayList<>();
                blacklist.add("text/html");
                // Sent to the downloader as its list of unacceptable MIME types.
                intent.putStringArrayListExtra("com.calvibex.unsabiodijo.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

                startService(intent);

                // Added only after the service start, and only on this path, where the counter was
                // also raised.
                addPendingUrl(key);

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean enqueueDownload(String key) {
        // A plain enqueue: the cached shortcut applies, with no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    @Override
    public final boolean delete(final String fileName) {

        // Returns true for any cached key while storage is available, even when the stored path is
        // empty and nothing is done.
        if (currentCache != null && fileName != null && fileName.length() > 0 && StorageChecker.isAvailable() && currentCache.isCached(fileName)) {

            final String path = currentCache.getFilePath(fileName);

            if (path != null && path.length() > 0) {

                File file = new File(path);

                if (file.exists()) {

                    // Captured so the callback updates the map that held the file, not whichever
                    // map is current when it fires.
                    final AudioCacheMap cache = currentCache;

                    new FileDeleter(new FileDeleter.OnFileDeletedListener() {

                        // This runs after the asynchronous delete finishes, so it updates the map
                        // that held the file, even if the cache was switched or the service
                        // destroyed meanwhile.
                        @Override
                        public final void onFileDeleted(final boolean success) {

                            if (success) {

                                cache.setDownloaded(fileName, false);
                                cache.setStatus(fileName, CacheItem.Status.READY);

                                broadcastDeleted(fileName, path);
                            } else {

                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {

                    // With no file on disk, the flags are reset at once and no DELETED broadcast
                    // is sent.
                    currentCache.setDownloaded(fileName, false);
                    currentCache.setStatus(fileName, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final boolean isCached(String key) {

        // Like the other getters below, falls back to a neutral value when currentCache is null,
        // which is the state after onDestroy.
        if (currentCache != null) {

            return currentCache.isCached(key);
        }

        return false;
    }

    @Override
    public final CacheItem getItem(String key) {

        if (currentCache != null) {

            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }


    @Override
    public final boolean hasItem(String key) {

        if (currentCache != null) {

            return currentCache.hasItem(key);
        }

        return false;
    }

    /**
     * Returns the file path.
     */
    @Override
    public final String getFilePath(String key) {

        if (currentCache != null) {

            return currentCache.getFilePath(key);
        }

        return "";
    }

    /**
     * Returns the partial file path.
     */
    @Override
    public final String getPartialPath(String key) {

        if (currentCache != null) {

            return currentCache.getPartialPath(key);
        }

        return "";
    }

    /**
     * Returns the cache directory
     */
    @Override
    public final String getCacheDirectory() {

        if (currentCache != null) {

            return currentCache.getDirectory();
        }

        return "";
    }

    // ======================================================
    // ======================================================

    @Override
    public final void setPersistent(String key, boolean persistent) {

        // Persistence is stored through the downloaded flag, so setPersistent(key, false) also
        // clears a downloaded mark.
        if (currentCache != null) {

            currentCache.setDownloaded(key, persistent);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.Status status) {

        if (currentCache != null) {

            // Goes to the map's setter; any change this map reports through its statusListener
            // comes back through statusBroadcaster.
            currentCache.setStatus(key, status);

        }
    }

    @Override
    public final void setProgress(String key, int progress) {

        if (currentCache != null) {

            // Changes only the map's progress value; unlike the PROGRESS broadcast, the
            // notification is left alone.
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {

        if (currentCache != null) {

            // Sets both values through one call on the map.
            currentCache.setProgressAndStatus(key, progress, status);

        }
    }


    // ==============================================================================
    // AUDIOCACHE CACHE MAP
    // ==============================================================================

    public static void registerCacheMap(String cacheFileName, AudioCacheMap cache) {

        // Null and empty names are ignored. A null cache removes the entry, and that branch is
        // needed because ConcurrentHashMap rejects null values.
        if (cacheFileName != null && cacheFileName.length() > 0) {

            if (cacheMaps == null) {

                cacheMaps = new ConcurrentHashMap<>();
            }


            if (cacheMaps != null) {

                if (cache != null) {

                    cacheMaps.put(cacheFileName, cache);
                } else {

                    cacheMaps.remove(cacheFileName);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String cacheFileName) {

        // Returns null for an empty name, before the first registration, or when nothing is
        // registered under the name.
        if (cacheFileName != null && cacheFileName.length() > 0) {

            if (cacheMaps != null) {

                return cacheMaps.get(cacheFileName);
            }
        }

        return null;
    }

    private static void markNotFound(Context context, String fileName) {

        // Writes the boolean "notfound_" plus the file name into the private preferences file
        // "AudioCacheService"; apply stores it asynchronously.
        if (fileName != null && fileName.length() > 0) {

            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {

                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {

                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
}
