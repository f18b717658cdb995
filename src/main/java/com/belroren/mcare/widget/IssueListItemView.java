/*
 * Card for one issue with a photo-count button and a delete button. setIssue attaches the issue to
 * the card and to both buttons as tags, so the single listener from setControlsClickListener can
 * tell which issue was clicked, and it colours the photo button by the photo rules.
 */
package com.belroren.mcare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Issue;
import com.belroren.mcommons.widget.TintableCompoundDrawablesButton;

public class IssueListItemView extends FrameLayout {
    public final TextView titleText;
    public final TintableCompoundDrawablesButton photosButton;
    public final View deleteButton;

    public IssueListItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_card, this, true);

        titleText = (TextView) MobileFormsUtils.requireView(this, R.id.readingName);
        photosButton = (TintableCompoundDrawablesButton) MobileFormsUtils.requireView(this, R.id.photos);
        deleteButton = MobileFormsUtils.requireView(this, R.id.delete);
    }

    public void setControlsClickListener(OnClickListener listener) {
        // One listener serves both buttons; it can tell them apart by view and find the issue in
        // the clicked view's tag.
        photosButton.setOnClickListener(listener);
        deleteButton.setOnClickListener(listener);
    }

    public void setIssue(Issue issue, String minPhotos, String maxPhotos, boolean strictPhotoRules) {
        setTag(issue);
        photosButton.setTag(issue);
        deleteButton.setTag(issue);

        titleText.setText(issue.getDescription());
        String photosText = issue.mPhotosCount + " of " + maxPhotos;
        photosButton.setText(photosText);
        // The button is red only when strict rules apply and the count is below minPhotos, e.g. 1
        // photo against minimum "2" and maximum "5" shows "1 of 5" in red; minPhotos is parsed
        // only in strict mode because && short-circuits.
        if (strictPhotoRules && (issue.mPhotosCount < Integer.valueOf(minPhotos))) {
            photosButton.setTextColor(ContextCompat.getColor(getContext(), R.color.coins_flat_red));
            photosButton.setCompoundDrawableTint(getResources().getColor(R.color.coins_flat_red));
        } else {
            photosButton.setTextColor(ContextCompat.getColor(getContext(), R.color.coins_card_green));
            photosButton.setCompoundDrawableTint(getResources().getColor(R.color.coins_card_green));
        }
    }
}
