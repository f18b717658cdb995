/*
 * Renders one form section as a grid of fields in a RecyclerView and handles every interaction
 * that leaves the list: map picker, photo list, workflow list, image viewer and dialogs. The row
 * awaiting an answer is held in pendingPosition, and a click is ignored while one is pending.
 * Dialogs that answer through handleAction move that row into savedPosition, and handleAction
 * serves savedPosition first. Results from started activities arrive in onActivityResult and use
 * pendingPosition. Both values and the error flag survive recreation. computeLayout turns field
 * widths into per-item spans and header marks for the SectionSpanLookup.
 */
package app.forms.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.forms.util.MobileFormsUtils;
import app.form.model.FieldStyle;
import app.form.model.FormField;
import app.form.model.FormSection;
import app.form.model.SectionPosition;
import app.form.model.TypedBitSetList;
import app.form.model.WorkflowStep;
import app.forms.section.DataObserver;
import app.forms.section.SectionAdapter;
import app.forms.section.SectionDecoration;
import app.forms.section.SectionSpanLookup;
import app.logging.Logger;
import app.photo.DocumentImportTask;
import app.photo.PhotoSource;
import app.base.ui.BaseActivity;
import app.res.DimenRes;
import app.resources.IdRes;
import app.res.StringIds;

import com.google.android.gms.maps.model.LatLng;
import com.belroren.mcommons.image.app.ImageViewerActivity;
import com.belroren.mcommons.location.LocationPickerActivity;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.mforms.activity.ResponsePhotoListActivity;
import com.belroren.mcommons.mforms.activity.WorkflowResponseListActivty;
import com.belroren.mcommons.mforms.model.CheckListItem;
import com.belroren.mcommons.mforms.model.ResponseImage;
import com.belroren.mcommons.model.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class NormalSectionFragment extends FormSectionFragment
        implements SectionAdapter.SectionListener, View.OnClickListener, PhotoSource {

    public RecyclerView sectionList;
    public SectionAdapter adapter;
    public SectionSpanLookup itemLayout;
    /**
     * Adapter position of the row whose external result is outstanding, or -1 when none is; the
     * click handlers use it as a one-at-a-time lock.
     */
    public int pendingPosition = -1;
    /**
     * Row waiting for a date, select or checklist dialog answer, moved here from pendingPosition
     * by onDialogShown; -1 when none.
     */
    public int savedPosition = -1;
    /**
     * Mirrors whether the last bindData call carried errors; saved and restored so the adapter
     * shows them again after recreation.
     */
    public boolean showErrors;

    @Override
    public void onImageMissing() {
        Toast.makeText(getContext(), StringIds.mobile_forms_missing_image, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onImageStillLoading() {
        Toast.makeText(getContext(), StringIds.mobile_forms_still_loading_image, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLocationClicked(Location value, int position) {
        // Ignores the click while another row still waits for a result, so only one picker is open
        // at a time.
        if (pendingPosition != -1) return;
        pendingPosition = position;
        final FragmentActivity parent = getActivity();
        // Fallback map centre, replaced by the field's own value when it has one, or else by the
        // best known device location.
        LatLng defaultLocation = new LatLng(49.8567, 2.4508);
        boolean hasLocation = false;
        if (value != null) {
            defaultLocation = new LatLng(value.getLatitude(), value.getLongitude());
            // Only a value already stored in the field counts as a location; a device position
            // merely centres the map.
            hasLocation = true;
        } else {
            Location lastLocation = LocationService.getBestLocation(parent);
            if (lastLocation != null) {
                defaultLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }
        Intent i = LocationPickerActivity.createIntent(parent, defaultLocation, hasLocation, true);
        try {
            // A failure to start the picker is only logged.
            startActivityForResult(i, 1);
        } catch (Exception e) {
            Logger.error("LocationPikerHelper", "Exception open location picker", e);
        }
    }

    @Override
    public void onImagesClicked(int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        // The photo list and workflow list are keyed by row index rather than adapter position, so
        // the subclass's rowFor decides which row's data opens.
        final int rowIndex = rowFor(position);
        List<ResponseImage> images = formSection.getExtraPhotos(rowIndex);
        SectionPosition pos = new SectionPosition(formSection.sequence, rowIndex);
        Intent i = ResponsePhotoListActivity.newIntent(getContext(), formSection, pos, images, displayConfig.readOnly);
        // The result comes back as request code 4, which stores the images and also saves the
        // section.
        startActivityForResult(i, 4);
    }

    @Override
    public void onWorkflowClicked(int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        final int rowIndex = rowFor(position);
        List<WorkflowStep> items = formSection.getWorkflowItems(rowIndex);
        Intent i = WorkflowResponseListActivty.newIntent(getContext(), formSection, items, rowIndex, displayConfig.readOnly);
        startActivityForResult(i, 5);
    }

    @Override
    public void onChecklistClicked(Collection<CheckListItem> values, Collection<CheckListItem> def, int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        // The lists are copied before they are passed to the dialog.
        showDialog(-13, -1, new ArrayList<CheckListItem>(values), new ArrayList<CheckListItem>(def));
        // Hands the row over to savedPosition because the checklist answer arrives through
        // handleAction.
        onDialogShown(-13);
    }

    @Override
    public void onAttachmentClearClicked(int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        // The confirmation keeps pendingPosition, because handleAction clears the row from there
        // when button 1 answers "OK".
        showDialog(-7, 1, getString(StringIds.mobile_forms_clear_item_confirmation), false, true);
    }

    @Override
    public void onDocumentClicked(String uid, int position) {
        // Forwards straight to the callback without touching pendingPosition, so a document click
        // is never blocked by a pending result.
        callback.onValueSet(uid, position);
    }

    @Override
    public void onDateClicked(Date value, int click, int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        // The current value is passed as formatted text; handleAction parses the text that comes
        // back.
        showDialog(-5, -1, BaseActivity.formatDateTime(value), click, 0L, 0L, true);
        onDialogShown(-5);
    }

    /**
     * For dialog ids -5, -12 and -13 it moves the row from pendingPosition to savedPosition and
     * frees pendingPosition; other ids leave both unchanged.
     */
    public void onDialogShown(int id) {
        // These dialogs report their result through handleAction
        if (id == -5 || id == -12 || id == -13) {
            savedPosition = pendingPosition;
            pendingPosition = -1;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // IMAGE VIEWER
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onImageFieldClicked(ResponseImage item, boolean remote, int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        // The result comes back as request code 2, which only redraws the row.
        Intent i = ImageViewerActivity.createDownloadIntent(getContext(), item.remoteId, item.localPath, remote);
        startActivityForResult(i, 2);
    }

    @Override
    public void onSignatureClicked(ResponseImage image, String copyPath, int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        Intent i;
        // With a copy path the viewer downloads the remote image into that path; without one it
        // opens the local file for editing. Both report back as request code 6.
        if (copyPath != null) {
            i = ImageViewerActivity.createDownloadIntent(getContext(), image.remoteId, copyPath, true);
        } else {
            i = ImageViewerActivity.createEditIntent(getContext(), image.localPath);
        }
        startActivityForResult(i, 6);
    }

    @Override
    public void onImageClicked(ResponseImage image, String copyPath, int position) {
        if (pendingPosition != -1) return;
        pendingPosition = position;
        // With a copyPath, the file is imported in the background behind a loading dialog (-2).
        // Otherwise the select dialog (-12) opens with the image's local path, or with null when
        // image is null.
        if (copyPath != null) {
            final File copyFile = new File(copyPath);
            // This fragment is handed to the import task as its PhotoSource, so the task's
            // image-missing and still-loading outcomes come back to the callbacks at the top.
            new DocumentImportTask(image.remoteId, copyFile, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            showDialog(-2, 0, getString(StringIds.loading_message));
        } else {
            showDialog(-12, -1, image != null ? image.localPath : null);
            onDialogShown(-12);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // SECTION LISTENER
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean handleAction(int action, int button, Object value) {
        Logger.trace();
        // Dialog answers for a saved row are handled first; any other action is still counted as
        // handled once a row is saved, and savedPosition is reset either way.
        if (savedPosition >= 0) {
            if (action == -5) {
                String dateValue = (String) value;
                // An empty date string clears the field instead of being parsed.
                if (!TextUtils.isEmpty(dateValue)) {
                    final Date date = BaseActivity.parseDate(dateValue);
                    adapter.setDateValue(date, savedPosition);
                } else {
                    adapter.setDateValue(null, savedPosition);
                }
            } else if (action == -13) {
                ArrayList<CheckListItem> items = (ArrayList<CheckListItem>) value;
                adapter.setChecklistValue(items, savedPosition);
            } else if (action == -12) {
                String uid = (String) value;
                // An empty uid from the select dialog clears the whole item, including any
                // attachment file, rather than storing an empty selection.
                if (TextUtils.isEmpty(uid)) {
                    clearItem(savedPosition);
                } else {
                    adapter.setSelectValue(uid, savedPosition);
                }
            }
            savedPosition = -1;
            return true;
        } else if (pendingPosition >= 0) {
            if (action == -7 && button == 1) {
                // Only button 1 with the value "OK" clears the item; any other answer just
                // releases the pending row.
                if ("OK".equals(value)) {
                    clearItem(pendingPosition);
                }
            }
            pendingPosition = -1;
            return true;
        }
        // False means no row was waiting, so the caller may handle the action elsewhere.
        return false;
    }

    public final void clearItem(int index) {
        // The index addresses the visible fields and the adapter alike, so both must list the same
        // fields in the same order.
        FormField field = formSection.getVisibleFields().get(index);
        boolean deleteFile = false;
        boolean modified = false;
        boolean isAttachment;
        // Only the attachment types IMAGE, PHOTO and SIG own a file that has to be removed.
        switch (field.type) {
            case "IMAGE":
            case "PHOTO":
            case "SIG":
                isAttachment = true;
                break;
            default:
                isAttachment = false;
                break;
        }
        if (isAttachment) {
            field.ensureValue();
            Document document = field.value.getImage(field);
            if (document != null) {
                deleteFile = true;
                MobileFormsUtils.deleteFile(document.localPath);
                // Records whether the attachment had a remote id, so the cleared state is written
                // back explicitly below.
                modified = !TextUtils.isEmpty(document.remoteId);
            }
        }
        SectionAdapter adapter = this.adapter;
        adapter.getField(index).createValue();
        adapter.notifyItemChanged(index);
        // Runs after createValue, which would otherwise overwrite the marker; a value with a
        // remote id is set to "EMPTY" instead of being left as a fresh value.
        if (deleteFile && modified) {
            field.ensureValue();
            field.value.setValue("EMPTY");
        }
    }

    public final void loadSection() {
        Logger.trace();
        if (formSection != null) {
            adapter.form = formSection;
            // The spans must be computed before the adapter redraws so each item gets its width on
            // the first layout.
            computeLayout(formSection);
            adapter.notifyDataSetChanged();
            updateTitle();
        } else {
            Logger.warn("NormalSectionFragment", "section is null");
        }
        // Runs even when the section is null, so the buttons still reflect the current state.
        updateButtons();
    }

    public SectionSpanLookup createLayout(int columns) {
        return new SectionSpanLookup(columns);
    }

    public SectionAdapter createAdapter() {
        return new SectionAdapter(this);
    }

    public int rowFor(int position) {
        // Uses the order of the root page's database link when there is one and row 0 otherwise;
        // subclasses derive the row from the adapter position instead.
        if (formSection.getRootPage().databaseLink != null) {
            return formSection.getRootPage().databaseLink.order;
        }
        return 0;
    }

    @Override
    public void bindData(TypedBitSetList errors) {
        boolean hasErrors = !errors.isEmpty();
        this.showErrors = hasErrors;
        SectionAdapter adapter = this.adapter;
        if (adapter != null) {
            // Redraws when the error state changes and on every call that carries errors, so new
            // error marks appear even if the flag stays true.
            if (adapter.showErrors != hasErrors || hasErrors) {
                adapter.showErrors = hasErrors;
                adapter.notifyDataSetChanged();
            }
        }
        if (showErrors) {
            // Scrolls to the first error bit; the bit index is used as an adapter position.
            int item = errors.selection.nextSetBit(0);
            sectionList.scrollToPosition(item);
            Toast.makeText(getContext(), StringIds.mobile_forms_section_contains_errors, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Computes how many grid columns each field occupies and which positions are full-width
     * headers. For example, with 4 columns and widths 2, 1 (append), 3, 2 (append), 2 (append),
     * the rows close at items 1, 2 and 4 with totals 3, 3 and 4, so items 1 and 2 each gain one
     * column, giving spans 2, 2, 4, 2, 2.
     */
    public void computeLayout(FormSection section) {
        SectionSpanLookup layout = itemLayout;
        final int columns = layout.defaultSpan;
        final List<FormField> fields = layout.sectionItems(section);
        final int size = fields.size();
        //
        // Map the last item of each row to the number of columns that row uses
        //
        SparseIntArray appendTracker = new SparseIntArray();
        //
        // Columns used by each item
        //
        int spans[] = new int[size];
        int append = 0;
        for (int i = 0; i < size; i++) {
            FormField field = fields.get(i);
            FieldStyle fieldLayout = field.layout;
            // A field never spans more than the grid's column count.
            final int width = Math.min(columns, fieldLayout.getTotalColumns());
            spans[i] = width;
            // A field that does not append starts a new row, which closes the previous row at the
            // item before it.
            if (!fieldLayout.append) {
                if (i != 0) {
                    appendTracker.put(i - 1, append);
                }
                append = width;
            } else {
                append += width;
                // An appended field that does not fit moves to a new row; the previous row is
                // recorded only if it left columns free.
                if (append > columns) {
                    final int last = append - width;
                    if (last < columns) {
                        appendTracker.put(i - 1, last);
                    }
                    append = width;
                }
            }
            //
            // The last item closes the final row
            //
            if (i == size - 1) {
                appendTracker.put(i, append);
            }
        }
        //
        // Widen the last item of each row to fill the remaining columns
        //
        for (int i = 0; i < appendTracker.size(); i++) {
            final int pos = appendTracker.keyAt(i);
            final int total = appendTracker.get(pos);
            final int items = spans[pos];
            final int extra = columns - total;
            int span = items;
            if (extra > 0) {
                span += extra;
            }
            // The widened span is capped at the grid's column count.
            span = Math.min(span, columns);
            spans[pos] = span;
        }
        layout.spans = spans;
        //
        // Mark full-width subtitles as headers, followed by the image and workflow rows
        //
        int position = 0;
        final int realColumns = fields.size();
        final int spanLen = layout.spans.length;
        layout.headers = new BitSet();
        for (; position < realColumns; position++) {
            FormField field = fields.get(position);
            boolean isHeader = "SUBTITLE".equalsIgnoreCase(field.getType());
            if (isHeader && layout.spans[position % spanLen] == columns) {
                layout.headers.set(position);
            }
        }
        // The image row and the workflow row follow the fields and are always headers, in that
        // order.
        if (section.includeImages) {
            layout.headers.set(position++);
        }
        if (section.hasWorkflow()) {
            layout.headers.set(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pendingPosition survives recreation under "cep", so a result that arrives afterwards
        // lands on the same row. savedPosition survives the same way under "csp".
        if (savedInstanceState == null) {
            pendingPosition = -1;
        } else {
            // Without "cep" in the bundle this yields 0 rather than -1; "csp" defaults to -1.
            pendingPosition = savedInstanceState.getInt("cep");
            savedPosition = savedInstanceState.getInt("csp", -1);
            this.showErrors = savedInstanceState.getBoolean("showErrors");
        }
        // The adapter is built here, before the view exists; onViewCreated attaches it to the
        // list.
        adapter = createAdapter();

        boolean incorrect = displayConfig.showIncorrect;
        if (adapter.highlightErrors != incorrect) {
            adapter.highlightErrors = incorrect;
            adapter.notifyDataSetChanged();
        }

        boolean readOnly = displayConfig.readOnly;
        if (adapter.readOnly != readOnly) {
            adapter.readOnly = readOnly;
            adapter.notifyDataSetChanged();
        }

        boolean showErrors = this.showErrors;
        // Redraws whenever errors are shown, even when the flag did not change, matching bindData.
        if (adapter.showErrors != showErrors || showErrors) {
            adapter.showErrors = showErrors;
            adapter.notifyDataSetChanged();
        }

        // Refresh the buttons whenever the adapter data changes
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                updateButtons();
            }
        };
        SectionAdapter adapter = this.adapter;

        // Unregisters any earlier DataObserver before registering the new one, so the adapter
        // carries only one.
        if (adapter.dataObserver != null) {
            adapter.unregisterAdapterDataObserver(adapter.dataObserver);
        }
        adapter.observer = observer;
        DataObserver dataObserver = new DataObserver(adapter);
        adapter.dataObserver = dataObserver;
        adapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.trace();
        // Runs after onViewCreated, so itemLayout and sectionList exist when the section is loaded
        // and laid out.
        loadSection();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobileFormsUtils.hideKeyboard(getContext(), getView(), true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1:
                if (Activity.RESULT_OK == resultCode) {
                    // The picked point comes back as a LatLng and is converted to a Location with
                    // an empty provider name; a missing point stores null.
                    final LatLng out = intent.getParcelableExtra("location_lat_lng");
                    Location location = null;
                    if (out != null) {
                        location = new Location("");
                        location.setLatitude(out.latitude);
                        location.setLongitude(out.longitude);
                    }
                    adapter.setLocationValue(location, pendingPosition);
                }
                // Every case releases the pending row whatever the result code, so a cancelled
                // activity unblocks new clicks.
                pendingPosition = -1;
                break;
            case 2:
                if (Activity.RESULT_OK == resultCode) {
                    adapter.notifyItemChanged(pendingPosition);
                }
                pendingPosition = -1;
                break;
            case 3:
                if (Activity.RESULT_OK == resultCode) {
                    final List<ResponseImage> out = ResponsePhotoListActivity.getImages(intent);
                    adapter.setImagesValue(out, pendingPosition);
                }
                pendingPosition = -1;
                break;
            case 4:
                if (Activity.RESULT_OK == resultCode) {
                    final List<ResponseImage> out = ResponsePhotoListActivity.getImages(intent);
                    adapter.setImagesValue(out, pendingPosition);
                    // Photo and workflow results are saved at once, unlike the other cases, which
                    // only update the adapter.
                    sectionData.saveSection();
                }
                pendingPosition = -1;
                break;
            case 5:
                if (Activity.RESULT_OK == resultCode) {
                    final List<WorkflowStep> out = WorkflowResponseListActivty.getWorkflows(intent);
                    adapter.setWorkflowValue(out, pendingPosition);
                    sectionData.saveSection();
                }
                pendingPosition = -1;
                break;
            case 6:
                if (Activity.RESULT_OK == resultCode) {
                    // The viewer returns nothing to store, so on success the row is only redrawn.
                    adapter.notifyItemChanged(pendingPosition);
                }
                pendingPosition = -1;
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.trace();
        super.onSaveInstanceState(outState);
        // Both positions are saved so a result or dialog answer that arrives after recreation
        // still reaches the right row.
        outState.putInt("cep", pendingPosition);
        outState.putInt("csp", savedPosition);
        outState.putBoolean("showErrors", showErrors);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The column count from resources sets both the grid layout manager and the span lookup,
        // so the spans computed later always fit the grid.
        final int columns = getContext().getResources().getInteger(DimenRes.mobile_forms_grid_span);
        sectionList = (RecyclerView) view.findViewById(IdRes.mobile_form_section_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        itemLayout = createLayout(columns);
        layoutManager.setSpanSizeLookup(itemLayout);
        sectionList.setLayoutManager(layoutManager);
        sectionList.setAdapter(adapter);
        // Item animations are turned off, so rows change without animation when individual items
        // are updated.
        sectionList.setItemAnimator(null);
        SectionDecoration decoration = new SectionDecoration(getContext(), itemLayout);
        sectionList.addItemDecoration(decoration);
    }
}
