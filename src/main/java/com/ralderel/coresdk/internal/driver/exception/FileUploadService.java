/*
 * Android started service that appends the data URI of each start intent to a list held for the
 * service's lifetime. It refuses binding and asks to be recreated after being killed.
 */
package com.ralderel.coresdk.internal.driver.exception;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class FileUploadService extends Service
{
    private static final String TAG = FileUploadService.class.getSimpleName();
    private List<Uri> pendingUris;


    @Override
    public void onCreate()
    {
        this.pendingUris = new ArrayList<>();
    }

    @Override
    public void onDestroy()
    {
        // The list exists only between onCreate() and onDestroy(); a recreated service starts with
        // a new empty list.
        this.pendingUris = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service is used only through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart after the system killed the service brings no intent and no URI.
        if (intent == null) {
            return START_STICKY;
        }
        Uri uri = intent.getData();
        // An intent without data adds a null entry to the list.
        this.pendingUris.add(intent.getData());

        return START_STICKY;
    }
}
