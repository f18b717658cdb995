package app.settings.api;

/**
 * This interface is a marker for an object whose information should NOT be
 * synchronized with a central-server.
 */
public interface SyncMarker
{
}
