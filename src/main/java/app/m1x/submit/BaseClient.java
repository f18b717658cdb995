package app.m1x.submit;

/**
 * The base client.
 */
public abstract class BaseClient {
}
