/*
 * Keeps interface-to-implementation bindings in a map that bind fills and get reads. get returns
 * null for an interface that has no binding.
 */
package app.comm.session;

import androidx.collection.ArrayMap;

public class DefaultServiceLocator extends AbstractServiceLocator {

    public ArrayMap<Class, Object> services;

    public DefaultServiceLocator() {
        this.services = new ArrayMap<>(20);
    }

    @Override
    public <T> T get(Class<T> type) {
        if (type == null || !type.isInterface()) {
            throw new IllegalArgumentException("type is not valid");
        }
        Object value = services.getOrDefault(type, null);
        return (T) value;
    }
}
