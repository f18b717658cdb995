/*
 * Builds the fragment for adding an issue. It extends app.issue.ui.IssueEditFragment, which is a
 * different class from the IssueEditFragment in this package. The arguments follow the same
 * pattern as that package's newInstance but use photo parent type 7, and they add a
 * COMPLETE_NEW_ISSUE_ARG flag taken from the application configuration. Both newInstance and
 * createArguments are static, so the fragment's arguments can be built before any instance exists.
 */
package app.inspection.actions;

import android.os.Bundle;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.ArrayUtils;
import app.issue.ui.IssueEditFragment;
import app.photo.FormArgsBuilder;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Issue;
import com.belroren.mcommons.model.PhotoParentInfo;

public final class NewIssueFragment extends IssueEditFragment {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean isNewIssue() {
        return false;
    }

    public static final Bundle createArguments(PhotoParentInfo ppInfo, int formId, int location, int width, int height, int maxPhotos, boolean stamp, boolean gpsCoordinates) {
        // Adds nothing to the FormArgsBuilder result; keys for kco, visit and issue state are put
        // on afterwards by newInstance.
        final Bundle arguments = FormArgsBuilder.buildArguments(ppInfo, formId, location, width, height, maxPhotos, stamp, gpsCoordinates);
        return arguments;
    }

    public static final NewIssueFragment newInstance(McareApplication application, Issue issue) {
        final int photoMaxWidth = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxWidth());
        final int photoMaxHeight = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxHeight());
        final int photoMaxNumber = MobileFormsUtils.parseIntOrZero(application.getPhotoMaxNumber());
        final boolean strPhoto = application.isStampPhoto();
        final boolean strPhotoCoord = application.isStampPhotoGps();
        // A null issue is treated as new and gets a fresh uuid, while a given issue keeps its
        // uuid, so its photos stay under the same parent id.
        final boolean doNewIssue = issue == null;
        final String issueUuid;

        if (doNewIssue) {
            issueUuid = ArrayUtils.newUuid();
        } else {
            issueUuid = issue.mUuid;
        }

        final Bundle arguments = NewIssueFragment.createArguments(new PhotoParentInfo(issueUuid, 7), 1,
                2, photoMaxWidth, photoMaxHeight, photoMaxNumber, strPhoto, strPhotoCoord);
        arguments.putInt("KCO_ARG", application.getKco());
        arguments.putLong("VISIT_ID_ARG", application.getCurrentVisitId());
        arguments.putBoolean("NEW_ISSUE_ARG", doNewIssue);
        // The flag is read from the CCCOMPLETENEWISSUE configuration entry when the fragment is
        // created, so later changes to the setting do not reach an existing instance.
        arguments.putBoolean("COMPLETE_NEW_ISSUE_ARG", application.getConfigBoolean("CCCOMPLETENEWISSUE", null));
        final NewIssueFragment newInstance = new NewIssueFragment();
        newInstance.setArguments(arguments);
        return newInstance;
    }
}
