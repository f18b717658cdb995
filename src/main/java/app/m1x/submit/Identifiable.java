package app.m1x.submit;

/**
 * Implemented on an object that can be identified using a globally unique identifier
 */
public interface Identifiable {

  /**
   * The unique name/identifier
   *
   * @return The unique name
   */
  String getName();
}
