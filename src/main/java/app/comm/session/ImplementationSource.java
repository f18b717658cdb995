package app.comm.session;

/**
 * Empty marker interface
 * @param <T> serviceLocator
 */
public interface ImplementationSource<T extends ServiceLocator> {
}
