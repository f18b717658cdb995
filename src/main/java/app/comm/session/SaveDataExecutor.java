/*
 * Owns one background-priority HandlerThread, started in the constructor, and a Handler bound to
 * its looper. Work posted to that handler runs one item at a time, in posting order, off the main
 * thread. SaveRunnable runs a ContextTask with its Context and then ends the session, even when
 * the task throws.
 */
package app.comm.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import app.base.ui.SessionExecutionManager;

/**
  Runs save tasks on a background handler thread.
 */
public final class SaveDataExecutor {
    public static SaveDataExecutor instance;
    public final Handler handler;

    public SaveDataExecutor() {
        HandlerThread ht = new HandlerThread("SaveDataExecutor", Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        this.handler = new Handler(ht.getLooper());
    }

    public static class SaveRunnable implements Runnable {
        public final ContextTask callback;
        public final Context context;

        public SaveRunnable(Context context, ContextTask callback) {
            this.callback = callback;
            this.context = context;
        }
        
        @Override
        public void run() {
            try {
                callback.run(context);
            }
            finally {
            	SessionExecutionManager.endSession();
            }
        }
    }
}
