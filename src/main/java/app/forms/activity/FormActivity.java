/*
 * Hosts a single form-filling screen: on create it builds a MobileFormsDispatcher and either
 * reuses the restored FormFragment or creates one from the launch intent's extras. The fragment
 * reports back through the FormEventListener and FormGateway methods, which the activity attaches
 * to it in onAttachFragment. Traffic to the communication layer goes through the dispatcher.
 * Closing the screen through finish saves the current section first unless the form is read-only,
 * and the title and subtitle are kept across recreation through the saved instance state.
 */
package app.forms.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.mobile.core.CoreIds;
import app.resources.LayoutRes;
import app.comm.session.CommunicationHelper;
import app.comm.session.Response;
import app.forms.data.DocumentRef;
import app.forms.data.FormEventListener;
import app.forms.data.FormGateway;
import app.forms.data.FormRef;
import app.forms.data.MobileFormsDispatcher;
import app.form.model.FormConfig;
import app.form.model.FormLink;
import app.photo.ResizeOptions;
import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.resources.IdRes;
import app.res.StringIds;

public class FormActivity<C extends CommunicationHelper<?>, A extends AppConfig<?>> extends BaseActivity<C, A>
        implements FormEventListener, FormGateway {

    /**
     * Set in onCreate, either to the fragment restored by the fragment manager or to a new one, so
     * finish and onBackPressed can use it without a null check.
     */
    public FormFragment contentFragment;
    /**
     * Created on every onCreate, so fetchFromComm and submitToComm must not be called before then.
     */
    public MobileFormsDispatcher engine;
    public String title;
    public String subTitle;

    @Override
    public void onReset() {
        // Reports the missing form and closes; closing goes through finish, so an editable section
        // is saved first.
        Toast.makeText(this, StringIds.mobile_forms_missing_form_msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public FormSectionBase createRequest(FormLink linked, String docId, String tableId, int itemId, String docHeader) {
        return TableLinkFragment.newInstance(tableId, linked, docId, itemId, docHeader);
    }

    @Override
    public Response fetchFromComm(final Object... data) {
        // Delegates to the dispatcher created in onCreate and returns its response unchanged.
        return engine.fetchFromComm(data);
    }

    @Override
    public void onAnswerSaved(final String docId, final FormLink linked, final String tableId, final String docTitle) {
        title = docTitle;
        // Only the title changes here; the subtitle stays as it was.
        applyTitles();
    }

    @Override
    public void finish() {
        // Every close routed through finish saves the section unless the form is read-only;
        // finishActivity is the route that closes without saving.
        if (!contentFragment.displayConfig.readOnly) {
            contentFragment.formManager.saveSection();
        }
        super.finish();
    }

    @Override
    public void onAnswerRecorded(final String docId, final FormLink linked, final String tableId, final int action) {
        Toast.makeText(this, StringIds.mobile_forms_completed_msg, Toast.LENGTH_SHORT).show();
        // Closing goes through the saving finish, so the section is saved once more after the
        // answer is recorded.
        finish();
    }

    public void finishActivity() {
        super.finish();
    }

    public final void applyTitles() {
        // Each value is applied only when set, so a null title or subtitle leaves the current text
        // unchanged.
        if (title != null) {
            setTitle(title);
        }
        if (subTitle != null) {
            setActionBarTitle(subTitle);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FormFragment) {
            final FormFragment content = (FormFragment) fragment;
            // Wires every attached FormFragment, including one the framework restores after
            // recreation, to report its events to this activity.
            content.managerListener = this;
        }
    }

    @Override
    public boolean isEnabled(String docId) {
        // The methods from here to findDocument answer with false or null and take no action.
        return false;
    }

    @Override
    public FormRef getSession() {
        return null;
    }

    @Override
    public boolean handleAction(int actionId, int ptr, Object value) {
        return false;
    }

    @Override
    public DocumentRef findDocument(String docType, String docId, String docNum) {
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // HOST ACTIVITY METHODS
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        FormFragment fragment = contentFragment;
        FragmentManager fragmentManager = fragment.getFragmentManager();
        int entryCount = fragmentManager.getBackStackEntryCount();
        boolean handled = true;
        // With at most one back stack entry there is nothing to pop: if the fragment still has
        // history it shows its loading state and the screen stays open, otherwise the screen
        // closes.
        if (entryCount <= 1) {
            if (!fragment.formManager.history.isEmpty()) {
                fragment.showLoading();
            } else {
                handled = false;
            }
        } else {
            fragmentManager.popBackStack();
        }
        if (!handled) {
            // Closing goes through finish, so an editable section is saved before the screen goes
            // away.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.mcm_base_activity_with_toolbar);
        Toolbar toolbar = findViewById(CoreIds.mcm_activity_toolbar);
        setSupportActionBar(toolbar);

        engine = new MobileFormsDispatcher(this, 32, 64);

        final Bundle args = getIntent().getExtras();
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the content fragment; a
        // second one is built only when none exists.
        contentFragment = (FormFragment) fm.findFragmentById(IdRes.mcm_activity_content);
        if (contentFragment == null) {
            // The "internal" extra selects the load type passed to the fragment, 64 when set and
            // 32 otherwise; "ro" becomes the read-only flag of the display config.
            final int loadType = args.getBoolean("internal") ? 64 : 32;
            final String docNum = args.getString("code");
            final FormLink linked = args.getParcelable("fl");
            final String formCode = args.getString("id");
            final ResizeOptions resizeOptions = args.getParcelable("ppc");
            FormConfig displayConfig = new FormConfig(false, true, false, args.getBoolean("ro"));
            Bundle e = FormFragment.createArguments(loadType, docNum, linked, formCode, displayConfig, resizeOptions);
            contentFragment = new FormFragment();
            contentFragment.setArguments(e);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(IdRes.mcm_activity_content, contentFragment);
            ft.commit();
        }

        // Titles are restored only on recreation; on a first start they stay null until
        // onAnswerSaved sets the title.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            subTitle = savedInstanceState.getString("subTitle");
            applyTitles();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("subTitle", subTitle);
    }

    @Override
    public void submitToComm(final Object... data) {
        engine.submitToComm(data);
    }
}
