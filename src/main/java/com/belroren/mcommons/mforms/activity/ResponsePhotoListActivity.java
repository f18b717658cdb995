/*
 * Shows and edits the photos of one form response field, working on an in-memory list of
 * ResponseImage rather than stored photo rows. newIntent packs the images, section, field position
 * and read-only flag into the intent. On first creation, onCreate turns them into fragment
 * arguments, together with the photo limits read from config, and adds the fragment. The
 * fragment's image list is shared with its cursor loader, which presents it as rows, and
 * onPhotoEvent adds or removes entries and then notifies the content URI. On back, the current
 * list is returned in the result under "images", where getImages reads it.
 */
package com.belroren.mcommons.mforms.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;

import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.comm.session.QueryCursorLoader;
import app.comm.session.Response;
import app.form.model.FormSection;
import app.form.model.SectionPosition;
import app.forms.util.MobileFormsUtils;
import app.photo.FormArgsBuilder;
import app.photo.PhotoCallback;
import app.photo.PhotoListAdapter;
import app.res.StringIds;

import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.model.Photo;
import com.belroren.mcommons.model.PhotoParentInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResponsePhotoListActivity extends BaseActivity {

    public static class PhotoListFragment extends FormArgsBuilder {

        /**
         * A shared parent info with both values set to -1, passed to buildArguments by every
         * instance of this screen.
         */
        public static PhotoParentInfo defaultParentInfo = new PhotoParentInfo(-1L, -1);

        /**
         * The list is held by reference by ImageCursorLoader as well, and each image's position in
         * it serves as its photo id.
         */
        public List<ResponseImage> images;
        public SectionPosition fieldDocumentInfo;
        public boolean readOnly;


        // Keeps the image list in step with photos added to or deleted from the list.
        @Override
        public void onPhotoEvent(Object... params) {
            int evtId = (Integer) params[0];
            switch (evtId) {
                // Both event codes append a new image, built from the photo and this field's
                // position, to the end of the list.
                case 16711683:
                case 16711686: {
                    Photo photo = (Photo) params[1];
                    images.add(ResponseImage.fromPhoto(fieldDocumentInfo, photo));
                    MobileFormsUtils.notifyContentChanged(getContext(), contentUri);
                    break;
                }
                case 16711684: {
                    Photo photo = (Photo) params[1];
                    // The photo id is used as a list index, which holds because createPhoto and
                    // queryCursor give each photo its list position as id. Removing shifts every
                    // later entry down one place.
                    int index = (int) photo.id;
                    images.remove(index);
                    MobileFormsUtils.notifyContentChanged(getContext(), contentUri);
                }
            }
        }

        @Override
        public PhotoListAdapter createAdapter() {
            return new ResponsePhotoListAdapter(getContext(), this, readOnly);
        }

        @Override
        public Photo createPhoto(File file) {
            Photo photo = new Photo(parentInfo, file, true);
            // The new photo's id is the index it will take once appended. For example, with 3
            // images it gets id 3.
            photo.id = images.size();
            return photo;
        }

        @Override
        public List<String> getTags() {
            return new ArrayList<>();
        }

        @Override
        public boolean canAddPhoto() {
            // Adding is blocked when the screen is read-only or maxPhotos is 0 or less. For
            // example, with maxPhotos 5 and 5 photos counted, this returns false.
            return !readOnly && maxPhotos > 0 && getPhotoCount() < maxPhotos;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // The activity adds these to the arguments built by FormArgsBuilder.buildArguments.
            images = (List<ResponseImage>) args.getSerializable("images");
            fieldDocumentInfo = args.getParcelable("fieldDocumentInfo");
            readOnly = args.getBoolean("readOnly");
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            // The loader gets the same list object, so any change to images shows up in its next
            // query.
            return new ImageCursorLoader(getContext(), contentUri, images);
        }
    }

    /**
     * Set in onCreate on both first creation and recreation, and read in onBackPressed to return
     * its images.
     */
    public PhotoListFragment photoListFragment;
    public boolean readOnly;

    @Override
    public boolean handleAction(int msgId, int intParam, Object joParam) {
        return false;
    }

    @Override
    public Response fetchFromComm(Object... params) {
        return null;
    }

    @Override
    public void submitToComm(Object... params) {

    }

    public static Intent newIntent(Context ctx, FormSection section, SectionPosition fieldDocumentInfo, List<ResponseImage> images, boolean readOnly) {
        Intent intent = new Intent(ctx, ResponsePhotoListActivity.class);
        // Copied, so the list the photo screen adds to is modifiable whatever List is passed in.
        intent.putExtra("images", new ArrayList<>(images));
        intent.putExtra("section", section);
        intent.putExtra("fieldDocumentInfo", fieldDocumentInfo);
        intent.putExtra("readOnly", readOnly);
        return intent;
    }

    public static List<ResponseImage> getImages(Intent intent) {
        // Reads the result set by onBackPressed. This is null if the intent has no "images" extra.
        return (List<ResponseImage>) intent.getSerializableExtra("images");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        List<ResponseImage> images = (List<ResponseImage>) intent.getSerializableExtra("images");
        FormSection section = intent.getParcelableExtra("section");
        SectionPosition fieldDocumentInfo = intent.getParcelableExtra("fieldDocumentInfo");
        readOnly = intent.getBooleanExtra("readOnly", false);

        // Arguments are built and the fragment added only on first creation. After recreation, the
        // fragment manager already holds the fragment, so it is looked up instead of being added a
        // second time.
        if (savedInstanceState == null) {
            AppConfig appConfig = (AppConfig) getApplicationContext();
            // These three limits come from config names that MobileFormsModule.getNames lists.
            int maxWidth = appConfig.getConfigInt("MFPHOTOMAXWIDTH", null);
            int maxHeight = appConfig.getConfigInt("MFPHOTOMAXHEIGHT", null);
            int photoCount = appConfig.getConfigInt("MFPHOTOMAXNUMBER", null);
			
            int mode = 1;
            int scope = 2;

            // The last two flags passed to buildArguments are false. The three extras are put
            // after it into the same bundle.
            Bundle args = FormArgsBuilder.buildArguments(PhotoListFragment.defaultParentInfo, mode, scope, maxWidth, maxHeight, photoCount, false, false);
            args.putParcelable("fieldDocumentInfo", fieldDocumentInfo);
            // The cast is needed because putSerializable takes a Serializable, while the list was
            // read back as a List.
            args.putSerializable("images", (Serializable) images);
            args.putBoolean("readOnly", readOnly);

            photoListFragment = new PhotoListFragment();
            photoListFragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.add(android.R.id.content, photoListFragment);
            tx.commit();
        } else {
            photoListFragment = (PhotoListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        setTitle(StringIds.mobile_forms_images);
        // The intent must carry a section, because its title is read here on both creation paths.
        setActionBarTitle(section.title);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // A back press first pops any fragment back-stack entry. Only when none is left is the
        // image list returned as RESULT_OK and the screen closed.
        if (!fm.popBackStackImmediate()) {
            Intent intent = new Intent();
            // The list is returned even when the screen is read-only or nothing changed.
            intent.putExtra("images", (Serializable) photoListFragment.images);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    public static class ResponsePhotoListAdapter extends PhotoListAdapter {

        public final boolean readOnly;

        public ResponsePhotoListAdapter(Context context, FormArgsBuilder callback, boolean readOnly) {
            super(context, callback);
            this.readOnly = readOnly;
        }

        @Override
        public void onBindExtras(PhotoViewHolder viewHolder, Photo photo) {
            // Notes are hidden for every response photo.
            viewHolder.notesView.setVisibility(View.GONE);
        }

        @Override
        public boolean isDeleteAllowed(Photo photo) {
            // Delete is offered only on an editable screen and only for photos with a non-empty
            // local path. A photo whose localPath is null or empty keeps no delete option.
            return !readOnly && !TextUtils.isEmpty(photo.localPath);
        }

        @Override
        public boolean isSwitchVisible(Photo photo) {
            // The switch is never shown for response photos.
            return false;
        }

    }

    public static class ImageCursorLoader extends QueryCursorLoader {

        public List<ResponseImage> images;

        public ImageCursorLoader(Context ctx, Uri uri, List<ResponseImage> images) {
            super(ctx, uri);
            this.images = images;
        }

        // Exposes the in-memory images as photo rows; the list position serves as photo id.
        @Override
        public Cursor queryCursor() {
            String[] cols = new String[]{"Photo__id", "parent_id", "type", "path", "creation_date", "description", "tag", "is_tag_required", "dm_pagelistRowid", "switcher", "text_info"};
            MatrixCursor cursor = new MatrixCursor(cols);

            // The counter starts at 0, so each row's id equals the image's list index, which the
            // delete case in onPhotoEvent relies on.
            int order = 0;
            for (ResponseImage image : images) {
                // Values follow the cols order: the running position as id, -1 for parent_id and
                // type, the local path, and remoteId in the dm_pagelistRowid column. The remaining
                // columns hold fixed zeros or empty strings.
                cursor.addRow(new Object[]{order++, -1, -1, image.localPath, 0, "", "", 0, image.remoteId, 0, ""});
            }
            return cursor;
        }
    }
}
