/*
 * Contract for binding an object under a class and resolving one by class.
 */
package app.comm.session;

public interface ServiceLocator {
     void bind(Class<?> target, Object source);
     <T> T resolve(Class<T> target);
}
