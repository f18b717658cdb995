package com.belroren.mcommons.image.glide;

import android.content.Context;

import app.commons.lib.image.glide.CacheSizeCalculator;
import app.commons.lib.image.glide.HttpUrlStreamLoader;
import app.commons.lib.image.glide.RemoteImageModel;
import app.commons.lib.image.glide.RemoteImageModelLoader;
import c.c.a.f_2;
import c.c.a.g_2;
import c.c.a.n.h.k.d_2;
import c.c.a.n.h.l.h_2;
import c.c.a.n.i.c_2;
import c.c.a.p.a_2;

import java.io.InputStream;

/**
 * Registers this module's cache sizes and stream loaders with the image loader during its setup.
 */
public class CustomModule implements a_2 {

    @Override
    public void a(Context context, g_2 builder) {
        // Both the bitmap pool and the memory cache are sized by one calculator built from the
        // context, so the two budgets are worked out together.
        CacheSizeCalculator calculator = new CacheSizeCalculator(context);
        int defaultBitmapPoolSize = calculator.getBitmapPoolSize();
        builder.c = new d_2(defaultBitmapPoolSize);
        builder.d = new h_2(calculator.getMemoryCacheSize());
    }

    @Override
    public void b(Context context, f_2 registry) {
        // Both model types are read as an InputStream; each registration pairs a model class with
        // the factory that opens its stream.
        registry.g(c_2.class, InputStream.class, new HttpUrlStreamLoader.Factory());
        registry.g(RemoteImageModel.class, InputStream.class, new RemoteImageModelLoader.Factory());
    }
}
