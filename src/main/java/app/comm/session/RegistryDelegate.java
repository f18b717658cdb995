/*
 * Forwards bind to the wrapped locator unchanged and turns a null resolve result into an
 * IllegalArgumentException, so callers never receive null.
 */
package app.comm.session;

public class RegistryDelegate<R extends ServiceLocator> implements ServiceLocator {
    public final R target;
    public RegistryDelegate(R target, ImplementationSource<R> source) {
        this.target = target;
    }

    @Override
    public void bind(Class<?> target, Object source) {
        this.target.bind(target, source);
    }

    @Override
    public <T> T resolve(Class<T> target) {
        T result = this.target.resolve(target);
        if (result == null) {
            throw new IllegalArgumentException("Implementation was not found");
        }

        return result;
    }
}
