package com.belroren.mcommons.image;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import app.photo.ReloadRunnable;

import com.belroren.mcommons.module.AbstractMCommonsModule;

public class ImageModule extends AbstractMCommonsModule {
    @Override
    public void init() {
        // Posting to the main looper makes the call run on the main thread, whatever thread init
        // runs on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Glide.get(ImageModule.this.app).clearMemory();
            }
        });
    }

    // Clears the disk cache on a worker thread
    @Override
    public void start() {
        final Glide imageLoader = Glide.get(ImageModule.this.app.getApplicationContext());
        // clearDiskCache must run off the main thread, and the data-clearing screens call this on
        // it, so the clear runs on a worker thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                imageLoader.clearDiskCache();
                // The reload runs on the main thread after the cache has been cleared.
                new Handler(Looper.getMainLooper()).post(new ReloadRunnable(imageLoader));
            }
        });
    }

    @Override
    public String getModuleName() {
        return "GlideImageModule";
    }
}
