/*
 * Binds photo rows from a cursor into a RecyclerView, with an optional header view taking adapter
 * position 0 and pushing every data row down by one in each position-based method. Each row holder
 * registers itself once as the listener for its thumbnail, notes, delete button, tag spinner and
 * switch, and on every event re-reads the Photo from the shared cursor at its current position.
 * Tag and switch changes are written back through the host's saveDataLegacy, while notes and
 * delete record the photo on the host and open its dialogs. photoColumns must be rebuilt by
 * updateColumnIndex whenever the cursor changes.
 */
package app.photo;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.CursorRecyclerAdapter;
import app.core.commons.res.Ids;
import app.res.DimenRes;
import app.core.commons.res.Layouts;
import app.res.ArrayRes;
import app.res.StringIds;
import app.base.ui.ViewHostFragment;
import app.support.AppUtilsKt;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcommons.model.Photo;

import java.util.Arrays;
import java.util.List;

public class PhotoListAdapter extends CursorRecyclerAdapter {

    /**
     * Holds the header row; photo holders extend it so both row kinds can be cast to one type when
     * binding.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inner class because its handlers read the adapter's cursor, columns, header, tag list and
     * host; one holder serves whatever row its view currently shows.
     */
    public class PhotoViewHolder extends HeaderViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

        public final ImageView thumbnail;
        public final Spinner tagSpinner;
        public final TextView notesView;
        public final View deleteButton;
        public final CompoundButton stampSwitch;
        public final TextView infoView;

        public PhotoViewHolder(View v) {
            super(v);

            this.thumbnail = (ImageView) MobileFormsUtils.requireView(v, Ids.mcm_photo_item_image);
            this.tagSpinner = (Spinner) MobileFormsUtils.requireView(v, Ids.mcm_photo_item_tag);
            this.notesView = (TextView) MobileFormsUtils.requireView(v, Ids.mcm_photo_item_notes);
            this.deleteButton = MobileFormsUtils.requireView(v, Ids.mcm_photo_item_delete);
            this.stampSwitch = (CompoundButton) MobileFormsUtils.requireView(v, Ids.mcm_photo_item_switch);
            this.infoView = (TextView) MobileFormsUtils.requireView(v, Ids.mcm_photo_text_info);

            // All rows share one tag adapter, so setTags changes the choices in every spinner at
            // once.
            tagSpinner.setAdapter(tagAdapter);
            tagSpinner.setOnItemSelectedListener(this);
            notesView.setOnClickListener(this);
            thumbnail.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            stampSwitch.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            // The photo is looked up at click time, not captured at bind, so a recycled holder
            // acts on the row it now shows.
            Photo photo = getPhoto();
            int id = v.getId();

            if (id == Ids.mcm_photo_item_image) {
                host.onPhotoClicked(photo);
            } else if (id == Ids.mcm_photo_item_notes) {
                FormArgsBuilder fragment = host;
                // Throws if the host has no form, before any photo is stored or any dialog shown.
                if (fragment.form == null)
                    throw new NullPointerException();
                fragment.selectedPhoto = photo;
                // A missing description opens the dialog with empty text.
                String notes = photo.description != null ? photo.description : "";
                fragment.showDialog(-11, -2, 16711681, notes, null, fragment.getString(StringIds.mcm_notes),
                        fragment.getResources().getInteger(DimenRes.mcm_photo_item_description_max_length));
            } else if (id == Ids.mcm_photo_item_delete) {
                FormArgsBuilder fragment = host;
                if (fragment.form == null)
                    throw new NullPointerException();
                fragment.selectedPhoto = photo;
                // Quoted and shortened description for the confirmation message
                String quoted = "";
                // A 20-character description gives its first 14 characters, with newlines turned
                // into spaces, plus an ellipsis, all in quotes: 17 characters; one of 14 or fewer
                // is quoted whole; a null or empty one leaves the quote empty.
                if (!TextUtils.isEmpty(photo.description)) {
                    if (photo.description.length() > 14) {
                        quoted = "'" + photo.description.replace("\n", " ").substring(0, 14) + '\u2026' + "'";
                    } else {
                        quoted = "'" + photo.description + "'";
                    }
                }
                fragment.showDialog(-7, 16711682, fragment.getString(StringIds.mcm_remove_photo_confirm_message, quoted),
                        Boolean.FALSE, Boolean.TRUE);
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Photo photo = getPhoto();
            String tag = photo.tag;
            // Index 0 is the placeholder, so choosing it stores an empty tag; a null stored tag
            // does not equal the empty string, so that choice still saves.
            String tag2 = position > 0 ? tagAdapter.getItem(position) : "";
            // Saving only on a real change keeps repeated selection callbacks for the same value
            // from rewriting the photo.
            if (!tag2.equals(tag)) {
                photo.tag = tag2;
                ViewHostFragment fragment = host;
                fragment.saveDataLegacy(16711683, photo);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Ignore
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Photo photo = getPhoto();
            // Same change check as the tag: only a differing state is written back.
            if (photo.switcherChecked != isChecked) {
                photo.switcherChecked = isChecked;
                ViewHostFragment fragment = host;
                fragment.saveDataLegacy(16711683, photo);
            }
        }

        /**
         * Moves the adapter's shared cursor as a side effect; with a header, adapter position 3
         * reads cursor row 2. The Photo is built fresh on each call, so edits to it persist only
         * through the host's save.
         */
        public Photo getPhoto() {
            int pos = getAdapterPosition();
            if (headerView != null)
                --pos;
            cursor.moveToPosition(pos);
            return Photo.fromCursor(cursor, photoColumns);
        }
    }

    /**
     * Entry 0 holds the placeholder; real tags follow from index 1.
     */
    public final ArrayAdapter<String> tagAdapter;
    public final FormArgsBuilder host;

    /**
     * Stays null until updateColumnIndex runs with a non-null cursor; binding and getPhoto read
     * it.
     */
    public Photo.ColumnIndexes photoColumns;
    /**
     * When non-null it occupies position 0 and is the one view used for every header holder.
     */
    public View headerView;

    public PhotoListAdapter(Context context, FormArgsBuilder host) {
        super(context, null);

        AppUtilsKt.checkNotNull(host);
        this.host = host;

        tagAdapter = new ArrayAdapter<>(context, Layouts.mcm_simple_spinner_item_no_side_paddings);
        tagAdapter.setDropDownViewResource(Layouts.mcm_simple_spinner_item_dropdown);

        headerView = null;

        setTags(Arrays.asList(context.getResources().getStringArray(ArrayRes.mcm_photo_tags)));
    }

    /**
     * Clearing and re-adding keeps the placeholder at index 0, which bindPhoto and onItemSelected
     * treat as no tag; tags [Front, Back] give [placeholder, Front, Back], and picking index 2
     * stores Back.
     */
    public final void setTags(List<String> mTags) {
        tagAdapter.clear();
        tagAdapter.add(context.getString(StringIds.mcm_photo_tag_placeholder));
        tagAdapter.addAll(mTags);
    }

    @Override
    public String getIdColumnName() {
        return "Photo__id";
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // Adds one for the header: 5 cursor rows give 6 items.
        return headerView == null ? count : count + 1;
    }

    /**
     * Counts cursor rows only, ignoring any header.
     */
    public int getDataItemCount() {
        return super.getItemCount();
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        // Forwards to bindPhoto so subclasses can extend binding through its hooks.
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        bindPhoto(viewHolder, position, cursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        // The header keeps its own content and is never bound; other positions lose one before
        // reaching the cursor, so position 1 binds row 0.
        if (headerView != null) {
            if (position == 0)
                return;
            --position;
        }
        super.onBindViewHolder(viewHolder, position);
    }

    public void bindPhoto(HeaderViewHolder holder, int position, Cursor cursor) {
        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
        Photo photo = Photo.fromCursor(cursor, photoColumns);

        if (photo.tagRequired) {
            viewHolder.tagSpinner.setVisibility(View.VISIBLE);
            // No tag selects the placeholder; otherwise the tag's index in the list is used, and a
            // tag missing from the list gives -1 from getPosition.
            int tagPos = photo.hasNoTag() ? 0 : tagAdapter.getPosition(photo.tag);
            // The listener is detached while the selection is set, so filling the row does not
            // count as a user change and trigger a save.
            AdapterView.OnItemSelectedListener l = viewHolder.tagSpinner.getOnItemSelectedListener();
            viewHolder.tagSpinner.setOnItemSelectedListener(null);
            viewHolder.tagSpinner.setSelection(tagPos);
            viewHolder.tagSpinner.setOnItemSelectedListener(l);
        } else {
            viewHolder.tagSpinner.setVisibility(View.GONE);
        }

        viewHolder.notesView.setText(photo.description);

        // Subclasses decide per photo whether the delete button is offered.
        viewHolder.deleteButton.setVisibility(isDeleteAllowed(photo) ? View.VISIBLE : View.GONE);

        viewHolder.stampSwitch.setVisibility(View.GONE);

        String info = null;

        viewHolder.infoView.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(info))
            viewHolder.infoView.setText(info);

        isSwitchVisible(photo);

        viewHolder.notesView.setEnabled(true);

        // Runs after the default binding so subclasses can override any of it, and before the
        // thumbnail load starts.
        onBindExtras(viewHolder, photo);

        MobileFormsUtils.loadImage(context, photo.localPath, viewHolder.thumbnail);
    }

    /**
     * Default allows deleting every photo.
     */
    public boolean isDeleteAllowed(Photo photo) {
        return true;
    }

    public boolean isSwitchVisible(Photo photo) {
        return true;
    }

    public void onBindExtras(PhotoViewHolder viewHolder, Photo photo) {
    }

    @Override
    public long getItemId(int position) {
        // The header has no stable id; each data id comes from the cursor row one position
        // earlier.
        if (headerView != null) {
            if (position == 0)
                return RecyclerView.NO_ID;
            --position;
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the header, type 0 a photo row; onCreateViewHolder branches on this.
        return headerView != null && position == 0 ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(Layouts.mcm_photo_list_item, parent, false);
            holder = new PhotoViewHolder(view);
        } else {
            // The single header view gets full-width, content-height layout params before being
            // wrapped.
            headerView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            holder = new HeaderViewHolder(headerView);
        }
        return holder;
    }

    @Override
    public void updateColumnIndex() {
        super.updateColumnIndex();
        // Rebuilds column indexes from the new cursor; a null cursor leaves the previous ones in
        // place.
        if (cursor != null)
            photoColumns = new Photo.ColumnIndexes(cursor);
    }
}
