/*
 * Lets Glide load a RemoteImageModel by reusing HttpUrlStreamLoader.UrlFetcher. The URL comes from
 * the model's document, no extra headers are sent, and the model's id is the fetcher id. Factory
 * lazily makes its own OkHttp client, separate from HttpUrlStreamLoader.Factory's client.
 */
package app.commons.lib.image.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

import app.m1x.submit.HttpClient;
import app.photo.remote.RemoteImageModel;
import okhttp3.OkHttpClient;

/**
 * Loads a server document image by opening the document's download URL.
 */
public class RemoteImageModelLoader implements StreamModelLoader<RemoteImageModel> {

    public static class Factory implements ModelLoaderFactory<RemoteImageModel, InputStream> {
        public OkHttpClient client;

        @Override
        public ModelLoader<RemoteImageModel, InputStream> build(Context context, GenericLoaderFactory factories) {
            if (client == null) {
                client = HttpClient.createClient();
            }
            return new RemoteImageModelLoader(client);
        }

        @Override
        public void teardown() {
        }
    }

    public final OkHttpClient client;

    public RemoteImageModelLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(RemoteImageModel model, int width, int height) {
        // Passing null headers makes loadData add none.
        return new HttpUrlStreamLoader.UrlFetcher(client, model.document.getUrl(), null, model.getId());
    }
}
