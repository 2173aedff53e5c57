/*
 * Reads the app's content providers through the application ContentResolver under Robolectric, and
 * tests one view class. Two tests read a bundled asset through FileAssetProvider by plain open,
 * typed open and query, and check the not-found message. Another writes a file where AudioCacheMap
 * places cached audio, then reads it back through FileProviderWrapper. It also checks that a path
 * climbing out with .. is refused. The last test checks that DetachingRecyclerView drops its
 * adapter and children when it leaves the window.
 */
package com.calvibex.unsabiodijo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static byte[] read(InputStream in) throws Exception {
        // The stream is closed even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetProviderServesAssetsByPath() throws Exception {
        Uri uri = Uri.parse("content://com.calvibex.unsabiodijo.FileAssetProvider/img/sample.jpg");
        // The asset file must hold exactly this text, 11 bytes including the newline.
        byte[] asset = "test asset\n".getBytes();

        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r")) {
            assertArrayEquals(asset, read(afd.createInputStream()));
        }
        try (AssetFileDescriptor afd = resolver.openTypedAssetFileDescriptor(uri, "image/*", null)) {
            assertArrayEquals(asset, read(afd.createInputStream()));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // The column order matters because the checks below read by index 0 to 2. The DATA
            // column is listed but its value is not checked.
            assertArrayEquals(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA }, cursor.getColumnNames());
            assertTrue(cursor.moveToFirst());
            assertEquals("sample.jpg", cursor.getString(0));
            assertEquals(asset.length, cursor.getLong(1));
            assertEquals("image/jpeg", cursor.getString(2));
        }
    }

    @Test
    public void missingAssetIsFileNotFound() {
        Uri uri = Uri.parse("content://com.calvibex.unsabiodijo.FileAssetProvider/img/none.jpg");
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message must include the full URI that was asked for.
            assertEquals("Unable to open file " + uri, e.getMessage());
        }
    }

    @Test
    public void fileProviderSharesCachedAudioAndNothingOutside() throws Exception {
        // Marks external storage as mounted so the external files directory, where the shared
        // files are resolved, is available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = new AudioCacheMap(1, null);
        File file = new File(cache.getDirectory(), cache.createPath("http://host/song.mp3"));
        // The cache path may include folders, so they are created before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        Uri uri = Uri.parse("content://com.calvibex.unsabiodijo.FileProviderWrapper/audio/" + file.getName());

        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, read(new FileInputStream(pfd.getFileDescriptor())));
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The type comes from the .mp3 extension of the file name.
        assertEquals("audio/mpeg", resolver.getType(uri));
        try {
            // Once made canonical, this path leads out of the shared directory, so only a
            // SecurityException passes. A successful open reaches fail(), and any other exception
            // escapes the test.
            resolver.openFileDescriptor(Uri.parse("content://com.calvibex.unsabiodijo.FileProviderWrapper/../../shared_prefs/x.xml"), "r");
            fail();
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void recyclerViewLetsGoOfItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // The adapter has no members to implement, so an empty anonymous subclass is enough.
        list.setAdapter(new RecyclerView.Adapter() {
        });
        // A child is added so the test can check that detaching removes it.
        list.addView(new View(activity));
        root.addView(list);
        // setup() shows the activity, so the list is attached before removal; without this,
        // removal would not detach it.
        assertTrue(list.isAttachedToWindow());

        root.removeView(list);

        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
