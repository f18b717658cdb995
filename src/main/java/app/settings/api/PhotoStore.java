package app.settings.api;

import android.database.Cursor;

import com.belroren.mcommons.model.Photo;

import java.util.List;

/**
 * Manages the access to the underlying data storage<br>
 *
 * This is a business-data-access object.
 */
public interface PhotoStore {

    /**
     * Save a record into underlying data storage.
     * @param compId for the company's id
     * @param photo to save
     * @return a Unique Id as a Long value for the record created in the storage
     */
    long insertPhoto(int compId, Photo photo);

    /**
     * Retrieve an object from storage.
     * @param conId which the object belongs to
     * @param objectKey for the id of object
     * @param type for object type
     * @return a list of images
     */
    List<Photo> loadPhotos(int conId, String  objectKey, int type);

    /**
     * Count photos from data-layer-storage.
     * @param conId for the context-id to count
     * @param objectKey for a key
     * @param type for a type
     */
    long countPhotos(int conId, String objectKey, int type);

    /**
     * Remove a photo by unique row-id
     * @param photoId for the photo-id
     * @return count of the photos
     */
    int deletePhoto(long photoId);

    /**
     * Query for list of photos.
     * @param conId, in-context which the data operation performs
     * @param objectKey to identify the photo
     * @param type for a type
     * @return a cursor for iterating
     */
    Cursor queryPhotos(int conId, String objectKey, int type);

    /**
     * delete a list of photos.
     * @param conId, which produced these photos
     * @param objectKey to identify the photo
     * @param type for a type
     * @return the photos that are removed for the group
     */
    int removePhotos(int conId, String objectKey, int type);

    /**
     * Execute a raw query.
     * @param sql raw sql statement string.
     * @param selectionArgs arguments for placeholder '?' characters in the SQL statement,
     *                      may be empty.
     * @param target identifies the storage to query.
     * @return a cursor (may be empty), used to read/write the return data.
     */
    Cursor rawQuery2(String sql, String[] selectionArgs,
                     String target);
}
