/*
 * Drives the FileDownloader intent service under Robolectric against a local HTTP server, then
 * checks the files it writes and the local broadcasts it sends. setUp starts the server, whose
 * catch-all handler counts requests and records each Accept header. It answers .html paths with an
 * HTML content type, /missing paths with 404, and every other path with the fixed body. request
 * builds the start intent, and run hands it to the service and then idles the main looper so
 * queued broadcasts reach the recorded list. The cancel test instead calls onHandleIntent on its
 * own thread, so a cancel can arrive mid-transfer.
 */
package com.calvibex.unsabiodijo;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String PREFIX = "com.calvibex.unsabiodijo.FileDownloader.broadcast.";

    private String base;
    private File dir;
    private List<Intent> broadcasts;
    /**
     * Just over 2 MiB, 2,097,252 bytes; the first test expects exactly two PROGRESS broadcasts for
     * a body of this size, so changing the size may change that count.
     */
    private final byte[] body = new byte[2 * 1024 * 1024 + 100];
    private final AtomicInteger requests = new AtomicInteger();
    private final List<String> acceptHeaders = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // A distinct last byte makes a truncated or shifted copy fail the byte-for-byte
        // comparison.
        body[body.length - 1] = 9;
        base = Host.startServer();
        Host.server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // getFirst gives null when a request has no Accept header, so every request still adds
            // one entry and the list length matches the request count.
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            } else if (path.startsWith("/missing")) {
                // A length of -1 sends no body, so the client sees only the 404 status.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The Content-Length is known up front, so the client can report the full size as
            // TOTAL_BYTES.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Registered before any test code runs, so the list holds every matching broadcast in the
        // order the main looper delivered it.
        broadcasts = Host.record(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED", PREFIX + "ERROR", PREFIX + "CANCELLED");
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    private Intent request(String path, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", base + path);
        intent.putExtra("com.calvibex.unsabiodijo.extra.TO_PATH", toPath);
        return intent;
    }

    private void run(Intent intent) {
        // handleIntent runs the download on the test thread. Broadcasts are only posted to the
        // main looper, so they reach the list after Host.idle.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        Host.idle();
    }

    @Test
    public void downloadsIntoADirectoryUnderTheUrlsName() throws Exception {
        // The target is a directory, so the file is expected to take the URL's last segment,
        // track.mp3.
        Intent intent = request("/audio/track.mp3", dir.getPath());
        intent.putExtra("com.calvibex.unsabiodijo.extra.ACCEPT_HEADER", "audio/*");
        run(intent);

        File file = new File(dir, "track.mp3");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), Host.actions(broadcasts));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        // Index 2 is the second PROGRESS broadcast, which carries the final count: body.length of
        // body.length.
        Intent progress = broadcasts.get(2);
        assertEquals(body.length, progress.getLongExtra("com.calvibex.unsabiodijo.extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra("com.calvibex.unsabiodijo.extra.TOTAL_BYTES", 0));
        Intent done = broadcasts.get(3);
        assertEquals(base + "/audio/track.mp3", done.getStringExtra("com.calvibex.unsabiodijo.extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), done.getStringExtra("com.calvibex.unsabiodijo.extra.TO_PATH"));
    }

    @Test
    public void refusedContentTypeAndHttpErrorGiveErrorAndNoFile() {
        File page = new File(dir, "page.html");
        Intent intent = request("/page.html", page.getPath());
        intent.putStringArrayListExtra("com.calvibex.unsabiodijo.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        run(intent);
        File missing = new File(dir, "missing.mp3");
        run(request("/missing.mp3", missing.getPath()));

        // Each of the two runs gives DOWNLOADING and then ERROR: one for the refused text/html
        // type, one for the 404.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), Host.actions(broadcasts));
        assertFalse(page.exists());
        assertFalse(missing.exists());
    }

    @Test
    public void missingTargetIsAnInvalidParameter() {
        // A null target fails before any HTTP request, which the zero request count below
        // confirms.
        run(request("/a.mp3", null));

        assertEquals(Arrays.asList("ERROR"), Host.actions(broadcasts));
        assertEquals("Invalid parameters", broadcasts.get(0).getStringExtra("com.calvibex.unsabiodijo.extra.ERROR_MESSAGE"));
        assertEquals(0, requests.get());
    }

    @Test
    public void cancelAndRequestWithNoExtrasAreReported() throws Exception {
        Intent cancel = new Intent("com.calvibex.unsabiodijo.FileDownloader.action.CANCEL");
        // onStartCommand lets the service queue the intent itself rather than running it on the
        // test thread. The test therefore polls with Host.await until both broadcasts arrive
        // instead of idling once.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        Host.await(() -> broadcasts.size() == 2);

        assertEquals(Arrays.asList("CANCELLED", "ERROR"), Host.actions(broadcasts));
    }

    @Test
    public void existingFileIsKeptWithoutARequestUnlessOverwritten() throws Exception {
        File file = new File(dir, "kept.mp3");
        Files.write(file.toPath(), new byte[] { 1 });
        Intent intent = request("/kept.mp3", file.getPath());
        // With OVERWRITE false, the existing 1-byte file is reported as DOWNLOADED untouched and
        // the server is never contacted.
        intent.putExtra("com.calvibex.unsabiodijo.extra.OVERWRITE", false);
        run(intent);

        assertEquals(Arrays.asList("DOWNLOADED"), Host.actions(broadcasts));
        assertEquals(0, requests.get());
        assertEquals(1, file.length());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        final CountDownLatch sent = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        Host.server.createContext("/slow.mp3", exchange -> {
            // The declared length is twice what is sent before the pause, so the client is still
            // reading when the cancel arrives.
            exchange.sendResponseHeaders(200, body.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                sent.countDown();
                // Holds the connection open until the test has sent the cancel, or for 10 seconds
                // at most.
                release.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        File file = new File(dir, "slow.mp3");
        Intent intent = request("/slow.mp3", file.getPath());
        FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        // the worker thread that IntentService hands the download to
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // Waits until the first half has reached the client, so the cancel hits a running
        // download.
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.calvibex.unsabiodijo.FileDownloader.action.CANCEL");
        // The cancel names the URI of the running download.
        cancel.putExtra("com.calvibex.unsabiodijo.extra.FROM_URI", base + "/slow.mp3");
        service.onStartCommand(cancel, 0, 2);
        // Releasing the server lets the second write finish, so the handler thread does not sit
        // out its 10-second wait.
        release.countDown();
        worker.join(10000);
        // Delivers the broadcasts the worker thread posted to the main looper.
        Host.idle();

        assertTrue(Host.actions(broadcasts).contains("CANCELLED"));
        // The partly written file must be gone after the cancel.
        assertFalse(file.exists());
        assertFalse(Host.actions(broadcasts).contains("DOWNLOADED"));
    }
}
