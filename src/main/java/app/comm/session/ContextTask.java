package app.comm.session;

import android.content.Context;

/**
  A task that executes on a worker thread.

  @see AbstractContextTask
*/
public interface ContextTask  {

	/**
	  Implement the task to be executed on a worker thread.

      @param context
             the context to be passed to the task
	*/
	void run(Context context);

	}
