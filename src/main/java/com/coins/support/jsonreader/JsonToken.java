package com.coins.support.jsonreader;

/** The kinds of token a streaming JSON reader meets. */
public enum JsonToken {
    BEGIN_OBJECT,
    END_OBJECT,
    BEGIN_ARRAY,
    END_ARRAY,
    /** A property name inside an object. */
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    /** The end of the stream. */
    END_DOCUMENT
}
