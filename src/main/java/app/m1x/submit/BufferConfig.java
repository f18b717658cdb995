/*
 * Holds the timing, retry, threading and batching settings for buffered submit requests as one
 * lazily built instance shared across the process. All values are fixed inside getInstance and
 * copied unchanged into final fields by the private constructor, so the object cannot change once
 * published. The flush and network jobs read their settings by calling getInstance.
 */
package app.m1x.submit;

public final class BufferConfig {

	// region Instance Members

	public final long flushMinInterval;

	/**
	 * Set from maxFlushInterval (90000 ms), not from the 30000 ms maxInterval that feeds
	 * flexIntervalMs.
	 */
	public final long flushMaxInterval;

	public final long flushInitialDelay;

	public final long flushMaxDelay;

	public final boolean deleteOnFailure;

	public final int threadCount;

	public final int maxRetries;

	public final long flexIntervalMs;

	public final long intervalMs;

	public final long backoffMs;

	public final int batchSize;

	public final int maxRequestsPerFlush;

	//endregion

	// region Internal Members

	public static volatile BufferConfig instance;

	//endregion

	// region Properties

	public static BufferConfig getInstance() {
		// Double-checked locking: the volatile field makes the fully built object visible to other
		// threads, and the second null test inside the lock stops two threads that both saw null
		// from each building an instance.
		if (instance == null) {
			synchronized (BufferConfig.class) {
				if (instance == null) {

					long minInterval = 10000;
					long maxInterval = 30000;

					long maxFlushInterval = 90000;

					long minInitialDelay = 40000;
					long maxInitialDelay = 120000;

					boolean deleteOnFailure = false;
					int maxRetries = 13;

					// flushMaxRetryInterval must not be less than flushMinRetryInterval
					if (maxInterval < minInterval) {
						// Guards the interval order in case these constants change; because
						// instance is still null after the throw, the next call tries again.
						throw new IllegalArgumentException("'FlushMaxRetryInterval' needs to be greater than 'FlushMinRetryInterval'");
					}

					// Buffered Submit Request Network Job
					long flexIntervalMs = maxInterval;
					// The network job uses these as its execution window, so a flush starts
					// between 10000 and 30000 ms after it is scheduled.
					long intervalMs = minInterval;

					int threadCount = 2;

					// Buffered Submit Request Job
					long backoffMs = 30000;
					int batchSize = 6;
					int maxRequestsPerFlush = 80;

					// The constructor maps by position, not by name: minInitialDelay and
					// maxInitialDelay become flushInitialDelay and flushMaxDelay, so the argument
					// order here must match its parameter list.
					instance = new BufferConfig(
							minInterval, maxFlushInterval,
							minInitialDelay, maxInitialDelay,
							deleteOnFailure,
							threadCount, maxRetries,
							flexIntervalMs, intervalMs, backoffMs,
							batchSize,
							maxRequestsPerFlush);
				}
			}
		}

		return instance;
	}

	//endregion

	//region Private Methods

	private BufferConfig(
			long minInterval, long maxInterval,
			long minInitialDelay, long maxInitialDelay,
			boolean deleteOnFailure,
			int threadCount, int maxRetries,
			long flexIntervalMs, long intervalMs, long backoffMs,
			int batchSize,
			int maxRequestsPerFlush) {

		this.flushMinInterval = minInterval;
		this.flushMaxInterval = maxInterval;

		this.flushInitialDelay = minInitialDelay;
		this.flushMaxDelay = maxInitialDelay;

		this.deleteOnFailure = deleteOnFailure;

		this.threadCount = threadCount;
		this.maxRetries = maxRetries;

		this.flexIntervalMs = flexIntervalMs;
		this.intervalMs = intervalMs;
		this.backoffMs = backoffMs;

		this.batchSize = batchSize;
		this.maxRequestsPerFlush = maxRequestsPerFlush;
	}

	//endregion

}
