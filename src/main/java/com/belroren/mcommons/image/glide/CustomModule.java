/*
 * Configures Glide when this module is loaded. applyOptions sets an LRU bitmap pool and an LRU
 * memory cache, both sized from MemorySizeCalculator's figures for the device. registerComponents
 * adds factories so that GlideUrl and RemoteImageModel models are both loaded as InputStreams.
 */
package com.belroren.mcommons.image.glide;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import app.commons.lib.image.glide.HttpUrlStreamLoader;
import app.photo.remote.RemoteImageModel;
import app.commons.lib.image.glide.RemoteImageModelLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

public class CustomModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The calculator derives both sizes from the device's memory and screen, so the two caches
        // scale per device instead of using fixed byte counts.
        MemorySizeCalculator calculator = new MemorySizeCalculator(context);
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        builder.setBitmapPool(new LruBitmapPool(defaultBitmapPoolSize));
        builder.setMemoryCache(new LruResourceCache(calculator.getMemoryCacheSize()));
    }

    @Override
    public void registerComponents(Context context, Glide registry) {
        // Plain GlideUrl models are fetched through the HttpUrlStreamLoader factory.
        registry.register(GlideUrl.class, InputStream.class, new HttpUrlStreamLoader.Factory());
        // Lets a RemoteImageModel be passed straight to Glide as a load source.
        registry.register(RemoteImageModel.class, InputStream.class, new RemoteImageModelLoader.Factory());
    }
}
