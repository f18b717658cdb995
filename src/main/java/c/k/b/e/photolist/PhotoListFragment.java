/*
 * Lists the photos attached to one parent record, with most behaviour coming from the
 * FormArgsBuilder base. createArguments packs photo size and count limits from app settings, plus
 * two stamping flags, into the arguments bundle. PhotoListLoader queries the cache database for
 * photos of the current kco and the parent's id and type. The host captured in onAttach supplies
 * the floating button, and going back clears the current inspection item and returns to the items
 * list.
 */
package c.k.b.e.photolist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.content.Loader;

import app.forms.util.MobileFormsUtils;
import app.sync.CommunicationHelper;
import app.photos.PhotoListHost;
import app.issue.ui.BackRequestListener;
import app.base.ui.AppConfig;
import app.comm.session.AppDatabase;
import app.photo.FormArgsBuilder;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;
import com.belroren.mcommons.model.PhotoParentInfo;

public class PhotoListFragment extends FormArgsBuilder implements BackRequestListener {

    public PhotoListHost host;

    public static Bundle createArguments(PhotoParentInfo parentInfo, McareApplication app) {
        // Width, height and count come through parseIntOrZero, and the stamp flags are read from
        // the config keys CCSTAMPPHOTO and CCSTAMPPHOTOGPS.
        return buildArguments(parentInfo,
                1,
                2,
                MobileFormsUtils.parseIntOrZero(app.getPhotoMaxWidth()),
                MobileFormsUtils.parseIntOrZero(app.getPhotoMaxHeight()),
                MobileFormsUtils.parseIntOrZero(app.getPhotoMaxNumber()),
                app.getConfigBoolean("CCSTAMPPHOTO", null),
                app.getConfigBoolean("CCSTAMPPHOTOGPS", null)
        );
    }


    /** Creates a loader object to query photo data */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // parentInfo and contentUri are inherited from the base fragment.
        return new PhotoListLoader(getContext(), parentInfo, contentUri);
    }

    @Override public PhotoListFloatingActionButton getFloatingActionButton() {
        // Returns null while the fragment is detached.
        return (host == null) ? null : host.getPhotoListButton();
    }

    /** Clears the current item and returns to the inspection items list */
    @Override public void onBackRequested() {
        ((McareApplication) getContext().getApplicationContext()).setCurrentInspectionItem(null);
        ((InspectionItemsActivity) activity).showFragment("InspectionItemsFragment");
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching activity must implement PhotoListHost, or this cast throws.
        host = (PhotoListHost) context;
    }

    @Override public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override public boolean isFabEnabled() {
        return false;
    }

    /** Loads photos for a given inspection item */
    public static class PhotoListLoader extends PhotoCursorLoader {
        public PhotoListLoader(Context context, PhotoParentInfo parentInfo, Uri observedUri) {
            super(context, parentInfo, observedUri);
        }

        @Override public Cursor queryPhotoCursor() {
            // A loader's context is the application context, so these casts rely on the
            // application being a McareApplication.
            AppConfig appConfig = (AppConfig) getContext();
            AppDatabase database = ((CommunicationHelper) ((McareApplication) getContext()).commHelper).cacheHelper;

            // photos of the current kco attached to the parent
            String[] constraints = {String.valueOf(((McareApplication) appConfig).getKco()),
                    parentInfo.id};

            database.ensureInitialized();
            // ensureInitialized runs before the query. The kco is turned into a string for the
            // constraints array and then parsed back to an int.
            return database.queryPhotos(Integer.parseInt(constraints[0]), constraints[1], parentInfo.type);
        }
    }
}
