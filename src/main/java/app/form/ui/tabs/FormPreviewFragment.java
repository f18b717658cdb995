/*
 * Shows a completed form as a preview page and, when the current user may change it, offers an
 * edit menu item. newInstance packs the form, link, flags and submit intent into the arguments
 * Bundle, and onCreate unpacks them into the public fields. isReadOnlyForUser then decides whether
 * the options menu is shown. Choosing edit starts the edit screen with request code 2. When a
 * result for that code comes back, the form manager's history is cleared, its status is reset to
 * Started and section 0 is loaded again.
 */
package app.form.ui.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.base.ui.AppConfig;
import app.forms.activity.FormFragment;
import app.forms.activity.PlaceholderFragment;
import app.form.model.CompletedForm;
import app.form.model.FormConfig;
import app.form.model.FormLink;
import app.logging.Logger;
import app.photo.ResizeOptions;
import app.support.AppUtilsKt;
import app.resources.IdRes;
import app.res.MenuRes;

import com.belroren.mcommons.mforms.ui.form.FormEditActivity;
import com.belroren.mcommons.model.SecurityDetails;
import com.belroren.mcommons.model.User;

public class FormPreviewFragment extends PlaceholderFragment {

    public CompletedForm completedForm;
    public FormLink formLink;
    public boolean finalStatus;
    public Intent submitFormIntent;
    public boolean readOnly;

    public static FormPreviewFragment newInstance(CompletedForm completedForm, FormLink formLink,
                                                  boolean finalStatus, Intent submitIntent, boolean readOnly) {

        FormPreviewFragment fragment;
        Bundle args;

        fragment = new FormPreviewFragment();

        // createArguments builds the base form-fragment Bundle. The extra keys added below go on
        // top of it and must match the keys read back in onCreate.
        args = FormFragment.createArguments(
                32,
                completedForm.formCode,
                formLink,
                completedForm.sequence,
                new FormConfig(FormConfig.DEFAULT.showTitle, FormConfig.DEFAULT.showButtons, false, true),
                ResizeOptions.DEFAULT);

        args.putParcelable("completedForm", completedForm);
        args.putParcelable("from_link", formLink);
        args.putBoolean("finalStatus", finalStatus);
        args.putParcelable("submitFormIntent", submitIntent);
        args.putBoolean("readOnly", readOnly);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        completedForm = arguments.getParcelable("completedForm");
        formLink = arguments.getParcelable("from_link");
        finalStatus = arguments.getBoolean("finalStatus", false);
        submitFormIntent = arguments.getParcelable("submitFormIntent");
        readOnly = arguments.getBoolean("readOnly");
        // The options menu, and with it the edit item, exists only when isReadOnlyForUser returns
        // true. getActivity is non-null here because a fragment's onCreate runs after it is
        // attached.
        setHasOptionsMenu(isReadOnlyForUser());
    }

    // True when the current user owns the form, is in the "root" group
    // or has a higher security level than the form's.
    public final boolean isReadOnlyForUser() {
        // A read-only or final form returns false before any user lookup, so it gets no edit menu.
        // Otherwise the level test is strict: a user at level 3 against a form at level 3 yields
        // false unless the user owns the form or is in the root group.
        if (readOnly || finalStatus)
            return false;

        boolean result;

        User user = ((AppConfig) getActivity().getApplication()).getCurrentUser();

        if (AppUtilsKt.isSameOrEqual(completedForm.userId, user.id)) {
            result = true;
        } else {
            SecurityDetails securityDetails = user.securityDetails;

            result = securityDetails.groups.contains("root")
                    || securityDetails.securityLevel > completedForm.securityDetails.securityLevel;
        }

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.mobile_forms_form_preview, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 2 matches the edit launch below. On return, the preview restarts from the
        // first section with fresh history, whatever the resultCode is.
        if (2 == requestCode) {

            formManager.history.clear();
            if (formManager.status != "Started") {
                Logger.trace();
                formManager.status = "Started";
            }
            formManager.loadSectionById(0);

        } else {

            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == IdRes.menu_edit_form) {

            // The edit screen receives the negation of isReadOnlyForUser as its flag, together
            // with the submit intent.
            startActivityForResult(FormEditActivity.createIntentFromCompletedForm(getContext(), completedForm, formLink, !isReadOnlyForUser(), submitFormIntent), 2);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
