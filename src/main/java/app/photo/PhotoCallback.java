/*
 * Receives a Photo once it is ready to use.
 */
package app.photo;

import com.belroren.mcommons.model.Photo;

public interface PhotoCallback {

	void onPhotoReady(Photo photo);
}
