package app.m1x.submit;

import i.t;
import i.u;

import app.forms.util.MobileFormsUtils;

import java.util.concurrent.TimeUnit;

public class HttpClient extends BaseClient {

	// region Internal members

	public static volatile u client2;

	public static final t jsonMimeType = t.b("application/json; charset=utf-8");

	public static final t octetSteamMimeType = t.b("application/octet-stream");

	// endregion

	//region Instance Members

	public final u client;

	public final u timeoutClient;

	//endregion

	// region Client Creation

	public static u createClient() {

		// Double-checked locking on the volatile client2 builds the shared client only once per
		// process.
		if (HttpClient.client2 == null) {
			synchronized (HttpClient.class) {
				if (HttpClient.client2 == null) {
					client2 = MobileFormsUtils.buildHttpClient("M1x Android Client 3.1.0");
				}
			}
		}

		u client = HttpClient.client2;

		// Each call builds a new client from the shared one rather than returning client2 itself.
		u.b_2 builder = new u.b_2(client);
		return new u(builder);
	}

	//endregion

	public HttpClient() {

		this.client = createClient();

		// copy of the client with a timeout applied
		u.b_2 builder = new u.b_2(this.client);
		BufferConfig config = BufferConfig.getInstance();
		// flushMaxDelay is 120000 ms, two minutes.
		builder.z = i.d0.c_2.d("timeout", config.flushMaxDelay, TimeUnit.MILLISECONDS);
		this.timeoutClient = new u(builder);
	}
}
