/*
 * Schedules a periodic job that runs every 15 minutes while a network is connected. Each run
 * queues a one-off buffer flush job if requests are still pending.
 */
package app.m1x.submit;

import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class BufferNetworkJob extends Job {

	/**
	 * Schedules the periodic buffer network job.
	 */
	public static void schedule(Context context) {
		// JobManager has to be created before any request can be scheduled.
		JobManager.create(context);

		JobRequest.Builder networkJob = new JobRequest.Builder("com.belroren.comms.M1xBufferNetworkJob");
		long intervalMs = TimeUnit.MINUTES.toMillis(15);
		networkJob.setPeriodic(intervalMs, intervalMs);
		networkJob.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
		// Replaces any job already scheduled under the same tag instead of adding a second one.
		networkJob.setUpdateCurrent(true);

		networkJob.build().schedule();
	}

	@Override
	public Job.Result onRunJob(Job.Params params) {
		long pendingRequests = WebServiceConsumer.getPendingRequestCount();
		if (pendingRequests > 0) {

			BufferConfig config = BufferConfig.getInstance();

			JobRequest.Builder builder = BufferFlushJob.buildRequest();

			// With the shared config, the flush runs between 10000 and 30000 ms after this run.
			builder.setExecutionWindow(config.intervalMs, config.flexIntervalMs);

			builder.build().schedule();
		}

		// Returns success whether or not a flush was queued, so the periodic schedule carries on
		// unchanged.
		return Result.SUCCESS;
	}
}
