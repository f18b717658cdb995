/*
 * Builds an issue edit fragment in add mode, with arguments that carry the photo limits and
 * stamping flags from the application settings, plus the KCO value, the current visit id and a
 * completion setting. isNewIssue returns true for every instance, even when newInstance was given
 * an existing issue and stored false under NEW_ISSUE_ARG.
 */
package app.task.fragments;

import android.os.Bundle;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.ArrayUtils;
import app.issue.ui.IssueEditFragment;
import app.photo.FormArgsBuilder;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Issue;
import com.belroren.mcommons.model.PhotoParentInfo;

/** Details fragment for add and edit mode */
public class NewTaskIssueFragment extends IssueEditFragment {


    @Override
    public boolean isNewIssue() {
        return true;
    }

    public static NewTaskIssueFragment newInstance(McareApplication app, Issue issue) {
        int maxW = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxWidth());
        int maxH = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxHeight());
        int maxN = MobileFormsUtils.parseIntOrZero(app.getPhotoMaxNumber());

        boolean stampPhoto = app.isStampPhoto();
        boolean stampPhotoGps = app.isStampPhotoGps();

        boolean isNewIssue = issue == null;
        // A null issue means add mode, so a freshly generated UUID becomes the photo parent id;
        // otherwise the existing issue's mUuid is used.
        String issueId = isNewIssue ? ArrayUtils.generateUuid() : issue.mUuid;

        Bundle args = FormArgsBuilder.buildArguments(
                new PhotoParentInfo(issueId, 3), 1, 2,
                maxW, maxH, maxN, stampPhoto, stampPhotoGps);
        args.putInt("KCO_ARG", app.getKco());
        args.putLong("VISIT_ID_ARG", app.getCurrentVisitId());
        args.putBoolean("NEW_ISSUE_ARG", isNewIssue);
        // The completion flag is read from the application config under the key shown, with no
        // context argument.
        args.putBoolean("COMPLETE_NEW_ISSUE_ARG", app.getConfigBoolean("CCCOMPLETENEWISSUE", null));

        NewTaskIssueFragment fragment = new NewTaskIssueFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
