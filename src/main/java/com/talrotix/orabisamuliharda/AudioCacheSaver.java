package com.talrotix.orabisamuliharda;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder, and broadcasts SAVED or ERROR. Runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the foreground notification that a service started with startForegroundService owes,
     * on the channel that AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // Comes before any work, since a service started with startForegroundService must call
        // startForeground soon. Id 1 here and 2 in AudioCacheUpdater give each its own
        // notification.
        startForeground(this, 1);
        String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.FILENAME");
        String result = "SAVED";
        // Only a registered map can be saved. A missing one is reported as ERROR, like a failed
        // write.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        try {
            if (map == null)
                throw new IOException("no cache named " + filename);
            // write holds the map's lock, so updates to it wait until the file is written.
            map.write(getFileStreamPath(filename));
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.talrotix.orabisamuliharda.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.talrotix.orabisamuliharda.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
