package app.comm.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
  Record containing the query and its arguments. 

  @see #append2(String, QuerySelection)
*/
public final class QuerySelection implements Cloneable {
    public StringBuilder query;
    public List<String> args;

    /**
     * Each parameter is stored as its String.valueOf text, so null becomes "null" and 5 becomes
     * "5".
     */
    public QuerySelection(String sql, Object... params) {
        this.query = new StringBuilder(sql);
        this.args = new ArrayList<>();
        addArgs(params);
    }

    /**
      Append {@code sql} and {@code qs} to this query and its arguments.

      @param sql
             the SQL part to be appended to this query
      @param qs
             the query and its arguments to be incorporated in this query
    */
    public void append2(String sql, QuerySelection qs) {
        // Nothing is inserted between the parts, so sql must carry its own spaces, e.g. " AND ".
        // The arguments of qs follow this query's arguments, which keeps them in the same order as
        // the placeholders.
        query.append(sql).append(qs.query);
        args.addAll(qs.args);
    }

    public void addArgList(Collection<?> params) {
        // A null element is stored as the text "null".
        for (Object arg: params)
            args.add(String.valueOf(arg));
    }

    public void addArgs(Object... params) {
        for (Object arg: params)
            args.add(String.valueOf(arg));
    }

    /**
      Return a copy of this object.
    */
    @Override 
    public Object clone() {
        // The copy gets its own builder and list, so appending to the copy never changes this
        // object.
        QuerySelection that = new QuerySelection();
        that.query.append(this.query);
        that.args.addAll(this.args);
        return that;
    }
    
    public String getQueryString() {
        return query.toString();
    }

    public String[] getArgsArray() {
        return args.toArray(new String[args.size()]);
    }

    @Override 
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || QuerySelection.class != other.getClass()) return false;
        QuerySelection that = (QuerySelection)other;
        // StringBuilder keeps Object's identity equality, so the texts are compared instead.
        if (!query.toString().equals(that.query.toString()))
            return false;
        return this.args.equals(that.args);
    }

    @Override 
    public int hashCode() {
        // hash the text, as equals() compares the text and StringBuilder has identity hashing
        int result = query.toString().hashCode();
        result = 31 * result + args.hashCode();
        return result;
    }

    @Override 
    public String toString() {
        return app.util.StringUtils.newBuilder("QuerySelection{query=").append(query)
                .append(", args=").append(args)
                .append('}')
                .toString();
    }

    public QuerySelection() {
        this.query = new StringBuilder();
        this.args = new ArrayList<>();
    }
}
