package com.talrotix.orabisamuliharda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: marks KEY downloaded at PATH
 * in the cache named AUDIO_CACHE_FILENAME and writes that cache's file. Runs as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, without the foreground notification.
        if (intent == null || !"com.talrotix.orabisamuliharda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        AudioCacheSaver.startForeground(this, 2);
        String filename = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.talrotix.orabisamuliharda.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            // A registered map is changed in place, so the service sees the update. Otherwise the
            // file is read, changed and written back without being registered.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                map = AudioCacheMap.read(file);
            // Path and saved come before the status, so a status listener already sees both set on
            // a DOWNLOADED item.
            map.setItemPath(url, intent.getStringExtra("com.talrotix.orabisamuliharda.extra.PATH"));
            map.setItemSaved(url, true);
            map.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException ex) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.talrotix.orabisamuliharda.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets KEY, PATH and the cache name
        // back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
