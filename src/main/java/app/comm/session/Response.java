/*
 * Pairs an operation's result object with the DataExceptions it produced and iterates over those
 * exceptions. The exception list is never null, because every constructor substitutes an empty
 * list. getExceptions hands out a read-only view.
 */
package app.comm.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
  Generic response from a data source.
*/
public class Response implements Iterable<DataException> {

	/**
	 * Shared empty instance declared as an anonymous subclass, so equals never matches it with a
	 * plain Response that holds the same values.
	 */
	public static final Response EMPTY = new Response(null, 
		Collections.<DataException> emptyList()) {
    };

    /**
      Result of the operation. 
    */
    public Object object; 
    public List<DataException> exceptions;

    public Response() {
    	this(null);
    }

    public Response(Object object) {
        ArrayList<DataException> list = new ArrayList<>();
        this.object = object;
        this.exceptions = list;
    }

    public Response(Object object, List<DataException> exceptions) {
        this.object = object;
        // A null list becomes a new empty list, so hasExceptions and iteration never meet null.
        this.exceptions = exceptions == null? new ArrayList<DataException>() : exceptions;
    }

    public List<DataException> getExceptions() {
        return Collections.unmodifiableList(exceptions);
    }

	public boolean hasExceptions() {
		return !exceptions.isEmpty();
	}

	public boolean isEmptyResult() {
        // Null and Boolean.FALSE count as empty; Boolean.TRUE, 0 and an empty string do not.
        return object == null || object instanceof Boolean && object.equals(Boolean.FALSE);
    }

    @Override 
    public boolean equals(Object other) {
        if (this == other) return true;
        // Classes must match exactly, so a subclass never equals a plain Response.
        if (other == null || getClass() != other.getClass()) return false;
        Response response = (Response)other;
        if (object != null ? !object.equals(response.object) : response.object != null)
            return false;
        return this.exceptions.equals(response.exceptions);
    }

    @Override 
    public int hashCode() {
        int result = object != null ? object.hashCode() : 0;
        result = 31 * result + exceptions.hashCode();
        return result;
    }

    @Override 
    public Iterator<DataException> iterator() {
    	return exceptions.iterator();
    }
    
    @Override 
    public String toString() {
        return app.util.StringUtils.newBuilder("Response{object=").append(object)
                .append(", exceptions=").append(exceptions)
                .append('}')
                .toString();
    }
}
