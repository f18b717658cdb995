/*
 * Empty abstract base type with no state or behaviour of its own.
 */
package app.comm.session;

public abstract class BaseModel {
}
