/*
 * Tracks whether shared external storage is mounted and writable, and picks a directory for the
 * app's files. startWatchingExternalStorage registers a receiver that refreshes the two flags. It
 * then picks the external app directory, falling back to a cache subdirectory of the internal
 * cache, and creates an imagecache folder when storage is writable. getExternalStoragePath and
 * purgeImages read the state set there, so that method must run first. stopWatchingExternalStorage
 * unregisters the same receiver.
 */
package com.galderia.sellbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ExternalStorageWatcher {
    private static final String TAG = "ExternalStorageWatcher";
    private BroadcastReceiver mExternalStorageReceiver;
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;

    private File mExternalStoragePath;

    private File mApplicationStoragePath;

    /**
     * Mounted means readable and writable, and mounted read-only means readable only. Any other
     * state clears both flags.
     */
    protected void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
    }
    
    public boolean isExternalStorageWritable() {
        return mExternalStorageWriteable;
    }        
    
    public boolean isExternalStorageReadable() {
        return mExternalStorageAvailable;
    }
    
    public void startWatchingExternalStorage(Context context) {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("test", "Storage: "+intent.getData());
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these two broadcasts refresh the flags. Any other change is noticed only on the
        // next explicit update. They carry the storage's file URI, so the filter names that scheme.
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);        
        filter.addDataScheme("file");
        context.registerReceiver(mExternalStorageReceiver, filter);
        // Reads the current state once, since the receiver fires only on later broadcasts.
        updateExternalStorageState();
        
        // Create the path. 
        mExternalStoragePath = new File(Environment.getExternalStorageDirectory(), 
                "Android/data/com.galderia.sellbase/");
        
        // When the external directory is missing and mkdirs fails, e.g. with no card mounted, the
        // path becomes null so the internal cache is tried next.
        if (!mExternalStoragePath.exists()) {
            if (!mExternalStoragePath.mkdirs()) {
                mExternalStoragePath = null;
            }
        }
        
        if (mExternalStoragePath == null) {
            mExternalStoragePath = new File(context.getCacheDir(), "cache");
            if (!mExternalStoragePath.exists()) {
                if (!mExternalStoragePath.mkdirs()) {
                    mExternalStoragePath = null;
                }
            }            
        }
        
        // getDir creates this private directory if needed. The getter returns it only when both
        // earlier paths ended up null.
        mApplicationStoragePath = context.getDir("SELL", Context.MODE_PRIVATE);
        
        // The check uses the external writable flag even when the chosen path is the internal
        // cache fallback.
        if (isExternalStorageWritable() && mExternalStoragePath != null) {
            File imagepath = new File(mExternalStoragePath, "imagecache");
            if (!imagepath.mkdirs()) {
                Log.e(TAG, "Could not create cache directory " + imagepath.getAbsolutePath());                
            }
        }
    }
    
    public File getExternalStoragePath() {
        return mExternalStoragePath != null ? mExternalStoragePath : mApplicationStoragePath; 
    }

    public void stopWatchingExternalStorage(Context context) {
        context.unregisterReceiver(mExternalStorageReceiver);
    }

    /**
     * Deletes only direct entries of the storage path. File.delete leaves non-empty directories
     * such as imagecache in place. A path that is gone or can't be listed has nothing to delete.
     */
    public void purgeImages() {
        // Also returns early when the external flag is unavailable, even if the path is the
        // internal cache fallback.
        if (!mExternalStorageAvailable || mExternalStoragePath == null)
            return;
        
        File[] pics = mExternalStoragePath.listFiles();
        if (pics == null)
            return;
        for (File file : pics) {
            file.delete();
        }
    }
}
