/*
 * Contract for types that expose their attributes as a string-to-string map.
 */
package app.form.model;

import java.util.Map;

public interface PropertyMap {
    Map<String, String> getAttributes();
}
