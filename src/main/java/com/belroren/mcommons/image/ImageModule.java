package com.belroren.mcommons.image;

import android.os.Handler;
import android.os.Looper;

import c.c.a.f_2;
import c.c.a.t.h_2;

import com.belroren.mcommons.module.AbstractMCommonsModule;

public class ImageModule extends AbstractMCommonsModule {
    @Override
    public void init() {
        // Posting to the main looper makes the call run on the main thread, whatever thread init
        // runs on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                f_2.e(ImageModule.this.app).d();
            }
        });
    }

    // Clears the disk cache; only allowed off the main thread
    @Override
    public void start() {
        f_2 imageLoader = f_2.e(ImageModule.this.app.getApplicationContext());
        // The check comes before the clear, so nothing is cleared from the wrong thread.
        if (!h_2.f()) {
            throw new IllegalArgumentException("YOu must call this method on a background thread");
        }
        imageLoader.b.g.a().clear();
        // The reload runs on the main thread after the cache has been cleared.
        new Handler(Looper.getMainLooper()).post(new ReloadRunnable(imageLoader));
    }

    @Override
    public String getModuleName() {
        return "GlideImageModule";
    }
}
