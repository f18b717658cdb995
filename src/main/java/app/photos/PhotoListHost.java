package app.photos;

import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;

/**
 * Implemented by the host activity to provide its photo list button.
 */
public interface PhotoListHost {
  /**
   * Fragments call this only while attached to the implementing activity.
   */
  PhotoListFloatingActionButton getPhotoListButton();
}
