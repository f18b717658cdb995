package app.m1x.submit;

import app.m1x.submit.api.ApiException;

/**
 * Possible request filter options
 */
public interface RequestFilter {

    /**
     * Test whether a request should be accepted
     *
     * @param serviceName    The service name
     * @param operation      The operation
     * @param ex The exception thrown
     * @return True if accepted
     */
    boolean accepts(String serviceName, String operation, ApiException ex);

    /**
     * Test whether a request should be rejected
     *
     * @param serviceName The service name
     * @param operation   The operation
     * @return True if rejected
     */
    boolean rejects(String serviceName, String operation);
}
