package app.comm.session;

/**
 * Calls are dispatched by an integer method id, with arguments passed as an array.
 */
public interface MethodInvoker {
    /**
     * Invokes the method with the given id.
     * @param methodId the method to invoke
     * @param params the call parameters
     * @return the result of the call
     */
    Object invoke(int methodId, Object[] params);
}
