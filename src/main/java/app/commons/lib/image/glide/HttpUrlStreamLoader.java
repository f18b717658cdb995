/*
 * Lets Glide load GlideUrl models over OkHttp. Factory hands every loader it builds the same
 * client, created on the first build unless the field was set before. Each getResourceFetcher call
 * makes a UrlFetcher. Its loadData runs a blocking request and returns the body stream, cleanup
 * closes that body, and cancel may abort the request from another thread.
 */
package app.commons.lib.image.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import app.m1x.submit.HttpClient;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads image URLs through the app's HTTP client.
 */
public class HttpUrlStreamLoader implements StreamModelLoader<GlideUrl> {

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        public OkHttpClient client;

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Assign client before the first build to supply a configured client; otherwise one is
            // created once and reused.
            if (client == null) {
                client = HttpClient.createClient();
            }
            return new HttpUrlStreamLoader(client);
        }

        @Override
        public void teardown() {
        }
    }

    /** Fetches one URL; the body stream stays open until cleanup. */
    public static class UrlFetcher implements DataFetcher<InputStream> {
        public final OkHttpClient client;
        public final String url;
        public final Map<String, String> headers;
        public final String id;
        /**
         * Volatile because cancel can run on a different thread from loadData; cancel copies it to
         * a local before the null check.
         */
        public volatile Call call;
        public ResponseBody body;

        public UrlFetcher(OkHttpClient client, String url, Map<String, String> headers, String id) {
            this.client = client;
            this.url = url;
            this.headers = headers;
            this.id = id;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            // The call is stored before execute blocks, so a cancel that arrives during the
            // request can still abort it.
            call = client.newCall(builder.build());
            Response response = call.execute();
            body = response.body();
            // Unsuccessful responses throw; for example a 404 gives "Request failed with code:
            // 404". The body is stored first, so cleanup still closes it.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Request failed with code: " + response.code());
            }
            // The stream stays open for the caller to read; it is closed only when cleanup closes
            // the body.
            return body.byteStream();
        }

        @Override
        public void cleanup() {
            // If loadData failed before a body was stored, or never ran, cleanup does nothing.
            if (body != null) {
                body.close();
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void cancel() {
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }
    }

    public final OkHttpClient client;

    public HttpUrlStreamLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // The model's cache key becomes the fetcher id, so two URLs with the same cache key share
        // an id.
        return new UrlFetcher(client, model.toStringUrl(), model.getHeaders(), model.getCacheKey());
    }
}
