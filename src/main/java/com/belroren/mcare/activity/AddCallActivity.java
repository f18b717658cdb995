/*
 * Screen for raising a new call: it shows the add toolbar and hosts an add-issue fragment under
 * the tag "AddCallFragment". When the fragment submits with action 1, submitToComm turns the
 * issue, development and plot into a plot JSON object holding a one-element "issue" array. It then
 * queues a deferred "SubmitPlotDefects" request under the helper's session key. Depending on an
 * application setting, it either stores an analytics event or uploads the issue's photos as
 * documents carrying the M1x reference, but never both.
 */
package com.belroren.mcare.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.BaseActivity;
import app.sync.CommunicationHelper;
import app.photos.PhotoListHost;
import app.issue.ui.AddIssueFragment;
import app.issue.ui.BackRequestListener;
import app.inspection.util.InspectionUtils;

import app.comm.session.Response;
import app.model.AnalyticsEvent;
import app.m1x.submit.RequestBuilder;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Development;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Plot;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;
import com.belroren.mcommons.model.CoinsDocument;
import com.belroren.mcommons.model.Photo;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddCallActivity extends BaseActivity implements PhotoListHost {

    /**
     * onCreate hides the edit toolbar and shows this one, so this screen always starts in add
     * mode.
     */
    public Toolbar addToolbar;
    public Toolbar editToolbar;

    public PhotoListFloatingActionButton photoButton;

    /**
     * Read from the "CALL_SOURCE_KEY" extra; stays 0 when the intent has no extras or no such key,
     * and is passed to the new fragment.
     */
    public int callSource;

    @Override
    public void onBackPressed() {
        // A fragment that implements BackRequestListener handles back itself; any other fragment
        // sends the user to MainActivity.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
        if (!(fragment instanceof BackRequestListener)) {
            navigateTo(MainActivity.class, true);
        } else {
            ((BackRequestListener) fragment).onBackRequested();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_add_edit_toolbar);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            callSource = bundle.getInt("CALL_SOURCE_KEY");
        }

        photoButton = (PhotoListFloatingActionButton) findViewById(R.id.photo_add_fab);

        editToolbar = (Toolbar) findViewById(R.id.edit_toolbar_id);
        editToolbar.setVisibility(View.GONE);

        addToolbar = (Toolbar) findViewById(R.id.add_toolbar_id);
        addToolbar.setVisibility(View.VISIBLE);
        TextView title = (TextView) MobileFormsUtils.requireView(addToolbar, R.id.title);
        title.setText(getResources().getString(R.string.add_call));

        setSupportActionBar(addToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A fragment already registered under the tag, as after recreation, is reused; only when
        // none exists is the current issue cleared and a new fragment built with callSource.
        Fragment fragment = manager.findFragmentByTag("AddCallFragment");
        if (fragment == null) {
            application.setCurrentIssue(null);
            fragment = AddIssueFragment.newInstance(application, callSource);
        }
        transaction.replace(R.id.container, fragment, "AddCallFragment");
        // Kept in step with the transaction so onBackPressed can look the fragment up.
        currentFragmentTag = "AddCallFragment";
        transaction.commit();
    }

    @Override
    public void submitToComm(Object... params) {
        // params[0] must be an Integer action; for action 1, params[1], params[2] and params[3]
        // must be the Issue, Development and Plot in that order, and any other action does
        // nothing.
        if (params == null || params.length < 1) {
            throw new IllegalArgumentException("Incorrect parameters");
        }

        if (((Integer) params[0]).intValue() == 1) {
            CommunicationHelper helper = presenter;
            Issue issue = (Issue) params[1];
            Development development = (Development) params[2];
            Plot plot = (Plot) params[3];
            if (issue == null) {
                throw new IllegalArgumentException("issue can't be null");
            }
            // Both the plot and the issue objects are marked with rsp_action "I", and the single
            // issue object is nested under the plot's "issue" array.
            JSONArray issues = new JSONArray();
            JSONObject plotJson = new JSONObject();
            JSONObject issueJson = new JSONObject();
            try {
                plotJson.put("externalRef", plot.mId);
                plotJson.put("kco", development.kco);
                plotJson.put("job_num", development.developmentNumber);
                plotJson.put("jph_phase", development.developmentPhase);
                plotJson.put("vwb_code", plot.plotCode);
                plotJson.put("rsp_action", "I");
                issueJson.put("externalRef", issue.mUuid);
                issueJson.put("his_category", issue.mCategory);
                issueJson.put("his_desc", issue.getDescription());
                issueJson.put("his_employee", issue.mEmployee);
                issueJson.put("his_notes", issue.mNotes);
                issueJson.put("his_priority", issue.mPriority);
                issueJson.put("his_raised", InspectionUtils.formatTimestamp(issue.mRaisedDate));
                issueJson.put("his_ref", issue.mReference);
                issueJson.put("vlo_code", issue.mLocation);
                issueJson.put("his_subcat", issue.mSubcategory);
                issueJson.put("M1x_ref", issue.mM1xRef);
                issueJson.put("his_subloc", issue.mSubLocation);
                issueJson.put("rsp_action", "I");
                issues.put(issueJson);
                plotJson.put("issue", issues);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The same session key is used for the analytics association and for the request.
            String sessionKey = helper.getName();
            // An analytics event keyed by the issue UUID is saved under the session key, but only
            // when documents are not submitted with the M1x reference.
            if (!((McareApplication) helper.appContext).isSubmitDocWithM1xRef()) {
                AnalyticsEvent event = new AnalyticsEvent(issue.mUuid);
                helper.cacheHelper.saveAssociation(sessionKey, event);
            }
            // The first configured app name is the service; the request is marked deferred, tagged
            // with its method name, and built only after the body is set.
            String service = CommunicationHelper.appNames[0];
            RequestBuilder request = new RequestBuilder(sessionKey, service, "SubmitPlotDefects");
            request.requestType = 1;
            request.withBody(plotJson);
            request.deferred = true;
            request.deferredTag = "SubmitPlotDefects";
            request.build();
            // Each photo of the issue is sent as a separate document
            if (((McareApplication) helper.appContext).isSubmitDocWithM1xRef()) {
                // This branch and the analytics branch above test the same flag with opposite
                // results, so exactly one runs. Photos are loaded by company code and issue UUID.
                for (Photo photo : helper.cacheHelper.loadPhotos(development.kco, issue.mUuid, 5)) {
                    String description = InspectionUtils.buildIssueDocName(photo.description, issue);
                    CoinsDocument document = new CoinsDocument(photo.localPath, photo.name, photo.extension, "",
                            new Date(photo.creationDate));
                    // The M1x reference is the only key sent with each document, and every upload
                    // uses the "hs_issue" type and the same "SubmitPlotDefects" tag as the request
                    // above.
                    androidx.collection.ArrayMap<String, String> keys = new androidx.collection.ArrayMap<>();
                    keys.put("M1x_ref", issue.mM1xRef);
                    MobileFormsUtils.uploadCoinsDocumentWithComment(helper, document, development.kco, keys, "hs_issue", description, "",
                            true, "SubmitPlotDefects");
                }
            }
        }
    }

    @Override
    public Response fetchFromComm(Object... params) {
        // No result is built here. Submission goes through the requests sent in submitToComm.
        return null;
    }

    /**
     * Returns the button found in onCreate, so it is null before onCreate runs.
     */
    @Override
    public PhotoListFloatingActionButton getPhotoListButton() {
        return photoButton;
    }
}
