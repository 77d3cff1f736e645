/*
 * Keeps the SDK's files in two directories named evvivo, one under the app's cache dir and one
 * under its files dir, creating each when it is first reached. An instance owns the cache
 * directory and can empty it; the files directory is reached only through the static getter, and
 * prepare creates both ahead of time.
 */
package com.evvivo.common.files.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * The SDK's files: a cache directory, cleared on request, under the app's cache.
 */
public class FileStorage {

    private static final String DIRECTORY_NAME = "evvivo";

    @NonNull
    private final File cacheDirectory;

    public FileStorage(@NonNull Context context) {
        cacheDirectory = new File(context.getCacheDir(), DIRECTORY_NAME);
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
    }

    /**
     * Creates the SDK's directories ahead of its start.
     */
    public static void prepare(@NonNull Context context) {
        new FileStorage(context);
        getInternalStorageDirectory(context);
    }

    @NonNull
    public static File getInternalStorageDirectory(@NonNull Context context) {
        File folder = new File(context.getFilesDir(), DIRECTORY_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    @NonNull
    public File getCacheDirectory() {
        return cacheDirectory;
    }

    public void clearCache() {
        // self is false, so the cache directory itself stays and only its contents are removed.
        delete(cacheDirectory, false);
    }

    private static void delete(File file, boolean self) {
        // listFiles gives null for a plain file, so the recursion stops there and only the file is
        // deleted. A subdirectory is emptied before it is deleted, since a directory that still
        // holds files can't be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
