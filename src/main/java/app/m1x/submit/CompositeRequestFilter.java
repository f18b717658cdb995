package app.m1x.submit;

import app.m1x.submit.api.ApiException;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of filters, where all the filters will be applied to the request
 */
public class CompositeRequestFilter implements RequestFilter {

    /**
     * The chained filters
     */
    public List<RequestFilter> filters;

    /**
     * Builds a composite of request filters
     */
    public CompositeRequestFilter() {
        this.filters = new ArrayList<>(1);
    }

    @Override
    public boolean accepts(String serviceName, String operation, ApiException ex) {
        // Accepted if any filter accepts, so an empty chain accepts nothing.
        boolean returnedFlag = false;
        for (RequestFilter filter : this.filters) {
            // Each filter is still called after the result is settled, because |= does not
            // short-circuit.
            returnedFlag |= filter.accepts(serviceName, operation, ex);
        }
        return returnedFlag;
    }

    @Override
    public boolean rejects(String serviceName, String operation) {
        // Rejected only if every filter rejects, so an empty chain rejects everything.
        boolean returnedFlag = true;
        for (RequestFilter filter : this.filters) {
            returnedFlag &= filter.rejects(serviceName, operation);
        }
        return returnedFlag;
    }

}
