package com.belroren.comms;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.m1x.submit.ApiResponseBody;
import app.m1x.submit.BufferConfig;
import app.m1x.submit.BufferDatabase;
import app.m1x.submit.BufferFlushJob;
import app.m1x.submit.WebServiceConsumer;
import app.m1x.submit.api.ApiException;

import com.evernote.android.job.JobManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends the requests of the outbound buffer (table Submit_Requests) in the order they were stored.
 * A sent request is removed once it succeeded or failed for good; a failure that may pass later
 * (offline, no reply, a server error, or a session error while the session is to be renewed) stops
 * the flush and leaves that request and the ones after it for the next try.
 */
public final class M1xBufferFlushService {

    private static final String LOGGING_TAG = "M1xBufferHelper";

    private static final String FLUSH_JOB_TAG = "com.belroren.comms.M1xBufferFlushJob";

    private static final AtomicBoolean flushing = new AtomicBoolean(false);

    private M1xBufferFlushService() {
    }

    /**
     * Schedules a flush job to run once the network is available.
     */
    public static void schedule(Context context) {
        final BufferConfig config = BufferConfig.getInstance();
        JobManager.create(context);
        BufferFlushJob.buildRequest()
                .setExecutionWindow(config.intervalMs, config.flexIntervalMs)
                .build()
                .schedule();
    }

    /**
     * Cancels the scheduled flush jobs.
     */
    public static void cancel(Context context) {
        JobManager.create(context).cancelAllForTag(FLUSH_JOB_TAG);
    }

    /**
     * Flushes the buffer now. False means some requests are still waiting and the flush should be
     * tried again later.
     */
    public static boolean tryStart(Context context) {
        if (!WebServiceConsumer.initialized || WebServiceConsumer.outboundBuffer == null) {
            return false;
        }
        // A flush already running sends the same rows; this call has nothing more to do.
        if (!flushing.compareAndSet(false, true)) {
            return true;
        }
        try {
            return flush(WebServiceConsumer.outboundBuffer);
        } finally {
            flushing.set(false);
        }
    }

    private static boolean flush(BufferDatabase buffer) {
        final BufferConfig config = BufferConfig.getInstance();
        int sent = 0;
        while (sent < config.maxRequestsPerFlush) {
            final Cursor cursor = buffer.database.query("Submit_Requests",
                    new String[]{"transaction_id", "app_name", "operation", "serialized_header", "serialized_body",
                            "file_type", "file_path", "delete_file_after_send", "request_type", "pass_through",
                            "asynchronous"},
                    null, null, null, null, "date_time_request", String.valueOf(config.batchSize));
            if (cursor == null) {
                return false;
            }
            try {
                if (!cursor.moveToFirst()) {
                    // The buffer is empty
                    return true;
                }
                do {
                    final String transactionId = cursor.getString(0);
                    final String service = cursor.getString(1);
                    final String operation = cursor.getString(2);
                    final String header = cursor.getString(3);
                    final String body = cursor.getString(4);
                    final int fileType = cursor.getInt(5);
                    final String filePath = cursor.getString(6);
                    final boolean deleteFile = cursor.getInt(7) != 0;
                    final int requestType = cursor.getInt(8);
                    final boolean passThrough = cursor.getInt(9) != 0;
                    final boolean asynchronous = cursor.getInt(10) != 0;
                    final ApiResponseBody response;
                    try {
                        response = WebServiceConsumer.callWithData(transactionId, service, operation, header, body,
                                fileType, filePath, requestType, false, passThrough, asynchronous);
                    } catch (RuntimeException e) {
                        // A stored request that can't be sent is dropped
                        Log.e(LOGGING_TAG, "Buffered request " + transactionId + " can not be sent", e);
                        buffer.deleteRequest(transactionId);
                        sent++;
                        continue;
                    }
                    if (!WebServiceConsumer.isSuccessResponse(transactionId)) {
                        final ApiException exception = WebServiceConsumer.getResponseException(transactionId);
                        // A session error waits only while the session is to be renewed: refused under a
                        // valid session, the request can never pass and is handled as a refused one.
                        if (exception != null && (exception.isRetryable() || exception.isSessionException()
                                && (WebServiceConsumer.currentUser == null || !WebServiceConsumer.currentUser.valid))) {
                            return false;
                        }
                    }
                    WebServiceConsumer.dispatchResponse(transactionId, service, operation, response, fileType, filePath,
                            deleteFile, requestType);
                    buffer.deleteRequest(transactionId);
                    sent++;
                } while (sent < config.maxRequestsPerFlush && cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }
        // More requests than one flush sends: the rest go with the next one
        return WebServiceConsumer.getPendingRequestCount() == 0;
    }
}
