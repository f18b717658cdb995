package app.m1x.submit;

import android.content.Context;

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
	public static JobRequest.Builder buildRequest() {

		BufferConfig config = BufferConfig.getInstance();

		JobRequest.Builder builder = new JobRequest.Builder("com.belroren.comms.M1xBufferFlushJob");
		builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
		builder.setUpdateCurrent(true);
		long backoffMs = config.backoffMs;
		JobRequest.BackoffPolicy policy = JobRequest.BackoffPolicy.EXPONENTIAL;
		builder.setBackoffCriteria(backoffMs, policy);

		return builder;
	}

	@Override
	public Job.Result onRunJob(Job.Params params) {

		Context context = getContext();

		if (!M1xBufferFlushService.tryStart(context)) {
			// Reschedule until the maximum number of retries is exceeded.

			BufferConfig config = BufferConfig.getInstance();

			// With maxRetries at 13, a value of 13 still reschedules and only 14 or more gives up.
			if (params.getFailureCount() > config.maxRetries) {
				return Result.FAILURE;
			} else {
				return Result.RESCHEDULE;
			}
		}

		return Result.SUCCESS;
	}

}
