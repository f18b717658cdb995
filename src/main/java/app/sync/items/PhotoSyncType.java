/*
 * Registers a sync source named Photos at version 0 that exposes no columns. getPhotoResult stores
 * a photo for the current user through a PhotoStore resolved from the session, and wraps the
 * returned id in a Response.
 */
package app.sync.items;

import app.comm.session.BaseSource;
import app.comm.session.Response;
import app.settings.api.PhotoStore;

import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.User;

public class PhotoSyncType extends BaseSource {

    @Override
    public String getSourceName() {
        return "Photos";
    }

    @Override
    public int getVersion() {
        return 0;
    }

    public Response getPhotoResult(Photo message) {
        Response result = Response.EMPTY;
        User user = this.user;
        // Without a user nothing is stored and Response.EMPTY is returned.
        if (user != null) {
            PhotoStore reader = session.resolve(PhotoStore.class);
            result = new Response(Long.valueOf(reader.insertPhoto(user.kco, message)));
        }
        return result;
    }

    @Override
    public String[] getColumns() {
        return new String[0];
    }
}
