/*
 * Drives the mobile-forms screens end to end under Robolectric against a test server that each
 * test seeds afresh and signs into. The UI helpers measure and lay out lists, click views and then
 * poll through Session.await, whose lambdas return null until the awaited view or condition
 * exists. Results are checked in two places: in the local forms database through count, and on the
 * server through the requests it recorded and the rows it stored. Screens started for a result are
 * built by hand from the captured intent, and their result is handed back with receiveResult. The
 * @After step clears the extension singletons so that the next test's application builds its own.
 */
package app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.DialogManager;
import app.forms.activity.FormFragment;
import app.issue.ui.OnSiteFragment;
import app.forms.data.MobileFormsHelper;
import app.form.model.CompletedForm;
import app.form.model.FormLink;
import app.form.ui.tabs.FormPreviewFragment;
import app.form.model.FormKeys;
import app.commons.lib.locationres.LocationViewIds;
import app.commons.lib.photores.PhotoViewIds;
import app.res.StringIds;
import app.resources.IdRes;

import com.belroren.comms.M1xBufferFlushService;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.details.InspectionDetailsActivity;
import com.belroren.mcommons.mforms.ui.completedforms.SubmitFormActivity;
import com.belroren.mcommons.mforms.model.FormSubject;
import com.belroren.mcommons.mforms.ui.form.FormEditActivity;
import com.belroren.mcommons.mforms.ui.form.FormMainActivity;
import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mcommons.mforms.ui.issues.AddEditIssueActivity;
import com.belroren.mcommons.model.User;
import com.belroren.mcommons.location.LocationPickerActivity;
import com.belroren.mcommons.mforms.activity.ResponsePhotoListActivity;
import com.belroren.mcommons.mforms.activity.WorkflowResponseListActivty;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import testsupport.Session;
import testsupport.StandIn;

/**
 * Mobile forms after the first load: the seeded SNAG form opened from the on-site screen, filled, validated,
 * navigated, submitted and previewed with an issue added; its location map, extra photos and workflow steps;
 * a table row linked in the seeded ROOMS form; two new on-site forms (I5002 and I5003, a copy the stand-in is
 * given) completed before any reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileFormsTest {

    /**
     * A fresh server per test; assertions read its stored rows and the requests it received by
     * name.
     */
    private StandInServer server;
    private McareApplication application;
    private MobileFormsHelper forms;

    @Before
    public void signedInAndLoaded() {
        // The server is seeded before sign-in so that the first load already sees the extra
        // inspection.
        server = StandIn.fresh();
        // A second handover inspection, so two on-site forms can be new at once.
        JsonObject handover = server.row("inspections", 1, "I5002");
        handover.addProperty("hin_insref", "I5003");
        server.putRow("inspections", handover);
        // Sign-in and the first load run here, before the application and its helper are read
        // below.
        Session.signInAndLoad("ALICE", "alice123");
        application = (McareApplication) RuntimeEnvironment.getApplication();
        // The helper is reached through the concrete communication helper type, which exposes the
        // mobileForms field.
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
        // Exactly two form codes are stored for the user's domain, and this string pins the order
        // in which they are returned.
        assertEquals("[ROOMS, SNAG]", forms.formService.getFormCodes(user.domain, user.kco).toString());
        assertEquals("Snagging report", forms.getForm("SNAG").description);
        // getWorkflows is called through the cache helper type, not through the form service's
        // declared type.
        assertEquals(2, ((app.forms.data.MobileFormsCacheHelper) forms.formService).getWorkflows(user.domain, user.kco).size());
        assertFalse(forms.formService.getChecklistsUpdatesSince(user.domain, user.kco).isEmpty());
        assertFalse(forms.activityStore.loadActionTypes().isEmpty());
    }

    @Test
    public void requiredFieldBlocksNextThenSectionsNavigateSubmitAndPreview() {
        firstLoadStoredFormsWorkflowsAndChecklists();
        FormEditActivity form = openForm();
        FormFragment content = form.contentFragment;
        // A form opens on its first section, sequence 1.
        assertEquals(1, content.formManager.currentSection.sequence);
        // The start section's fields carry their checklists (YESNO: Yes, No).
        assertEquals(2, content.formManager.currentSection.fields.stream()
                .filter(f -> "Customer present".equals(f.label)).findFirst().get().checkListItems.size());

        // The required summary field is still empty, so Next stays on section 1 and reports the
        // error both inline and as a toast.
        click(content, IdRes.mobile_form_section_next);
        assertEquals(1, content.formManager.currentSection.sequence);
        // Position 1 in the section list is the required summary field, the second field of
        // section 1.
        View summary = row(content, 1);
        TextView error = summary.findViewById(IdRes.mobile_forms_field_label_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains(application.getString(StringIds.mobile_forms_field_is_required_error_inline)));
        assertEquals(application.getString(StringIds.mobile_forms_section_contains_errors), ShadowToast.getTextOfLatestToast());

        ((EditText) summary.findViewById(IdRes.mobile_forms_field_value)).setText("Cracked tiles");
        click(content, IdRes.mobile_form_section_next);
        // Once the summary is filled, the same Next moves on to section 2.
        assertEquals(2, content.formManager.currentSection.sequence);
        click(content, IdRes.mobile_form_section_previous);
        assertEquals(1, content.formManager.currentSection.sequence);
        // Going back keeps the typed answer: fields index 1 is the same summary field that
        // position 1 showed.
        assertEquals("Cracked tiles", content.formManager.currentSection.fields.get(1).getValue().value);
        click(content, IdRes.mobile_form_section_next);
        // The first Next goes from section 1 to section 2; the second goes past the last section
        // and starts the submit screen.
        click(content, IdRes.mobile_form_section_next);

        Intent submit = shadowOf(form).getNextStartedActivity();
        assertEquals(SubmitFormActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals("SNAG", submit.getStringExtra("smf_code"));

        // Submit: status, other e-mails and cc me, then the form and its completion reach the server.
        submitCompleted(submit);

        // The deferred requests (the form, then its completion) go out as the buffer flush job would send them.
        Session.sent(server, "SubmitMobileFormCompletion");
        List<JsonObject> sent = server.submitted("SubmitMobileForm");
        // The e-mail list joins the typed other address with the signed-in user's own address that
        // cc me added, in that order.
        assertEquals("site@example.com,alice@example.com", sent.get(0).get("emailList").getAsString());
        JsonObject stored = server.row("completedForms", 1, "1");
        // Choosing "Completed" on the submit screen is stored as the status code DONE.
        assertEquals("DONE", stored.get("smz_code").getAsString());
        assertTrue(stored.get("smk_complete").getAsBoolean());
        assertTrue(stored.get("fields").toString().contains("\"sme_value\":\"Cracked tiles\""));
        // The stored link carries I5001, the inspection key that openForm passed in its FormLink.
        assertEquals("I5001", stored.getAsJsonArray("links").get(0).getAsJsonObject().get("sml_key1").getAsString());

        previewOfTheSubmittedFormAndAnIssueAddedToIt();
    }

    /** The completed form in the tabbed preview, its edit entry and its tasks tab, where an issue is added. */
    private void previewOfTheSubmittedFormAndAnIssueAddedToIt() {
        User user = forms.user;
        FormLink link = new FormLink("hs_inspect", "I5001", null, null);
        CompletedForm done;
        // Queries the stored answers for the inspection link; the cursor is closed by
        // try-with-resources once the completed form has been read.
        try (Cursor c = forms.formService.queryFields(user.domain, user.kco, new FormKeys(forms.serviceNames), link, null, new FormLink[0], new String[0])) {
            // The first row is taken as the completed form submitted above, the only one for this
            // link in this test.
            c.moveToFirst();
            done = CompletedForm.fromCursor(c);
        }
        // The preview screen needs the completed form, the form definition and the subject as
        // Parcelable extras, which is why the casts are there.
        Intent intent = new Intent(application, FormMainActivity.class).putExtra("completedForm", done)
                .putExtra("form", (android.os.Parcelable) forms.getForm("SNAG")).putExtra("form_subject", (android.os.Parcelable) subject(link));
        FormMainActivity main = Robolectric.buildActivity(FormMainActivity.class, intent).setup().get();
        // There are two pages: page 0 is the preview and page 1 is the tasks tab used further
        // down.
        assertEquals(2, main.viewPager.getAdapter().getCount());
        FormPreviewFragment preview = (FormPreviewFragment) Session.await(() -> main.getSupportFragmentManager().getFragments().isEmpty() ? null : main.getSupportFragmentManager().getFragments().get(0));
        Session.await(() -> preview.sectionFragment);
        assertEquals("Cracked tiles", preview.formManager.currentSection.fields.get(1).getValue().value);
        // In the preview, answers are shown but their value views are disabled.
        assertFalse(row(preview, 1).findViewById(IdRes.mobile_forms_field_value).isEnabled());

        // Edit: the completed form opens in the editor on its TEMP_ copy, loaded from the original.
        shadowOf(main).clickMenuItem(IdRes.menu_edit_form);
        // Editing starts for a result with form_id TEMP_1, the TEMP_ prefix placed before the
        // completed form's id of 1.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("TEMP_1", edit.getStringExtra("form_id"));
        FormEditActivity editor = Robolectric.buildActivity(FormEditActivity.class, edit).setup().get();
        FormFragment copy = Session.await(() -> editor.contentFragment.sectionFragment != null ? editor.contentFragment : null);
        assertEquals("Cracked tiles", copy.formManager.currentSection.fields.get(1).getValue().value);

        // Tasks tab: the form's issues; the add button opens the issue screen for this form.
        main.viewPager.setCurrentItem(1);
        // Lets the tasks page attach before its add button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.addIssueButton.performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        // The issue screen is told the completed form's sequence key, 1, so that the new issue
        // belongs to this form.
        assertEquals(1, add.getIntExtra("smk_seq_key", -1));
        AddEditIssueActivity issue = Robolectric.buildActivity(AddEditIssueActivity.class, add).setup().get();
        // Waits until the action types have filled the spinner, since saving before then would
        // leave no type selected.
        Session.await(() -> issue.activityTypesSpinner.getAdapter());
        ((EditText) issue.findViewById(IdRes.activity_description)).setText("Regrout the bath");
        shadowOf(issue).clickMenuItem(IdRes.mcm_menu_dialog_save);
        assertTrue(issue.isFinishing());
        // Issues are sent as deferred requests; this waits until the server has received one.
        Session.sent(server, "SubmitActivity");
        JsonObject sentIssue = server.submitted("SubmitActivity").get(0);
        assertEquals("Regrout the bath", sentIssue.get("hsa_desc").getAsString());
        // hsa_key1 carries the completed form's key, "1", which links the issue to the form.
        assertEquals("1", sentIssue.get("hsa_key1").getAsString());
        RecyclerView issues = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(app.res.R.id.activity_issues_list);
        // The tasks list shows the new issue once its adapter holds exactly one item.
        Session.await(() -> issues.getAdapter() != null && issues.getAdapter().getItemCount() == 1 ? true : null);
    }

    /** The submit screen the form started, past any other screen started before it. */
    private static Intent submitScreen(Activity form) {
        return Session.await(() -> {
            // Each call takes the next started intent, so any screens started before the submit
            // screen are skipped.
            Intent next = shadowOf(form).getNextStartedActivity();
            return next != null && SubmitFormActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
    }

    /** Submits through the submit screen with status Completed, another e-mail address and cc me. */
    private static void submitCompleted(Intent submit) {
        SubmitFormActivity submitForm = Robolectric.buildActivity(SubmitFormActivity.class, submit).setup().get();
        Spinner status = Session.await(() -> submitForm.statusSpinner.getAdapter() != null ? submitForm.statusSpinner : null);
        // Finds the spinner entry whose text is "Completed"; if several match, the last one stays
        // selected.
        for (int i = 0; i < status.getAdapter().getCount(); i++) {
            if ("Completed".equals(String.valueOf(status.getAdapter().getItem(i)))) {
                status.setSelection(i);
            }
        }
        ((EditText) submitForm.findViewById(IdRes.mobile_forms_other_email_addresses)).setText("site@example.com");
        ((CheckBox) submitForm.findViewById(IdRes.mobile_forms_cc_me_checkbox)).setChecked(true);
        // Menu submit is clicked only once the selection has reached selectedStatus with code
        // DONE, so the submitted status is the chosen one.
        Session.await(() -> submitForm.selectedStatus != null && "DONE".equals(submitForm.selectedStatus.code) ? true : null);
        shadowOf(submitForm).clickMenuItem(IdRes.mobile_forms_menu_submit_form);
        // A finishing submit screen shows that submission was accepted locally; the server side is
        // checked by the callers.
        assertTrue(submitForm.isFinishing());
    }

    /** The subject a completed-forms list hands to the preview: FormSubject has only its Parcel constructor. */
    private static FormSubject subject(FormLink link) {
        // The values are written in the order the CREATOR reads them, so any change to
        // FormSubject's parcel layout must be matched here.
        android.os.Parcel p = android.os.Parcel.obtain();
        p.writeString("I5001");
        p.writeString("Inspection I5001");
        p.writeParcelable(link, 0);
        p.writeTypedArray(new FormLink[0], 0);
        p.writeStringArray(new String[0]);
        p.writeByte((byte) 0);
        p.writeTypedArray(new app.form.model.DocumentLink[0], 0);
        p.writeParcelable(null, 0);
        p.writeStringArray(new String[0]);
        p.writeByte((byte) 0);
        // Rewinds the parcel so that createFromParcel reads from the first value written.
        p.setDataPosition(0);
        FormSubject subject = FormSubject.CREATOR.createFromParcel(p);
        // The parcel is recycled only after the subject has been built from it.
        p.recycle();
        return subject;
    }


    /** Opens SNAG, fills the required summary and moves to its second section. */
    private FormFragment secondSection() {
        // Each call opens a new editor on SNAG for inspection I5001.
        FormFragment content = openForm().contentFragment;
        ((EditText) row(content, 1).findViewById(IdRes.mobile_forms_field_value)).setText("Cracked tiles");
        click(content, IdRes.mobile_form_section_next);
        assertEquals(2, content.formManager.currentSection.sequence);
        return content;
    }

    /** Clicks the value of the section row at the position; returns the screen it starts for a result. */
    private static ShadowActivity.IntentForResult tap(FormFragment content, int position, Class<?> screen) {
        View value = row(content, position).findViewById(IdRes.mobile_forms_field_value);
        (value.hasOnClickListeners() ? value : row(content, position)).performClick();
        ShadowActivity.IntentForResult started;
        // Skips intents started earlier for a result until one for the requested screen class
        // comes up.
        do {
            started = shadowOf(content.getActivity()).getNextStartedActivityForResult();
        } while (!screen.getName().equals(started.intent.getComponent().getClassName()));
        return started;
    }

    @Test
    public void locationPickedOnTheMapIsShownInTheField() {
        FormFragment content = secondSection();
        // In section 2, position 0 is the location field.
        ShadowActivity.IntentForResult started = tap(content, 0, LocationPickerActivity.class);
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A plain click on the map view is enough for the picker to set its point before save.
        picker.getFragmentManager().findFragmentById(LocationViewIds.mapFragment).getView().performClick();
        shadowOf(picker).clickMenuItem(LocationViewIds.menu_save);
        // Hands the picker's result intent back to the form activity as the started screen's OK
        // result.
        shadowOf(content.getActivity()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        shadowOf(Looper.getMainLooper()).idle();
        // The picked latitude is read back from the field's stored value, allowing a tolerance of
        // 1e-6.
        assertEquals(49.8567, content.formManager.currentSection.fields.get(0).getValue().getLocation().getLatitude(), 1e-6);
        assertEquals(View.VISIBLE, row(content, 0).findViewById(IdRes.mobile_forms_field_value).getVisibility());
    }

    @Test
    public void extraPhotoTakenAndSavedWithTheSection() throws Exception {
        // The camera permission is granted up front, so the photo button goes straight to the
        // capture intent.
        shadowOf(application).grantPermissions(android.Manifest.permission.CAMERA);
        // The MFPHOTOMAXNUMBER config entry is set to "2" before the form opens.
        application.configMap.put("MFPHOTOMAXNUMBER", new app.comm.session.Config("MFPHOTOMAXNUMBER", null, "2", null, null));
        FormFragment content = secondSection();
        // In section 2, position 4 is the extra-photos field.
        ShadowActivity.IntentForResult started = tap(content, 4, ResponsePhotoListActivity.class);
        ResponsePhotoListActivity photos = Robolectric.buildActivity(ResponsePhotoListActivity.class, started.intent).setup().get();
        ResponsePhotoListActivity.PhotoListFragment list = photos.photoListFragment;
        list.ownFab.findViewById(PhotoViewIds.mcm_photo_fab).performClick();
        // The capture request is taken from the photo screen, and its result is returned by hand
        // below.
        ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
        // Writes a real 64 by 48 JPEG to the path the photo list chose for the pending capture,
        // since the camera result carries no data.
        try (FileOutputStream out = new FileOutputStream(list.pendingPhotoPath)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is null because the photo is found at pending path, not in the result.
        shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Session.await(() -> list.getPhotoCount() == 1 ? true : null);
        // Back on the photo screen sets the result intent that is passed on to the form.
        photos.onBackPressed();
        shadowOf(content.getActivity()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());

        // The saved photo row has smg_seq 2, the same value as the sequence of the section it was
        // taken in.
        Session.await(() -> count("MobileForms_Extra_Photos", "smg_seq = 2") == 1 ? true : null);
    }

    @Test
    public void onSiteTapOpensTheChecklistFormOfTheInspection() {
        Intent form = onSite("I5002");
        assertEquals(FormEditActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("SNAG", form.getStringExtra("form_code"));
        // The "fl" extra holds the FormLink whose key1 is the inspection reference chosen on site.
        assertEquals("I5002", ((FormLink) form.getParcelableExtra("fl")).key1);
    }

    @Test
    public void twoNewOnSiteFormsCompletedBeforeAnyReplyReachTheServerAsTwoForms() {
        completeOnSiteForm("I5002", "Cracked tiles");
        // Both forms are completed before any request is answered, so the two submissions are
        // queued together.
        completeOnSiteForm("I5003", "Scuffed front door");

        // The network is back: both forms and their completions go out, each answered in turn.
        Session.await(() -> {
            // tryStart is called again on each poll, so flushing continues until both completions
            // have reached the server.
            M1xBufferFlushService.tryStart(application);
            return server.submitted("SubmitMobileFormCompletion").size() == 2 ? true : null;
        });
        // Stored forms 1 and 2 follow the order of completion: seq 1 holds I5002's answer and seq
        // 2 holds I5003's.
        for (int seq = 1; seq <= 2; seq++) {
            JsonObject stored = server.row("completedForms", 1, String.valueOf(seq));
            assertTrue(stored.get("smk_complete").getAsBoolean());
            String answer = seq == 1 ? "Cracked tiles" : "Scuffed front door";
            assertTrue(stored.get("fields").toString().contains("\"sme_value\":\"" + answer + "\""));
            assertEquals(seq == 1 ? "I5002" : "I5003", stored.getAsJsonArray("links").get(0).getAsJsonObject().get("sml_key1").getAsString());
        }
    }

    /** Arrives on site at the inspection; the form editor intent the on-site tap starts. */
    private Intent onSite(String reference) {
        // The visit is set as current before the details screen is built, so the screen opens on
        // that inspection.
        application.setCurrentVisit(app.sync.VisitDatabase.getOrCreateInstance(application).getVisitByReference(1, "ALICE", 1, reference));
        InspectionDetailsActivity details = Robolectric.buildActivity(InspectionDetailsActivity.class).setup().get();
        // Next on the details screen brings up the on-site fragments that are searched below.
        Session.<View>await(() -> details.findViewById(com.belroren.mcare.R.id.next_button)).performClick();
        OnSiteFragment onSite = Session.await(() -> {
            for (androidx.fragment.app.Fragment f : details.getSupportFragmentManager().getFragments()) {
                // Several on-site fragments can be present, so the one for form code SNAG is
                // chosen.
                if (f instanceof OnSiteFragment && "SNAG".equals(((OnSiteFragment) f).formCode)) {
                    return (OnSiteFragment) f;
                }
            }
            return null;
        });
        onSite.getView().findViewById(com.belroren.mcare.R.id.on_site).performClick();
        // The on-site tap starts the form editor for a result; its intent is returned without
        // building the editor.
        return shadowOf(details).getNextStartedActivityForResult().intent;
    }

    /** Arrives on site, fills the SNAG form's summary, goes through its sections and submits it as completed. */
    private void completeOnSiteForm(String reference, String summary) {
        FormEditActivity form = Robolectric.buildActivity(FormEditActivity.class, onSite(reference)).setup().get();
        // Waits until the editor's first section fragment exists before a field is filled.
        FormFragment content = Session.await(() -> form.contentFragment.sectionFragment != null ? form.contentFragment : null);
        ((EditText) row(content, 1).findViewById(IdRes.mobile_forms_field_value)).setText(summary);
        click(content, IdRes.mobile_form_section_next);
        // Two Nexts go through both sections; the second starts the submit screen that
        // submitScreen finds.
        click(content, IdRes.mobile_form_section_next);
        submitCompleted(submitScreen(form));
    }

    @Test
    public void secondTableRowAnswersStoredAndSentUnderRowTwo() {
        FormFragment content = openForm("ROOMS");
        // Position 1 is the second table row; its label shows "2 - Bathroom", so the row number is
        // one more than the position.
        View bathroom = tableRow(content, 1);
        assertEquals(2, ((RecyclerView) bathroom.getParent()).getAdapter().getItemCount());
        assertEquals("2 - Bathroom", ((TextView) bathroom.findViewById(android.R.id.text1)).getText().toString());
        // Clicking a row opens the table's section for that row; the wait that follows lasts until
        // the form manager has loaded and the section view exists.
        bathroom.performClick();
        Session.await(() -> !content.formManager.loading && content.formManager.contexts != null && content.sectionFragment.getView() != null ? true : null);

        // The section now answers for the linked row; its answer and the row link are saved on leaving.
        ((EditText) row(content, 0).findViewById(IdRes.mobile_forms_field_value)).setText("Two sockets scorched on landing");
        content.sectionFragment.getView().findViewById(IdRes.mobile_form_section_next).performClick();
        // The answer is stored with sml_row 2, the row's number, not its list position of 1.
        Session.await(() -> count("MobileForms_Form_Fields_Responses", "smf_code = 'ROOMS' AND sml_row = 2 AND sme_value = 'Two sockets scorched on landing'") == 1 ? true : null);
        // Leaving the section also saves a link from the form to row 2 of the sy_mobfel table.
        assertEquals(1, count("MobileForms_Forms_Links", "smf_code = 'ROOMS' AND sml_table = 'sy_mobfel' AND sml_row = 2"));

        // Back on the row list, Continue and Next end the form.
        Session.await(() -> content.tableListFragment != null ? content.tableListFragment.getView() : null)
                .findViewById(IdRes.mobile_form_table_link_list_continue).performClick();
        // After Continue on the row list, Next on the section that follows ends the form and
        // starts the submit screen.
        Session.await(() -> content.sectionFragment.getView()).findViewById(IdRes.mobile_form_section_next).performClick();
        submitCompleted(submitScreen(content.getActivity()));
        Session.sent(server, "SubmitMobileFormCompletion");
        JsonObject stored = server.row("completedForms", 1, "1");
        // The server's stored fields keep the row number next to the answer.
        assertTrue(stored.get("fields").toString().contains("\"sml_row\":2,\"sme_value\":\"Two sockets scorched on landing\""));
    }

    @Test
    public void workflowStepAddedAndSavedWithTheSection() {
        FormFragment content = secondSection();
        // In section 2, position 5 is the workflow field.
        ShadowActivity.IntentForResult started = tap(content, 5, WorkflowResponseListActivty.class);
        WorkflowResponseListActivty steps = Robolectric.buildActivity(WorkflowResponseListActivty.class, started.intent).setup().get();
        steps.addButton.performClick();
        // Add puts a step at adapter position 0; this waits for its view holder before the comment
        // is typed.
        View step = Session.await(() -> steps.workflowList.findViewHolderForAdapterPosition(0)).itemView;
        ((TextView) step.findViewById(IdRes.mobile_forms_workflow_comment)).setText("Re-grout the bath");
        // Back returns the steps as the screen's result, which is then passed on to the form.
        steps.onBackPressed();
        shadowOf(content.getActivity()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(steps).getResultIntent());
        Session.await(() -> count("MobileForms_Workflows_Responses", "smg_seq = 2 AND sme_text = 'Re-grout the bath'") == 1 ? true : null);
    }

    private int count(String table, String where) {
        android.database.sqlite.SQLiteDatabase db = ((app.forms.data.MobileFormsCacheHelper) forms.formService).database;
        // The where clause is inserted as given, with no bound arguments, so its string values
        // carry their own quotes.
        return (int) android.database.DatabaseUtils.queryNumEntries(db, table, where);
    }

    /** Opens the SNAG form for inspection I5001 as the on-site screen does. */
    private FormEditActivity openForm() {
        FormEditActivity form = (FormEditActivity) openForm("SNAG").getActivity();
        // Waits until the first section fragment exists, which the other helpers need before they
        // can find rows and buttons.
        Session.await(() -> form.contentFragment.sectionFragment);
        return form;
    }

    private FormFragment openForm(String code) {
        // The editor is opened for a new completion of the code, linked to inspection I5001
        // through hs_inspect with no other links.
        Intent intent = FormEditActivity.createIntent(application, false, code, new FormLink("hs_inspect", "I5001", null, null),
                null, false, false, null, new FormLink[0]);
        return Robolectric.buildActivity(FormEditActivity.class, intent).setup().get().contentFragment;
    }

    /** The table section's row at the position in its row list. */
    private static View tableRow(FormFragment content, int position) {
        // The row list appears only once the table section is shown, so its view is awaited.
        View tableList = Session.await(() -> content.tableListFragment != null ? content.tableListFragment.getView() : null);
        RecyclerView rows = tableList.findViewById(IdRes.mobile_form_table_link_list);
        return Session.await(() -> {
            // An exact width of 1080 with unspecified height lays out every row, so a holder
            // exists for each position.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rows.layout(0, 0, 1080, rows.getMeasuredHeight());
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    private static void click(FormFragment content, int button) {
        View before = content.sectionFragment.getView();
        before.findViewById(button).performClick();
        // Waits until the form manager has stopped loading and the next section's view exists, so
        // callers read the section they moved to.
        Session.await(() -> !content.formManager.loading && content.sectionFragment.getView() != null ? true : null);
    }

    private static View row(FormFragment content, int position) {
        // Runs pending main-looper work so the list reflects the current section before it is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = content.sectionFragment.getView().findViewById(IdRes.mobile_form_section_list);
        return Session.await(() -> {
            // Measured and laid out on each poll, because rows bound after the last layout have no
            // view holder until the next one.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    /**
     * The task's user picker (dialog -15 with UserFactory): the rows come from UserSearchCursor,
     * filtered by the typed text, and the picked user is assigned to the task.
     */
    @Test
    public void userPickerFindsUsersByTypedTextAndAssignsThePick() {
        AddEditIssueActivity screen = Robolectric.buildActivity(AddEditIssueActivity.class).setup().get();
        // The task's assigned user is listed beside the signed-in one.
        screen.activity.userId = "BOB";
        screen.activity.userName = "Bob Builder";
        screen.setAdditionalUsers(Collections.emptyMap());
        screen.userTextView.performClick();
        // The picker is found in the dialog manager's fragments under key -15.
        ListWithSearchDialog picker = Session.await(() -> (ListWithSearchDialog) ((DialogManager) screen.dialogManager).fragments.get(-15));
        // Both users are listed before any text is typed.
        Session.await(() -> picker.adapter != null && picker.adapter.getItemCount() == 2 ? true : null);
        // In the picker's layout, child 1 is the search box and child 2 is the list of rows.
        EditText search = (EditText) ((LinearLayout) picker.getView()).getChildAt(1);
        search.setText("ali");
        // The typed text "ali" leaves one matching user.
        Session.await(() -> picker.adapter.getItemCount() == 1 ? true : null);
        RecyclerView rows = (RecyclerView) ((LinearLayout) picker.getView()).getChildAt(2);
        rows.measure(0, 0);
        // A fixed layout gives the remaining row a view holder so that it can be clicked.
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Confirming the dialog assigns the clicked user to the task.
        picker.onDialogResult(picker, DialogInterface.BUTTON_POSITIVE);
        String alice = screen.getApplication() instanceof McareApplication
                ? ((McareApplication) screen.getApplication()).getCurrentUser().id : null;
        Session.await(() -> alice.equals(screen.activity.userId) ? true : null);
        // The user field shows the name of the user now assigned.
        assertEquals(screen.activity.userName, screen.userTextView.getText().toString());
    }
}
