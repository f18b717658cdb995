package app.comm.session;

/**
 * Service locator is responsible for providing an implementation for an interface.
 */
public abstract class AbstractServiceLocator implements ServiceLocator {

    public static AbstractServiceLocator instance;

    public static class InstanceCreator implements ImplementationSource<AbstractServiceLocator> {}
    public static final ImplementationSource<AbstractServiceLocator> creator = new InstanceCreator();

    /**
     * Synchronized so concurrent first calls create a single DefaultServiceLocator. Later calls
     * return whatever is in the public instance field.
     */
    public static synchronized AbstractServiceLocator getInstance()
    {
        if (instance == null) {
            instance = new DefaultServiceLocator();
        }
        return instance;
    }

    public abstract <T> T get(Class<T> clz);

    @Override
    public <T> T resolve(Class<T> clz) {
        return get(clz);
    }

    /**
     * Registers an implementation; a later registration for the same type overwrites it.
     * @param type an interface type.
     * @param implementation instance for an interface type.
     */
    @Override
    public void bind(Class<?> type, Object implementation) {
        // The cast means bind works only when this locator is a DefaultServiceLocator; any
        // other subclass gets a ClassCastException.
        DefaultServiceLocator locator = (DefaultServiceLocator) this;
        // Only interface types are accepted, matching the check in get, so a concrete class can
        // never be registered or looked up.
        if (type == null || !type.isInterface()) {
            throw new IllegalArgumentException("type is not valid");
        }
        if (implementation == null) {
            throw new IllegalArgumentException("implementation is not valid");
        }
        locator.services.put(type, implementation);
    }
}
