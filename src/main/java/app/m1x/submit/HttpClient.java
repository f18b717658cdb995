/*
 * Builds OkHttp clients from one shared base client that is created lazily. Each HttpClient gets a
 * plain copy and a second copy with a longer read timeout.
 */
package app.m1x.submit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import app.forms.util.MobileFormsUtils;

import java.util.concurrent.TimeUnit;

public class HttpClient extends BaseClient {

	// region Internal members

	public static volatile OkHttpClient client2;

	public static final MediaType jsonMimeType = MediaType.parse("application/json; charset=utf-8");

	public static final MediaType octetStreamMimeType = MediaType.parse("application/octet-stream");

	// endregion

	//region Instance Members

	public final OkHttpClient client;

	public final OkHttpClient timeoutClient;

	//endregion

	// region Client Creation

	public static OkHttpClient createClient() {

		// Double-checked locking on the volatile field makes sure the base client is built once,
		// even when several threads create clients at the same time.
		if (HttpClient.client2 == null) {
			synchronized (HttpClient.class) {
				if (HttpClient.client2 == null) {
					client2 = MobileFormsUtils.createHttpClient("M1x Android Client 3.1.0");
				}
			}
		}

		OkHttpClient client = HttpClient.client2;

		// newBuilder copies the base settings and shares its connection pool and dispatcher, so
		// each call returns a distinct client without opening separate connections.
		OkHttpClient.Builder builder = client.newBuilder();
		return builder.build();
	}

	//endregion

	public HttpClient() {

		this.client = createClient();

		// copy of the client with a timeout applied
		OkHttpClient.Builder builder = this.client.newBuilder();
		BufferConfig config = BufferConfig.getInstance();
		// flushMaxDelay is 120000 ms, so the timeout client waits up to two minutes for each read.
		builder.readTimeout(config.flushMaxDelay, TimeUnit.MILLISECONDS);
		this.timeoutClient = builder.build();
	}
}
