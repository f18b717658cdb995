package app.m1x.submit;

import net.dortavo.PriorityThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs commands one at a time in submission order, all on one thread.
 */
public final class SerialExecutor implements Executor {
  // region Instance Members

  public ExecutorService executor;

  //endregion

  //region Internal Members

  public static volatile SerialExecutor instance;

  //endregion

  //region Public Methods

  @Override
  public void execute(Runnable command) {
    this.executor.execute(command);
  }

  //endregion

  //region Constructors

  public SerialExecutor() {
    // A single thread keeps tasks sequential. PriorityThreadFactory supplies that thread.
    this.executor = Executors.newSingleThreadExecutor(new PriorityThreadFactory());
  }

  //endregion
}
