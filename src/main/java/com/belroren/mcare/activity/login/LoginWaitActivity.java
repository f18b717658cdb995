package com.belroren.mcare.activity.login;

import app.base.ui.StagedOperationsActivity;
import app.comm.session.DataException;
import app.comm.session.InvocationKey;
import app.comm.session.Response;
import app.forms.activity.FormServices;
import app.sync.CommunicationHelper;

import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.application.McareApplication;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Initial download after login. The configuration stage loads the user configuration and the
 * terminology; the data stage loads the mobile forms and then every mCare table, one step per
 * request. When the last step is done the visit list opens.
 */
public class LoginWaitActivity extends StagedOperationsActivity<CommunicationHelper, McareApplication> {

    public FormServices formServices;
    public CommunicationHelper helper;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        helper = (CommunicationHelper) ((McareApplication) getApplicationContext()).commHelper;
        super.onCreate(savedInstanceState);
    }

    /** Runs one step on a worker; args[0] is the step id given to the step list. */
    @Override
    public Response fetchFromComm(Object... args) {
        int step = (Integer) args[0];
        CommunicationHelper helper = this.helper;
        try {
            switch (step) {
                case -2130706429:
                    Response setup = helper.fetchMobileSetup(true);
                    // The later steps read the new settings (terminology code, questionnaire codes, add call).
                    application.loadConfigMap();
                    return setup;
                case -2130706427:
                    return helper.fetchTerminology(true);
                case 0:
                    return new Response(helper.syncQuestionnaires());
                case 1:
                    return new Response(helper.syncInspectionTypes());
                case 2:
                    return new Response(helper.syncChecklists());
                case 3:
                    return new Response(helper.syncInspectionChecklistItems());
                case 4:
                    return new Response(helper.syncChecklistItems());
                case 5:
                    return new Response(helper.syncLocations());
                case 6:
                    return new Response(helper.syncPriorities());
                case 7:
                    return new Response(helper.syncCategories());
                case 8:
                    return new Response(helper.syncCancellationReasons());
                case 9:
                    return new Response(helper.syncSubCategories());
                case 10:
                    return new Response(helper.syncSubLocations());
                case 11:
                    return new Response(helper.syncApplicableLocations());
                case 12:
                    return new Response(helper.syncStandardIssueDescriptions());
                case 13:
                    return new Response(helper.syncInspections());
                case 14:
                    return new Response(helper.syncTasks());
                case 15:
                    return new Response(helper.syncDevelopments());
                case 16:
                    return helper.syncUserLocations();
                default:
                    if (formServices != null && formServices.mobileForms != null
                            && (step & ~0x1f) == formServices.actionBase) {
                        return formServices.mobileForms.fetchStep(step & 0x1f);
                    }
                    return super.fetchFromComm(args);
            }
        } catch (JSONException | IOException e) {
            // As in a full sync, a failed step is reported as data error 2.
            e.printStackTrace();
            ArrayList<DataException> exceptions = new ArrayList<>();
            exceptions.add(new DataException(2, (InvocationKey) null));
            return new Response(null, exceptions);
        }
    }

    /** Nothing is submitted from this screen. */
    @Override
    public void submitToComm(Object... args) {
    }

    @Override
    public void onOperationsDone() {
        navigateTo(MainActivity.class, true);
    }
}
