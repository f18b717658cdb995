package app.util;

import android.content.ContentValues;

/**
 * Small string-building helpers: each appends its parts in order, so the result is the plain
 * concatenation of the arguments (a null part reads "null", as with StringBuilder).
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder().append(start);
    }

    public static StringBuilder startBuilder(String start) {
        return new StringBuilder().append(start);
    }

    public static String concat(String a, String b) {
        return new StringBuilder().append(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c).toString();
    }

    public static String concatThree(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String concatInt(String a, int b) {
        return new StringBuilder().append(a).append(b).toString();
    }

    public static StringBuilder joinToBuilder(Object a, Object b, Object c, Object d, Object e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /** Starts a column list with five parts. */
    public static StringBuilder startColumns(Object a, Object b, Object c, Object d, Object e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /** Appends four parts of a column list. */
    public static void appendColumns(StringBuilder sb, Object a, Object b, Object c, Object d) {
        sb.append(a).append(b).append(c).append(d);
    }

    /** Appends the last three parts of a column list and returns the whole text. */
    public static String finishColumns(StringBuilder sb, Object a, Object b, Object c) {
        return sb.append(a).append(b).append(c).toString();
    }

    /** Appends the last four parts of a column list and returns the whole text. */
    public static String concatColumns(StringBuilder sb, Object a, Object b, Object c, Object d) {
        return sb.append(a).append(b).append(c).append(d).toString();
    }

    /** Appends the last two parts of a column list and returns the whole text. */
    public static String buildColumnString(StringBuilder sb, Object a, Object b) {
        return sb.append(a).append(b).toString();
    }

    /** A one-column ContentValues. */
    public static ContentValues toValues(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    /** Appends value, then the quote that closes it, then the next label. */
    public static void appendParts(StringBuilder sb, Object value, char quote, String next) {
        sb.append(value).append(quote).append(next);
    }

    public static String appendPartsToString(StringBuilder sb, Object value, char quote, char end) {
        return sb.append(value).append(quote).append(end).toString();
    }

    public static void appendQuoted(StringBuilder sb, Object value, char quote, String next) {
        appendParts(sb, value, quote, next);
    }

    public static void appendAll(StringBuilder sb, Object value, char quote, String next) {
        appendParts(sb, value, quote, next);
    }

    public static String appendAllToString(StringBuilder sb, Object value, char quote, char end) {
        return appendPartsToString(sb, value, quote, end);
    }

    public static String appendToString(StringBuilder sb, Object value, String end) {
        return sb.append(value).append(end).toString();
    }
}
