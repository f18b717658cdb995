package app.issue.ui;

/**
 * Lets a screen decide what back does, such as asking before discarding input.
 */
public interface BackRequestListener {

  /**
   * Called when back navigation was requested.
   */
  void onBackRequested();
}
