package app.m1x.submit;

import android.content.Context;

import b.v.t;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * Periodic job that queues a flush job whenever buffered requests are pending.
 */
public class BufferNetworkJob extends Job {

	/**
	 * Schedules the periodic buffer network job.
	 */
	public static void schedule(Context context) {
		c.f.a.a.f_2.d(context);

		JobRequest.b_2 networkJob = new JobRequest.b_2("com.belroren.comms.M1xBufferNetworkJob");
		// Fifteen minutes is 900000 ms.
		long intervalMs = TimeUnit.MINUTES.toMillis(15);
		t.h(intervalMs, JobRequest.e(), Long.MAX_VALUE, "intervalMs");
		networkJob.g = intervalMs;
		c.f.a.a.b_2.a();
		t.h(intervalMs, JobRequest.j, networkJob.g, "flexMs");
		networkJob.h = intervalMs;
		networkJob.o = JobRequest.NetworkType.CONNECTED;
		networkJob.r = true;

		networkJob.a().h();
	}

	@Override
	public Job.Result f(Job.b_2 params) {
		// With nothing pending nothing is scheduled, and the job reports SUCCESS either way.
		long pendingRequests = WebServiceConsumer.getPendingRequestCount();
		if (pendingRequests > 0) {

			BufferConfig config = BufferConfig.getInstance();

			JobRequest.b_2 builder = BufferFlushJob.buildRequest();

			// From BufferConfig these are 10000 ms and 30000 ms.
			builder.b(config.intervalMs, config.flexIntervalMs);

			builder.a().h();
		}

		return Result.SUCCESS;
	}
}
