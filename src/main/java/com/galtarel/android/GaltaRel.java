/*
 * Sets up process-wide services when the application starts, before any activity runs. It
 * configures and initialises the Universal Image Loader singleton. Depending on a user preference,
 * it launches a background task that removes old flyers. It then asks the location manager for a
 * fresh location and logs the app version.
 */
package com.galtarel.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galtarel.android.asynctasks.OldFlyersRemoverTask;
import com.galtarel.android.utils.DebugUtility;
import com.galtarel.android.utils.MyLocationManager;
import com.galtarel.android.utils.VersionManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class GaltaRel extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Default display options for every load that does not pass its own: decoded images are
        // kept in memory and downloads are kept on disc.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .build();

        // Three loader threads at priority 4 (one below NORM_PRIORITY's 5) handle requests in
        // arrival order. The LRU memory cache holds 2 * 1024 * 1024 = 2,097,152 bytes. The disc
        // cache is bounded to 50 MiB and 100 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100)
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .imageDecoder(new BaseImageDecoder())
                .build();

        // The singleton has to be initialised before any screen loads images through it, and
        // Application.onCreate runs ahead of every activity.
        ImageLoader.getInstance().init(config);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        DebugUtility.showLog("____APP STARTED____");
        
        // The preference defaults to true, so the cleanup task runs until the user turns the
        // setting off.
        if (sharedPrefs.getBoolean("delete_old_flyers", true)) {
        	DebugUtility.showLog("flyer auto deletion enabled, going to check");
            new OldFlyersRemoverTask().execute();
        }

        // Failures from the location manager are only printed, so startup carries on without a
        // location update.
        try {
            MyLocationManager locationManager = MyLocationManager.getInstance(getApplicationContext());
            locationManager.updateLocation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DebugUtility.showLog(VersionManager.getAppVersion(this));
    }
}
