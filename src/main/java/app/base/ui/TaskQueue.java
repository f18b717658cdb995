package app.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.comm.session.DataException;
import app.comm.session.Response;
import app.logging.Logger;
import app.resources.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the data requests of the screens one after another on a worker thread. A request is
 * host.fetchFromComm(params) with params[0] as its request code. The result goes back to the
 * screen as a message of type -2147483647 (BaseActivity.handleMessage calls deliver), which hands
 * it on as takeAction(-2, code, response.object), or shows the exception dialog (-3) whose retry
 * runs the same request again with the parameters kept here.
 */
public class TaskQueue {
    public static TaskQueue instance;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicInteger nextEventId = new AtomicInteger(1);
    /** Finished results waiting for delivery, by event id. */
    public final Map<Integer, Finished> results = new HashMap<>();
    /** Parameters of failed requests by request code, used by a retry. */
    public final Map<Integer, Object[]> failedParams = new HashMap<>();

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    /**
     * Fetches params through the host. With retry set and a single request code as params, the
     * parameters of the failed request with that code are used again. A non-null message shows
     * the progress dialog while the request runs.
     */
    public void execute(DataHost host, boolean retry, String message, Object... params) {
        new FetchTask(host, retry, message, params, true).execute();
    }

    /**
     * Hands params to host.submitToComm on the worker; nothing is reported back.
     */
    public void submit(final DataHost host, final Object... params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    host.submitToComm(params);
                } catch (RuntimeException ex) {
                    Logger.error("TaskQueue", "Submit failed", ex);
                    AppConfig.logError(ex);
                }
            }
        });
    }

    /**
     * Called on the main thread for a finished request: dismisses its progress dialog and reports
     * the result or the errors to the host.
     */
    public void deliver(DataHost host, int eventId, Response response) {
        Finished finished;
        synchronized (results) {
            finished = results.remove(eventId);
        }
        if (finished == null) {
            Logger.warn("TaskQueue", "No result for event " + eventId);
            return;
        }
        if (response == null) {
            response = finished.response;
        }
        if (host == null) {
            host = finished.host;
        }
        if (finished.showProgress) {
            host.dismissMCommonsDialog(-2);
        }
        int code = finished.code;
        if (response != null && response.hasExceptions()) {
            synchronized (failedParams) {
                failedParams.put(code, finished.params);
            }
            int okType = 0;
            for (DataException exception : response.getExceptions()) {
                okType = Math.max(okType, host.getEventPriority(code, exception));
            }
            Context context = host.getContext();
            host.showDialog(-3, code, describe(context, response), true,
                    context.getString(Strings.dialog_retry), okType);
        } else {
            host.takeAction(-2, code, response == null ? null : response.object);
        }
    }

    /** The errors of a response as one message, one line per error. */
    public static String describe(Context context, Response response) {
        StringBuilder builder = new StringBuilder();
        for (DataException exception : response.getExceptions()) {
            String line = exception.customMessage;
            if (TextUtils.isEmpty(line) && exception.payload != null && exception.payload.proxyId != 0) {
                try {
                    Object[] args = exception.payload.args;
                    line = args == null ? context.getString(exception.payload.proxyId)
                            : context.getString(exception.payload.proxyId, args);
                } catch (RuntimeException ex) {
                    line = null;
                }
            }
            if (TextUtils.isEmpty(line)) {
                int message = messageFor(exception.code);
                line = message != 0 ? context.getString(message) : "Error " + exception.code;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * The predefined message of an error type (MobileFormsUtils.mapErrorType): 1 credentials
     * refused, 3 no connection, 11 session expired, 12 session not valid; 0 for none.
     */
    public static int messageFor(int code) {
        switch (code) {
            case 1:
                return Strings.e_authentication;
            case 3:
                return Strings.e_communication;
            case 11:
                return Strings.session_expired;
            case 12:
                return Strings.e_invalid_session;
            default:
                return 0;
        }
    }

    /** A finished request waiting to be delivered. */
    public static class Finished {
        public final DataHost host;
        public final int code;
        public final Object[] params;
        public final Response response;
        public final boolean showProgress;

        public Finished(DataHost host, int code, Object[] params, Response response, boolean showProgress) {
            this.host = host;
            this.code = code;
            this.params = params;
            this.response = response;
            this.showProgress = showProgress;
        }
    }

    /**
     * One fetch request of a host, shown with a progress dialog when a message is given and
     * withDialog is set.
     */
    public class FetchTask implements Runnable {
        public final DataHost host;
        public final Object[] params;
        public final String message;
        public final boolean showProgress;

        public FetchTask(DataHost host, Boolean retry, String message, Object[] args, boolean withDialog) {
            this.host = host;
            Object[] params = args;
            if (Boolean.TRUE.equals(retry) && args != null && args.length == 1 && args[0] instanceof Integer) {
                synchronized (failedParams) {
                    Object[] previous = failedParams.remove(args[0]);
                    if (previous != null) {
                        params = previous;
                    }
                }
            }
            this.params = params;
            this.message = message;
            this.showProgress = withDialog && message != null;
        }

        public void execute() {
            if (showProgress) {
                host.showDialog(-2, -2, message);
            }
            executor.execute(this);
        }

        @Override
        public void run() {
            int code = params != null && params.length > 0 && params[0] instanceof Integer ? (Integer) params[0] : 0;
            Response response;
            try {
                response = host.fetchFromComm(params);
            } catch (RuntimeException ex) {
                Logger.error("TaskQueue", "Request " + code + " failed", ex);
                AppConfig.logError(ex);
                java.util.List<DataException> errors = new java.util.ArrayList<>();
                errors.add(new DataException(0, String.valueOf(ex.getMessage())));
                response = new Response(null, errors);
            }
            post(host, code, params, response, showProgress);
        }
    }

    /**
     * A save request of a host: host.saveToComm(params) on the worker, the result reported like a
     * fetch but without a progress dialog.
     */
    public static class Task implements Runnable {
        public final DataHost host;
        public final Object[] params;

        public Task(DataHost host, Object[] params) {
            this.host = host;
            this.params = params;
        }

        public void execute() {
            getInstance().executor.execute(this);
        }

        @Override
        public void run() {
            int code = params != null && params.length > 0 && params[0] instanceof Integer ? (Integer) params[0] : 0;
            Response response;
            try {
                response = host.saveToComm(params);
            } catch (RuntimeException ex) {
                Logger.error("TaskQueue", "Save " + code + " failed", ex);
                AppConfig.logError(ex);
                java.util.List<DataException> errors = new java.util.ArrayList<>();
                errors.add(new DataException(0, String.valueOf(ex.getMessage())));
                response = new Response(null, errors);
            }
            getInstance().post(host, code, params, response, false);
        }
    }

    /** Keeps the result and asks the host (or its replacement) to take it on the main thread. */
    public void post(DataHost host, int code, Object[] params, Response response, boolean showProgress) {
        int eventId = nextEventId.getAndIncrement();
        synchronized (results) {
            results.put(eventId, new Finished(host, code, params, response, showProgress));
        }
        Bundle bundle = new Bundle(1);
        bundle.putInt("type", -2147483647);
        Context context = host.getContext();
        AppConfig<?> application = (AppConfig<?>) (context != null ? context.getApplicationContext() : AppConfig.currentActivity.getApplication());
        application.postToActivity(host, bundle, eventId, response);
    }
}
