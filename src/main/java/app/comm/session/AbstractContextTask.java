package app.comm.session;

/**
  Abstract base class for {@code ContextTask} implementations.
*/
public abstract class AbstractContextTask implements ContextTask {
	}
