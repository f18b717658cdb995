/*
 * Limits buffering to the SubmitMobileUserActivity operation of M1xDomainService, matched without
 * regard to case.
 */
package app.m1x.submit;

import app.m1x.submit.api.ApiException;

/**
 * Domain specific filter implementation.
 */
public class DomainRequestFilter implements RequestFilter {

    @Override
    public boolean accepts(String serviceName, String operation, ApiException exception) {
        // The exception is tested first, so it must be non-null. A non-retryable failure is never
        // accepted, even for the matching operation.
        return exception.isRetryable() && "M1xDomainService".equalsIgnoreCase(serviceName) && "SubmitMobileUserActivity".equalsIgnoreCase(operation);
    }

    @Override
    public boolean rejects(String serviceName, String operation) {
        // Every other service and operation pair is rejected.
        if ("M1xDomainService".equalsIgnoreCase(serviceName) && "SubmitMobileUserActivity".equalsIgnoreCase(operation)) {
            return false;
        }
        return true;
    }
}
