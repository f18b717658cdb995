package app.m1x.submit;

import android.content.Context;

import b.v.t;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.belroren.comms.M1xBufferFlushService;

/**
 * A job which attempts to submit buffer requests and will reschedule itself upon failure.
 */
public class BufferFlushJob extends Job {

	/**
	 * Builds but does not schedule a flush job that waits for a network connection and backs off
	 * exponentially from backoffMs (30000 ms).
	 */
	public static JobRequest.b_2 buildRequest() {

		BufferConfig config = BufferConfig.getInstance();

		JobRequest.b_2 builder = new JobRequest.b_2("com.belroren.comms.M1xBufferFlushJob");
		builder.o = JobRequest.NetworkType.CONNECTED;
		builder.r = true;
		long backoffMs = config.backoffMs;
		JobRequest.BackoffPolicy policy = JobRequest.BackoffPolicy.EXPONENTIAL;
		t.j(backoffMs, "backoffMs must be > 0");
		builder.e = backoffMs;
		builder.f = policy;

		return builder;
	}

	@Override
	public Job.Result f(Job.b_2 params) {

		Context context = b();

		if (!M1xBufferFlushService.tryStart(context)) {
			// Reschedule until the maximum number of retries is exceeded.

			BufferConfig config = BufferConfig.getInstance();

			// With maxRetries at 13, a value of 13 still reschedules and only 14 or more gives up.
			if (params.a.b_4 > config.maxRetries) {
				return Result.FAILURE;
			} else {
				return Result.RESCHEDULE;
			}
		}

		return Result.SUCCESS;
	}

}
