package com.calvibex.unsabiodijo;

import android.os.Environment;

final class StorageChecker {

    /**
     * True when external storage is mounted for writing.
     */
    static boolean isAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
