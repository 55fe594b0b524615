package com.talrotix.orabisamuliharda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder, registers its map with AudioCacheService under
 * the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
        String result = "LOADED";
        try {
            // A missing file gives FILE_NOT_FOUND and registers nothing. An unreadable or foreign
            // file gives ERROR, because read wraps class errors in IOException.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.talrotix.orabisamuliharda.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
        // Passed through unchanged, and false when absent, so the receiver knows what to do with
        // the loaded map.
        broadcast.putExtra("com.talrotix.orabisamuliharda.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.talrotix.orabisamuliharda.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
