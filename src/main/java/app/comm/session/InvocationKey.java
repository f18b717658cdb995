/*
 * Pairs a call's ids with its arguments and handler so the call can serve as a hash key.
 */
package app.comm.session;

/**
 * Key identified by method and proxy ids; arguments and handler are not compared.
 */
public class InvocationKey {
    public int methodId;
    public int proxyId;
    public Object[] args;
    public MethodInvoker handler;

    public InvocationKey(int methodId, int proxyId, Object[] args, MethodInvoker handler) {
        this.methodId = methodId;
        this.proxyId = proxyId;
        this.args = args;
        this.handler = handler;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof InvocationKey)) {
            return false;
        }

        InvocationKey other = (InvocationKey) obj;
        return methodId == other.methodId && proxyId == other.proxyId;
    }

    @Override
    public int hashCode() {
        // Example: methodId 2 and proxyId 5 hash to 67, as do 1 and 36; those two keys still
        // differ under equals.
        return methodId * 31 + proxyId;
    }
}
