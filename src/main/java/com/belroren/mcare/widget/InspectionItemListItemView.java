/*
 * List card for one inspection checklist item. The constructor inflates the card, caches its child
 * views and fills the pass, fail and subject-to labels through the application. setInspectionItem
 * then binds an item's description, notes marker, optional sublocation heading and a
 * status-dependent count of photos or open issues. Checked state is kept only as alpha, so
 * isChecked reads back what setChecked wrote.
 */
package com.belroren.mcare.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.InspectionItem;

public class InspectionItemListItemView extends FrameLayout implements Checkable {

    public final ViewGroup itemListItem;
    public final View itemCard;
    public final View checkBoxArea;
    public final CompoundButton naSwitch;
    public final TextView description;
    public final View sublocationGroupTitle;
    public final TextView sublocationValue;
    public final View passIcon;
    public final View failIcon;
    public final View subjectToIcon;
    public final View notApplicableIcon;
    public final ImageView notesImage;
    public final TextView entriesAmount;
    public final ImageView entriesImage;
    public final boolean canTakePhotos;

    public InspectionItemListItemView(Context context, boolean canTakePhotos) {
        super(context);
        this.canTakePhotos = canTakePhotos;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.inspection_item_card, this, true);

        itemListItem = (ViewGroup) MobileFormsUtils.requireView(this, R.id.inspection_item_list_item);
        itemCard = MobileFormsUtils.requireView(this, R.id.inspection_item_card);
        naSwitch = (CompoundButton) MobileFormsUtils.requireView(this, R.id.naSwitch);
        checkBoxArea = MobileFormsUtils.requireView(this, R.id.check_box_area);
        description = (TextView) MobileFormsUtils.requireView(this, R.id.description);
        passIcon = MobileFormsUtils.requireView(this, R.id.pass);
        failIcon = MobileFormsUtils.requireView(this, R.id.fail);
        subjectToIcon = MobileFormsUtils.requireView(this, R.id.subject_to);
        notApplicableIcon = MobileFormsUtils.requireView(this, R.id.not_applicable);
        notesImage = (ImageView) MobileFormsUtils.requireView(this, R.id.item_notes_img);
        entriesAmount = (TextView) MobileFormsUtils.requireView(this, R.id.entries_amount);
        // Looked up inside the inner item container rather than the whole card, so this id has to
        // sit under that container.
        entriesImage = (ImageView) MobileFormsUtils.requireView(itemListItem, R.id.entries_image);
        // During construction the view has no parent yet, so getRootView() returns this view
        // itself and the lookup stays inside the just-inflated card.
        sublocationGroupTitle = MobileFormsUtils.requireView(InspectionItemListItemView.this.getRootView(),
                R.id.sublocation_group_title_layout_id);
        sublocationValue = (TextView) MobileFormsUtils.requireView(InspectionItemListItemView.this.getRootView(),
                R.id.group_title_sublocation_value_id);

        McareApplication application = (McareApplication) context.getApplicationContext();

        TextView passLabel = (TextView) MobileFormsUtils.requireView(this, R.id.passLabel);
        // Each outcome label is resolved through the application from a configuration key together
        // with a string resource, instead of being taken straight from the layout.
        passLabel.setText(application.getConfigOrResource("in itempassed", R.string.pass));

        TextView failLabel = (TextView) MobileFormsUtils.requireView(this, R.id.failLabel);
        failLabel.setText(application.getConfigOrResource("in itemfailed", R.string.fail));

        TextView subjectToLabel = (TextView) MobileFormsUtils.requireView(this, R.id.subjectToLabel);
        subjectToLabel.setText(application.getConfigOrResource("in itemsubject", R.string.subj_to));
    }

    @Override
    public boolean isChecked() {
        // The exact comparison holds because setChecked writes only 1.0 or 0.4.
        return getAlpha() == 1;
    }

    @Override
    public void setChecked(boolean checked) {
        // Selected state follows checked so selector drawables react too; unchecked cards are
        // dimmed to 40% opacity.
        setSelected(checked);
        if (checked) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.4f);
        }
    }

    @Override
    public void toggle() {

    }

    public void setInspectionItem(InspectionItem item, boolean canShowSubLocation) {
        // The switch carries the sublocation code as its tag, so whatever handles it can read
        // which sublocation it belongs to.
        naSwitch.setTag(item.sublocation);

        description.setText(item.description);

        String notes = item.checkItemNotes;
        if (!TextUtils.isEmpty(notes)) {
            notesImage.setVisibility(VISIBLE);
        } else {
            notesImage.setVisibility(GONE);
        }

        // The heading shows only when the item has a sublocation and the caller allows it; the
        // text prefers the sublocation description and falls back to the raw code, e.g. an empty
        // description with code K1 shows K1.
        if (!TextUtils.isEmpty(item.sublocation) && canShowSubLocation) {
            sublocationGroupTitle.setVisibility(VISIBLE);
            String text = item.sublocationDesc;
            if (TextUtils.isEmpty(text)) {
                text = item.sublocation;
            }
            sublocationValue.setText(text);
        } else {
            sublocationGroupTitle.setVisibility(GONE);
        }

        String status = item.status;
        // A null status hides both count views; INVISIBLE rather than GONE keeps their space, so
        // the card layout does not shift.
        if (status == null) {
            entriesImage.setVisibility(INVISIBLE);
            entriesAmount.setVisibility(INVISIBLE);
        } else {
            // Only Passed, Failed, SubjectTo and NA are matched; any other string leaves both
            // views as the previous binding set them.
            switch (status) {
                case "Passed":
                    if (canTakePhotos) {
                        entriesImage.setVisibility(VISIBLE);
                        entriesImage.setImageResource(R.drawable.ic_awesome_camera);
                        entriesAmount.setVisibility(VISIBLE);
                        // The count is passed twice: first to pick the plural form, then as the
                        // format argument, e.g. 1 photo versus 3 photos.
                        entriesAmount.setText(getContext().getResources().
                                getQuantityString(R.plurals.photos, item.photosAmount, item.photosAmount));
                    } else {
                        entriesImage.setVisibility(INVISIBLE);
                        entriesAmount.setVisibility(INVISIBLE);
                    }
                    break;
                case "Failed":
                // Failed and subject-to items share one branch that shows a warning icon with the
                // open-issue count.
                case "SubjectTo":
                    entriesImage.setVisibility(VISIBLE);
                    entriesImage.setImageResource(R.drawable.ic_warning);
                    entriesAmount.setVisibility(VISIBLE);
                    entriesAmount.setText(getContext().getResources().
                            getQuantityString(R.plurals.issues, item.openIssuesAmount, item.openIssuesAmount));
                    break;
                case "NA":
                    entriesAmount.setVisibility(INVISIBLE);
                    entriesImage.setVisibility(INVISIBLE);
                    break;
            }
        }
    }
}
