/*
 * Packs the photo options into fragment arguments, reads them back in onCreate and builds a list
 * whose header is the subclass's form. A camera capture records its file path in pendingPhotoPath
 * across the camera round trip and recreation, then hands the photo to a post-processing task.
 * onPhotoReady saves processed photos with code 16711686, and saveToComm performs the store or
 * delete for the three photo codes. handleAction turns stored results into onPhotoEvent calls,
 * which run the subclass hooks and then notify contentUri. A cursor loader keyed on contentUri
 * feeds the adapter through onLoadFinished.
 */
package app.photo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.base.ui.NoteEvent;
import app.comm.session.AppDatabase;
import app.comm.session.PhotoContract;
import app.comm.session.QueryCursorLoader;
import app.comm.session.Response;
import app.forms.util.MobileFormsUtils;
import app.issue.ui.IssueFragmentBase;
import app.res.ArrayRes;
import app.res.StringIds;
import app.support.AppUtilsKt;

import com.belroren.mcommons.image.app.ImageViewerActivity;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Base of the screens that show a form (the content view, placed as the list header) above the
 * photos of one parent. The floating button takes a photo with the camera; the result is resized
 * or stamped off the main thread and then stored. Photo rows are edited through
 * {@link PhotoListAdapter}: notes (dialog -11, code 16711681), delete (confirm -7, code 16711682),
 * tag or switch change (save 16711683). Stored photos are reported to {@link #onPhotoEvent}.
 */
public abstract class FormArgsBuilder extends IssueFragmentBase
        implements LoaderManager.LoaderCallbacks<Cursor>, PhotoCallback, View.OnClickListener {

    /**
     * Id of the single loader, used by initLoader in onActivityCreated.
     */
    public static final int PHOTO_LOADER_ID = 0;
    /** Lower 16 bits only, as fragment request codes must be. */
    public static final int CAMERA_REQUEST_CODE = 0x5;

    /** Host of this fragment, as the core activity (the mCare screens and the forms screens). */
    public BaseActivity<?, ?> activity;
    /**
     * Owner of the photos; when null, contentUri stays the base photo URI and the loader returns
     * no cursor.
     */
    public PhotoParentInfo parentInfo;
    /** Refresh key of the photo list; a broadcast of it reloads the photos. */
    public Uri contentUri;
    /**
     * The arguments Bundle as read in onCreate; when null, every option keeps its zero value.
     */
    public Bundle form;
    public Photo selectedPhoto;
    public int formId;
    public int location;
    /**
     * maxWidth and maxHeight go unchanged to PhotoPostProcessingTask together with the stamp text.
     */
    public int maxWidth;
    public int maxHeight;
    /**
     * Zero or less means no limit; see canAddPhoto.
     */
    public int maxPhotos;
    public boolean stamp;
    /**
     * Has effect only when stamp is also set.
     */
    public boolean stampGps;
    public int kco;
    public long visitId;
    /**
     * Set by takePhoto, saved and restored with the instance state, and cleared after any camera
     * result.
     */
    public String pendingPhotoPath;
    public RecyclerView recyclerView;
    public PhotoListAdapter adapter;
    /** The fragment's own photo button, shown when {@link #isFabEnabled()}; hosts that own one override getFloatingActionButton. */
    public PhotoListFloatingActionButton ownFab;

    /**
     * Keys here must match those read in onCreate; a missing key reads back as 0, false or null.
     */
    public static Bundle buildArguments(PhotoParentInfo parentInfo, int formId, int location, int maxWidth,
                                        int maxHeight, int maxPhotos, boolean stamp, boolean stampGps) {
        Bundle args = new Bundle();
        args.putParcelable("PHOTO_PARENT_INFO_ARG", parentInfo);
        args.putInt("FORM_ID_ARG", formId);
        args.putInt("LOCATION_ARG", location);
        args.putInt("MAX_WIDTH_ARG", maxWidth);
        args.putInt("MAX_HEIGHT_ARG", maxHeight);
        args.putInt("MAX_PHOTOS_ARG", maxPhotos);
        args.putBoolean("STAMP_ARG", stamp);
        args.putBoolean("STAMP_GPS_ARG", stampGps);
        return args;
    }

    /** The form shown above the photos; null for a plain photo list. */
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public PhotoListFloatingActionButton getFloatingActionButton() {
        return ownFab;
    }

    public PhotoListAdapter createAdapter() {
        return new PhotoListAdapter(getContext(), this);
    }

    public Photo createPhoto(File file) {
        // The last argument is whether any tag is configured, so it follows getTags.
        return new Photo(parentInfo, file, !getTags().isEmpty());
    }

    /** Tags offered for each photo (the configured photo tags); an empty list hides the tag choice. */
    public List<String> getTags() {
        // Wrapped in an ArrayList so the result can grow or shrink, which the fixed-size
        // Arrays.asList view cannot.
        return new ArrayList<>(Arrays.asList(getResources().getStringArray(ArrayRes.mcm_photo_tags)));
    }

    public boolean canAddPhoto() {
        // Example: maxPhotos 3 with 3 photos listed refuses a new photo, while maxPhotos 0 never
        // refuses.
        return maxPhotos <= 0 || getPhotoCount() < maxPhotos;
    }

    /** True when the fragment shows its own photo button; false where the host activity owns it. */
    public boolean isFabEnabled() {
        return true;
    }

    public boolean allowsEmptySubmit() {
        return true;
    }

    public int getPhotoCount() {
        // Reads 0 until onCreateView has created the adapter.
        return adapter == null ? 0 : adapter.getDataItemCount();
    }

    /** Number of loaders of this fragment still loading. */
    public int getLoaderCount() {
        return getLoaderManager().hasRunningLoaders() ? 1 : 0;
    }

    /** Called once a taken photo has been processed and stored. */
    public void onProcessingDone(long photoId) {
    }

    public void onPhotoChanged(Photo photo) {
    }

    public void onPhotoChangedById(long photoId) {
    }

    public void onPhotoAdded(Photo photo) {
    }

    public void onPhotoRemoved(long photoId) {
    }

    public void onPhotoClicked(Photo photo) {
        openPhotoDetails(photo);
    }

    /** Opens a stored photo in the image editor. */
    public void openPhotoDetails(Photo photo) {
        startActivity(ImageViewerActivity.createEditIntent(getContext(), photo.localPath));
    }

    /** Stored changes: 16711683 updated, 16711684 deleted, 16711686 added (params[1] = photo). */
    public void onPhotoEvent(Object... params) {
        // params[0] must be an Integer code and params[1] a Photo, or the casts throw.
        int event = (Integer) params[0];
        Photo photo = (Photo) params[1];
        // A delete reports the removal and then the change by id. Any other code reports a change
        // with the photo, preceded by onPhotoAdded only for 16711686.
        if (event == 16711684) {
            onPhotoRemoved(photo.id);
            onPhotoChangedById(photo.id);
        } else {
            if (event == 16711686) {
                onPhotoAdded(photo);
            }
            onPhotoChanged(photo);
        }
        // Runs after the hooks for every code, so the reload follows the subclass's own reaction.
        MobileFormsUtils.notifyContentChanged(getContext(), contentUri);
    }

    @Override
    public void onPhotoReady(Photo photo) {
        // Saves the processed photo with the addition code 16711686, the code handleAction treats
        // as a newly stored photo.
        saveDataLegacy(16711686, photo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Every host must be a BaseActivity; attaching to any other activity throws
        // ClassCastException.
        activity = (BaseActivity<?, ?>) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Code running after detach sees null here.
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        form = getArguments();
        if (form != null) {
            parentInfo = form.getParcelable("PHOTO_PARENT_INFO_ARG");
            formId = form.getInt("FORM_ID_ARG");
            location = form.getInt("LOCATION_ARG");
            maxWidth = form.getInt("MAX_WIDTH_ARG");
            maxHeight = form.getInt("MAX_HEIGHT_ARG");
            maxPhotos = form.getInt("MAX_PHOTOS_ARG");
            stamp = form.getBoolean("STAMP_ARG");
            stampGps = form.getBoolean("STAMP_GPS_ARG");
        }
        // Precondition: the application has a current user when the fragment is created.
        kco = ((AppConfig) getContext().getApplicationContext()).getCurrentUser().kco;
        // Example: a parent of type 2 and id 15 gives the photo URI with /2/15 appended, so each
        // parent gets its own refresh key.
        contentUri = parentInfo == null ? PhotoContract.getContentUri(getContext())
                : PhotoContract.getContentUri(getContext()).buildUpon()
                .appendPath(String.valueOf(parentInfo.type)).appendPath(String.valueOf(parentInfo.id)).build();
        // Restores the camera file path if the fragment was recreated while the camera was open.
        if (savedInstanceState != null) {
            pendingPhotoPath = savedInstanceState.getString("PENDING_PHOTO_PATH");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PENDING_PHOTO_PATH", pendingPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = createAdapter();
        adapter.setTags(getTags());
        adapter.headerView = onCreateContentView(inflater, recyclerView, savedInstanceState);
        recyclerView.setAdapter(adapter);
        // Without its own button, the list itself is the root view.
        if (!isFabEnabled()) {
            return recyclerView;
        }
        FrameLayout root = new FrameLayout(getContext());
        root.addView(recyclerView);
        ownFab = new PhotoListFloatingActionButton(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        // 16 dp in pixels; at density 2.0 the margin is 32 px.
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        root.addView(ownFab, params);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started only after onCreateView has made the adapter, so onLoadFinished has an adapter
        // to fill. An existing loader with this id is reused rather than recreated.
        getLoaderManager().initLoader(PHOTO_LOADER_ID, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PhotoListFloatingActionButton fab = getFloatingActionButton();
        // The host activity shows or hides the button; this fragment only takes its taps.
        if (fab != null) {
            fab.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        PhotoListFloatingActionButton fab = getFloatingActionButton();
        // takePhoto runs here only when checkOrRequestPermission returns true. Otherwise
        // onRequestPermissionsResult takes the photo if a request with CAMERA_REQUEST_CODE is
        // granted.
        if (fab != null && view == fab && canAddPhoto()
                && checkOrRequestPermission(Manifest.permission.CAMERA, CAMERA_REQUEST_CODE)) {
            takePhoto();
        }
    }

    public void takePhoto() {
        File file = AppUtilsKt.createPhotoFile(getContext());
        // Recorded before dispatch because onActivityResult rebuilds the photo from this path, not
        // from the result intent.
        pendingPhotoPath = file.getAbsolutePath();
        MobileFormsUtils.dispatchTakePictureIntent(this, file, CAMERA_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, since the camera permission is the one requested
        // with this code.
        if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAMERA_REQUEST_CODE) {
            return;
        }
        // A cancelled capture or a lost path skips processing; the path is cleared in either case.
        if (resultCode == Activity.RESULT_OK && pendingPhotoPath != null) {
            Photo photo = createPhoto(new File(pendingPhotoPath));
            String stampText = "";
            if (stamp) {
                // The stamp is the current local time, day first, to the second. When stampGps is
                // set, a space and either the location text or the unavailable message follow.
                stampText = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                if (stampGps) {
                    Location lastLocation = LocationService.getBestLocation(getContext());
                    // Accuracy is truncated by the int cast, for example 12.8 becomes 12.
                    stampText = stampText + " " + (lastLocation != null
                            ? getString(StringIds.mcm_stamp_location, lastLocation.getLatitude(),
                            lastLocation.getLongitude(), (int) lastLocation.getAccuracy())
                            : getString(StringIds.mcm_stamp_coordinates_not_available));
                }
            }
            // With stamp off the task gets an empty stamp text.
            new PhotoPostProcessingTask(this, photo, null, 16711686, maxWidth, maxHeight, stampText).execute();
        }
        pendingPhotoPath = null;
    }

    /** Results of the background photo jobs and answers of the photo dialogs. */
    @Override
    public boolean handleAction(int action, int which, Object data) {
        // A stored result with a null photo is consumed without events. Only an addition also
        // calls onProcessingDone with the new id.
        if (action == -2 && (which == 16711683 || which == 16711684 || which == 16711686)) {
            Photo photo = (Photo) data;
            if (photo != null) {
                onPhotoEvent(which, photo);
                if (which == 16711686) {
                    onProcessingDone(photo.id);
                }
            }
            return true;
        }
        // The edited text replaces the selected photo's description and is saved as an update. A
        // cancelled dialog or no selection changes nothing but still consumes the action.
        if (action == -11 && data instanceof NoteEvent && ((NoteEvent) data).type == 16711681) {
            NoteEvent event = (NoteEvent) data;
            if (!event.canceled && selectedPhoto != null) {
                selectedPhoto.description = event.value;
                saveDataLegacy(16711683, selectedPhoto);
            }
            return true;
        }
        if (action == -7 && which == 16711682) {
            // Deletes only when the confirm answer is the string OK and a photo is still selected.
            if ("OK".equals(data) && selectedPhoto != null) {
                saveDataLegacy(16711684, selectedPhoto);
            }
            return true;
        }
        // Any other action goes to the base class.
        return super.handleAction(action, which, data);
    }

    /** Runs on a worker: stores (16711683, 16711686) or deletes (16711684) the photo params[1]. */
    @Override
    public Response saveToComm(Object... params) {
        int code = (Integer) params[0];
        // Non-photo codes are passed to the base class unchanged.
        if (code != 16711683 && code != 16711684 && code != 16711686) {
            return super.saveToComm(params);
        }
        Photo photo = (Photo) params[1];
        if (parentInfo == null || parentInfo.type < 0) {
            // A list without a stored parent (the form field's images) keeps its photos in memory;
            // their ids are list indexes, not Photo rows.
            return new Response(photo);
        }
        AppDatabase database = getCommHelper().cacheHelper;
        if (code == 16711684) {
            // The row is removed by id first, then the image file; the result of the file delete
            // is ignored.
            database.deletePhoto(photo.id);
            if (photo.localPath != null) {
                new File(photo.localPath).delete();
            }
        } else {
            // Additions and updates take the same path through the sync module.
            getCommHelper().syncModule.getPhotoResult(photo);
        }
        return new Response(photo);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each call builds a loader bound to the parentInfo and contentUri that onCreate set
        // before onActivityCreated starts the loader.
        return new PhotoCursorLoader(getContext(), parentInfo, contentUri);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            // If the adapter does not exist, the cursor is not shown.
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Passing null empties the list once the loader's data is gone.
            adapter.swapCursor(null);
        }
    }

    /** Photos of one parent for the session company, refreshed by the given key. */
    public static class PhotoCursorLoader extends QueryCursorLoader {
        public final PhotoParentInfo parentInfo;

        public PhotoCursorLoader(Context context, PhotoParentInfo parentInfo, Uri uri) {
            super(context, uri);
            this.parentInfo = parentInfo;
        }

        @Override
        public Cursor queryCursor() {
            return queryPhotoCursor();
        }

        public Cursor queryPhotoCursor() {
            if (parentInfo == null) {
                // Without a parent there is nothing to query, and a null cursor is delivered.
                return null;
            }
            // A loader keeps the application context, which the cast expects to be the AppConfig.
            AppConfig app = (AppConfig) getContext();
            // Rows are limited to the current user's kco as well as the parent's id and type.
            return app.commHelper.cacheHelper.queryPhotos(app.getCurrentUser().kco, parentInfo.id, parentInfo.type);
        }
    }
}
