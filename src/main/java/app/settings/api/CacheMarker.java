package app.settings.api;

/**
 * This interface is a cacheable object marker.
 */
public interface CacheMarker
{
}
