package com.belroren.mcommons.others;

/**
 * Checks on objects shared by the modules.
 */
public final class ObjectsUtils {

    private ObjectsUtils() {
    }

    /**
     * Thrown when a web-service reply that must carry a body carries none.
     */
    public static class EmptyResponseBodyException extends RuntimeException {

        public EmptyResponseBodyException() {
            super("The response body is empty");
        }
    }
}
