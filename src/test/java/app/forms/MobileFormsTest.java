package app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.forms.activity.FormFragment;
import app.forms.data.MobileFormsHelper;
import app.form.model.FormLink;
import app.res.StringIds;
import app.resources.IdRes;

import com.belroren.comms.M1xBufferFlushService;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.mforms.ui.completedforms.SubmitFormActivity;
import com.belroren.mcommons.mforms.ui.form.FormEditActivity;
import com.belroren.mcommons.model.User;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/** Mobile forms after the first load: the seeded SNAG form filled, validated, navigated and submitted. */
@RunWith(RobolectricTestRunner.class)
public class MobileFormsTest {

    private StandInServer server;
    private McareApplication application;
    private MobileFormsHelper forms;

    @Before
    public void signedInAndLoaded() {
        server = StandIn.fresh();
        Session.signInAndLoad("ALICE", "alice123");
        application = (McareApplication) RuntimeEnvironment.getApplication();
        forms = ((app.sync.CommunicationHelper) application.commHelper).mobileForms;
    }

    /** The extensions are process singletons; the next test's application must build its own. */
    @After
    public void dropExtensionSingletons() {
        MobileFormsHelper.instance = null;
        raldatra.storage.ActivitySubmitService.instance = null;
    }

    private void firstLoadStoredFormsWorkflowsAndChecklists() {
        User user = forms.user;
        assertEquals("[SNAG]", forms.formService.getFormCodes(user.domain, user.kco).toString());
        assertEquals("Snagging report", forms.getForm("SNAG").description);
        assertEquals(2, ((app.forms.data.MobileFormsCacheHelper) forms.formService).getWorkflows(user.domain, user.kco).size());
        assertFalse(forms.formService.getFormStatus(user.domain, user.kco).isEmpty());
        assertFalse(forms.activityStore.loadActionTypes().isEmpty());
    }

    /** One test: Robolectric keeps the app's singletons between tests of a sandbox. */
    @Test
    public void requiredFieldBlocksNextThenSectionsNavigateAndSubmit() {
        firstLoadStoredFormsWorkflowsAndChecklists();
        FormEditActivity form = openForm();
        FormFragment content = form.contentFragment;
        assertEquals(1, content.formManager.currentSection.sequence);

        click(content, IdRes.mobile_form_section_next);
        assertEquals(1, content.formManager.currentSection.sequence);
        View summary = row(content, 1);
        TextView error = summary.findViewById(IdRes.mobile_forms_field_label_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains(application.getString(StringIds.mobile_forms_field_is_required_error_inline)));
        assertEquals(application.getString(StringIds.mobile_forms_section_contains_errors), ShadowToast.getTextOfLatestToast());

        ((EditText) summary.findViewById(IdRes.mobile_forms_field_value)).setText("Cracked tiles");
        click(content, IdRes.mobile_form_section_next);
        assertEquals(2, content.formManager.currentSection.sequence);
        click(content, IdRes.mobile_form_section_previous);
        assertEquals(1, content.formManager.currentSection.sequence);
        assertEquals("Cracked tiles", content.formManager.currentSection.fields.get(1).getValue().value);
        click(content, IdRes.mobile_form_section_next);
        click(content, IdRes.mobile_form_section_next);

        Intent submit = shadowOf(form).getNextStartedActivity();
        assertEquals(SubmitFormActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals("SNAG", submit.getStringExtra("smf_code"));

        // Submit: status, other e-mails and cc me, then the form and its completion reach the server.
        SubmitFormActivity submitForm = Robolectric.buildActivity(SubmitFormActivity.class, submit).setup().get();
        Spinner status = Session.await(() -> submitForm.statusSpinner.getAdapter() != null ? submitForm.statusSpinner : null);
        for (int i = 0; i < status.getAdapter().getCount(); i++) {
            if ("Completed".equals(String.valueOf(status.getAdapter().getItem(i)))) {
                status.setSelection(i);
            }
        }
        ((EditText) submitForm.findViewById(IdRes.mobile_forms_other_email_addresses)).setText("site@example.com");
        ((CheckBox) submitForm.findViewById(IdRes.mobile_forms_cc_me_checkbox)).setChecked(true);
        Session.await(() -> submitForm.selectedStatus != null && "DONE".equals(submitForm.selectedStatus.code) ? true : null);
        shadowOf(submitForm).clickMenuItem(IdRes.mobile_forms_menu_submit_form);
        assertTrue(submitForm.isFinishing());

        // The deferred requests (the form, then its completion) go out as the buffer flush job would send them.
        for (int i = 0; i < 50 && server.submitted("SubmitMobileFormCompletion").isEmpty(); i++) {
            M1xBufferFlushService.tryStart(application);
            Session.await(() -> true);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        List<JsonObject> sent = server.submitted("SubmitMobileForm");
        assertEquals("site@example.com,alice@example.com", sent.get(0).get("emailList").getAsString());
        JsonObject stored = server.row("completedForms", 1, "1");
        assertEquals("DONE", stored.get("smz_code").getAsString());
        assertTrue(stored.get("smk_complete").getAsBoolean());
        assertTrue(stored.get("fields").toString().contains("\"sme_value\":\"Cracked tiles\""));
        assertEquals("I5001", stored.getAsJsonArray("links").get(0).getAsJsonObject().get("sml_key1").getAsString());
    }

    /** Opens the SNAG form for inspection I5001 as the on-site screen does. */
    private FormEditActivity openForm() {
        Intent intent = FormEditActivity.createIntent(application, false, "SNAG", new FormLink("hs_inspect", "I5001", null, null),
                null, false, false, null, new FormLink[0]);
        FormEditActivity form = Robolectric.buildActivity(FormEditActivity.class, intent).setup().get();
        Session.await(() -> form.contentFragment.sectionFragment);
        return form;
    }

    private static void click(FormFragment content, int button) {
        View before = content.sectionFragment.getView();
        before.findViewById(button).performClick();
        Session.await(() -> !content.formManager.loading && content.sectionFragment.getView() != null ? true : null);
    }

    private static View row(FormFragment content, int position) {
        RecyclerView list = content.sectionFragment.getView().findViewById(IdRes.mobile_form_section_list);
        return Session.await(() -> list.findViewHolderForAdapterPosition(position)).itemView;
    }
}
