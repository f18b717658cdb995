/*
 * Drives the on-site step of a visit: it shows the address with a map shortcut, loads survey,
 * checklist and task data through OnSiteLoader, and records arrival. Visits of type 2 are handled
 * as tasks; when the CCETAREQUIRED setting is on, their No Access and On Site buttons stay
 * disabled until an ETA is sent. Other visits open a checklist form first when one is configured.
 * Arrival goes to the host's executeTask as an argument array in the layout that saveToComm case 0
 * unpacks, and out through submitData, whose arguments submitToComm dispatches to request
 * builders. ETA dialog results come back into handleAction, which updates the CustomerCareTask,
 * saves it with SaveEtaTask and submits it.
 */
package app.issue.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.comm.session.AbstractContextTask;

import app.comm.session.ContentLoader;
import app.comm.session.Response;
import app.form.model.CompletedForm;
import app.form.model.FormKeys;
import app.form.model.FormLink;
import app.forms.data.MobileFormsHelper;
import app.forms.util.MobileFormsUtils;
import app.inspection.util.ArrayUtils;
import app.inspection.util.InspectionUtils;
import app.m1x.submit.RequestBuilder;
import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;
import app.ui.ActionListener;
import app.ui.BaseActivity;
import app.comm.session.BaseDao;
import questionnaire.db.QuestionnaireProjection;


import com.belroren.mcare.R;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.mforms.ui.form.FormEditActivity;
import com.belroren.mcommons.model.User;
import com.belroren.mcommons.questionnaire.model.Questionnaire;

import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class OnSiteFragment extends IssueFragmentBase implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<OnSiteFragment.OnSiteData> {

    /**
     * True when the current visit's type is 2; it chooses the task flow (ETA, No Access, survey
     * fragment) over the inspection flow in almost every method.
     */
    public boolean isTask;
    // On site
    public McareApplication application;
    /**
     * Current visit taken from the application in onCreateView; its reference, type and
     * development number drive the rest of the fragment.
     */
    public Visit visit;
    public long visitId;
    public TextView addressView;
    public Button onSiteButton;
    /**
     * Full visit address. An empty value hides the address and navigation controls, so onClick
     * only ever hands a non-empty address to the maps helper.
     */
    public String address;

    // Survey detection
    public Boolean surveyDone;
    /**
     * Checklist form code from the loader for non-task visits; empty means no checklist is
     * configured, and On Site then submits arrival directly.
     */
    public String formCode = "";

    /// Task On site
    public Button noAccessButton;
    /**
     * Task row for this visit as loaded by OnSiteLoader; null until onDataLoaded runs, after which
     * the ETA handlers change its fields in place before saving them.
     */
    public CustomerCareTask task;
    public TextView sendEtaLabel;
    public TextView etaTimeView;
    public View sendEtaLayout;
    /**
     * Whether an ETA has been sent; kept across recreation under "is_eta_sent" and recomputed from
     * the processing status in onDataLoaded when an ETA is required.
     */
    public boolean etaSent;
    /**
     * Gates every on-site location submission; set from the application's version check at the end
     * of onCreateView.
     */
    public boolean locationEnabled;

    /**
     * Host activity cast to ActionListener in onAttach and cleared in onDetach; onClick and
     * onBackRequested use it and so rely on the fragment being attached.
     */
    public ActionListener navigationListener;

    public OnSiteFragment() {
        // Required
        // empty public constructor.
    }

    /**
     * Inflates the layout, binds the current visit and starts OnSiteLoader. The host must be a
     * BaseActivity and the application must have a current visit, or the casts and field reads
     * here fail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.onsite_fragment, container, false);

        application = ((BaseActivity) host).application;
        visit = application.getCurrentVisit();
        isTask = visit.mVisitType == 2;
        visitId = visit.mId;
        ((BaseActivity) host).showMessage(visit.mReference);

        addressView = (TextView) MobileFormsUtils.requireView(v, R.id.address);
        address = visit.getFullAddress();
        View navigate = MobileFormsUtils.requireView(v, R.id.navigate);

        // With no address, the address text, its label and the navigate control are all hidden, so
        // no navigation click can arrive.
        if (!address.isEmpty()) {
            addressView.setText(address);
            navigate.setOnClickListener(this);
        } else {
            addressView.setVisibility(View.INVISIBLE);
            MobileFormsUtils.requireView(v, R.id.navigate_label).setVisibility(View.INVISIBLE);
            navigate.setVisibility(View.INVISIBLE);
        }
        onSiteButton = (Button) MobileFormsUtils.requireView(v, R.id.on_site);
        // For tasks the On Site listener is not set here; onDataLoaded attaches it once the ETA
        // state is known, so task buttons ignore clicks until loading finishes.
        if (isTask) {
            noAccessButton = (Button) MobileFormsUtils.requireView(v, R.id.no_access);
            sendEtaLayout = MobileFormsUtils.requireView(v, R.id.sendETALayput);
            sendEtaLabel = (TextView) MobileFormsUtils.requireView(v, R.id.sendETALabel);
            etaTimeView = (TextView) MobileFormsUtils.requireView(v, R.id.etaTime);

            noAccessButton.setVisibility(View.VISIBLE);
            // Restores the sent flag after recreation; onDataLoaded overwrites it from the task's
            // processing status when an ETA is required.
            if (savedInstanceState != null) {
                etaSent = savedInstanceState.getBoolean("is_eta_sent");
            }
        } else {
            onSiteButton.setOnClickListener(this);
        }

        // Survey code for this visit's development number; it is handed to the loader, and onClick
        // looks it up again when deciding whether to update the status.
        String surveyCode = application.findSurveyCode("CCQHS",
                visit.mDevelopmentNumber);
        Bundle args = new Bundle();
        args.putInt(OnSiteLoader.KCO_ARG, application.getKco());
        args.putString(OnSiteLoader.HS_SURVEY_ARG, surveyCode);
        args.putLong(OnSiteLoader.VISIT_ID_ARG,visit.mId);
        // Loader id 1: after a configuration change initLoader reuses the existing loader, and its
        // last result is delivered again to onLoadFinished.
        LoaderManager.getInstance(this).initLoader(1, args, this);

        locationEnabled=application.isVersionSupported(11, 7) ;
        return v;
    }

    /**
     * Routes back to the matching details summary: type 1 to the inspection summary, type 2 to the
     * task summary; other types do nothing.
     */
    @Override
    public void onBackRequested() {
        switch (visit.mVisitType) {
            case 1:
                navigationListener.onMessage("InspectionDetailsSummaryFragment");
                break;
            case 2:
                navigationListener.onMessage("TaskDetailsSummaryFragment");
                break;
        }
    }

    /**
     * The form editor started for SURVEY_CREATE triggers arrival on return, whatever the result
     * code, using the best location available at that moment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SURVEY_CREATE){
            final Location location = LocationService.getBestLocation(getContext());
            submitArrival(location);
        }
    }

    /**
     * Records arrival: local status change through the host, then, when enabled, the inspection
     * on-site submission with the given location.
     */
    public final void submitArrival(Location location) {
        Object args[] = new Object[3];
        int i = 0;
        // Layout {action 0, visit id as Long, status} is what saveToComm case 0 reads; status 2 is
        // also the value handleAction's -2 branch writes to the current visit.
        args[i++] = 0;
        args[i++] = Long.valueOf(visitId);
        // new processing status of the visit
        args[i++] = 2;
        // Without a host the status change is only logged, but the location submission below still
        // runs.
        if (host != null) {
            host.executeTask(this, args);
        } else {
            logNotAttached("saveData");
        }

        if (locationEnabled) {
            submitData(SUBMIT_INSPECTION_ON_SITE, visit.mReference, location);
        }
    }

    /**
     * Fails fast with a clearer message when the activity does not implement ActionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            navigationListener = (ActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNavigationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
    }

    @Override
    public void onLoadFinished(Loader<OnSiteData> loader, OnSiteData data) {
        onDataLoaded(data);
    }

    /**
     * Applies loader results. Tasks take the survey flag and task row and set up the ETA controls;
     * other visits keep only the checklist form code.
     */
    public void onDataLoaded(OnSiteData data) {
        if(isTask){
            surveyDone = data.hasSurvey;
            task = data.task;
            // With ETA required, the buttons are enabled only once an ETA exists: processing
            // status 0 leaves both disabled, while status 1 or higher shows the revise label, the
            // server ETA and enabled buttons.
            if(application.getConfigBoolean("CCETAREQUIRED", null)) {
                etaSent = data.task.visit.mProcessingStatus >= 1;
                sendEtaLayout.setVisibility(View.VISIBLE);
                sendEtaLayout.setOnClickListener(this);
                if (etaSent) {
                    sendEtaLabel.setText(R.string.revise_eta_label);
                    etaTimeView.setText(task.eTAfromServer);
                    noAccessButton.setEnabled(true);
                    onSiteButton.setEnabled(true);
                    noAccessButton.setOnClickListener(this);
                    onSiteButton.setOnClickListener(this);
                } else {
                    noAccessButton.setEnabled(false);
                    onSiteButton.setEnabled(false);
                }
            } else {
                // Without the ETA requirement the ETA row is removed and both task buttons work
                // straight away.
                sendEtaLayout.setVisibility(View.GONE);
                noAccessButton.setEnabled(true);
                onSiteButton.setEnabled(true);
                noAccessButton.setOnClickListener(this);
                onSiteButton.setOnClickListener(this);
            }
        } else {
            // Non-task visits already got their On Site listener in onCreateView, so only the form
            // code is needed here.
            formCode = data.formCode;
        }
    }

    /**
     * Rebuilds the loader from the arguments Bundle, so a recreated loader queries with the same
     * company code, survey code and visit id.
     */
    @Override
    public Loader<OnSiteData> onCreateLoader(int id, Bundle args) {
        int kco = args.getInt(OnSiteLoader.KCO_ARG);
        String surveyCode = args.getString(OnSiteLoader.HS_SURVEY_ARG);
        long inspectionId = args.getLong(OnSiteLoader.VISIT_ID_ARG);
        return new OnSiteLoader(getContext(), kco, surveyCode, inspectionId);
    }

    /**
     * Nothing to release: onDataLoaded copies values into fields and holds no cursor.
     */
    @Override
    public void onLoaderReset(Loader<OnSiteData> loader) {

    }

    /**
     * Keeps the sent flag so a task restored before the loader reports again still knows an ETA
     * went out.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_eta_sent", etaSent);
    }

    /**
     * Handles navigation, No Access, On Site and the ETA row.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigate:

                // Maps open directly unless this is a task with ETA required and none sent yet; in
                // that case a dialog asks to send the ETA first, and handleAction opens maps after
                // confirmation.
                boolean etaRequired=true;
                if (isTask && application.getConfigBoolean("CCETAREQUIRED", null)) {
                    etaRequired =  etaSent;
                }

                if (etaRequired) ArrayUtils.openMaps(getActivity(), address);
                else showDialog(ASK_SEND_ETA_BEFORE_NAVIGATE, ASK_SEND_ETA_BEFORE_NAVIGATE_CODE,
                        getString(R.string.looks_like_send_eta_confirmation_message), false, true);
                break;
            case R.id.no_access:
                navigationListener.onMessage("TaskNoAccessFragment");
                break;
            // Location is captured before branching so both the task submission and a direct
            // inspection arrival use the same fix.
            case R.id.on_site:
                Location location = LocationService.getBestLocation(getContext());
                if (isTask) {
                    // A surveyed task goes to the survey fragment; otherwise the status is set to
                    // 2 here only when no survey code is configured.
                    if (surveyDone) navigationListener.onMessage("TaskHSSurveyFragment");
                    else if (application.findSurveyCode("CCQHS", visit.mDevelopmentNumber).isEmpty()) {
                        // Same {0, visit id, 2} array as submitArrival, sent to the host for the
                        // local status update.
                        Object args[] = new Object[3];
                        int i = 0;
                        args[i++] = 0;
                        args[i++] = Long.valueOf(visitId);
                        // new processing status of the visit
                        args[i++] = 2;
                        if (host != null) {
                            host.executeTask(this, args);
                        } else {
                            logNotAttached("saveData");
                        }
                    }
                    // The task on-site submission runs in every task case when location is
                    // enabled, including the survey-navigation branch.
                    if (locationEnabled) {
                        submitData(SUBMIT_TASK_ON_SITE, visit.mReference, location);
                    }
                } else {
                    // With a checklist configured the form editor opens first, and arrival is
                    // submitted from onActivityResult under SURVEY_CREATE.
                    if (formCode != null && !formCode.isEmpty()) {
                        Intent intent = FormEditActivity.createIntent(getContext(), false, formCode,
                                new FormLink("hs_inspect", visit.mReference, null, null),
                                null, false, false, null, new FormLink[0]);
                        // The form editor's extras are copied onto a FormEditActivity
                        // intent, which is what gets started.
                        Intent back = new Intent(getContext(), FormEditActivity.class);
                        back.putExtras(intent);
                        startActivityForResult(back, SURVEY_CREATE);
                    } else {
                        // No checklist: arrival is recorded immediately.
                        submitArrival(location);
                    }
                }
                break;
            // Already sent: offers a revision prefilled with the current ETA. Not sent: asks to
            // send one now.
            case R.id.sendETALayput:
                if (etaSent) {
                    // The revised time wins when non-zero; for example revise 0 and ETA 1000
                    // prefills 1000 seconds after the epoch, formatted in the device's zone.
                    long revisedETADateSeconds = task.reviseETADateSeconds != 0 ? task.reviseETADateSeconds:task.eTADateSeconds ;
                    LocalDateTime revisedETADate = LocalDateTime.ofInstant(Instant.ofEpochSecond(revisedETADateSeconds), ZoneId.systemDefault());
                    showDialog(ASK_REVISE_ETA, ASK_REVISE_ETA_CODE, DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(revisedETADate), 2);
                } else
                    showDialog(SEND_ETA, SEND_ETA_CODE, getString(R.string.send_eta_confirmation_message), false, true);
                break;

        }
    }

    /**
     * Receives dialog results keyed by request code and returns true only when the -2 confirmation
     * is consumed.
     */
    @Override
    public boolean handleAction(int requestCode, int resultCode, Object textData) {
        switch (requestCode) {
            case ASK_REVISE_ETA: {
                if (resultCode == ASK_REVISE_ETA_CODE) {
                    // The dialog text is parsed as an ISO local date-time in the device's zone; a
                    // value that does not parse throws from here.
                    long revisedETADateSeconds = ZonedDateTime.of(
                            LocalDateTime.parse((String) textData, DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                            ZoneId.systemDefault()).toEpochSecond();
                    // Only a time later than the original ETA is accepted: ETA 1000 with a
                    // revision of 1600 is saved and submitted, while 900 shows the not-allowed
                    // dialog and changes nothing.
                    if (revisedETADateSeconds > task.eTADateSeconds) {

                        task.reviseETADateSeconds = revisedETADateSeconds;
                        SaveEtaTask saveEtaTask = new SaveEtaTask(task);
                        if (host != null) {
                            host.sendMessage(saveEtaTask);
                        } else {
                            logNotAttached("saveData");
                        }

                        submitData(SUBMIT_TASK_ETA, task);

                    } else showDialog(ASK_SEND_ETA_BEFORE_NAVIGATE, ASK_REVISE_ETA_NOT_ALLOWED,
                            getString(R.string.revised_time_should_be_less), true);
                }
                // falls through to the ETA confirmation check
            }
            // SEND_ETA equals ASK_SEND_ETA_BEFORE_NAVIGATE, so both ETA dialogs land here and are
            // told apart by result code 3 or 4; a revise result (code 5) arriving by fall-through
            // matches neither and reaches the break.
            case ASK_SEND_ETA_BEFORE_NAVIGATE: {

                // The dialog must return "OK"; any other text leaves the buttons and ETA
                // unchanged.
                if ((resultCode == SEND_ETA_CODE || resultCode == ASK_SEND_ETA_BEFORE_NAVIGATE_CODE) && textData.equals("OK")) {
                    noAccessButton.setEnabled(true);
                    onSiteButton.setEnabled(true);
                    noAccessButton.setOnClickListener(this);
                    onSiteButton.setOnClickListener(this);
                    etaSent = true;
                    // The ETA is stamped as the current time in epoch seconds, not a chosen time.
                    task.eTADateSeconds = ZonedDateTime.now().toEpochSecond();
                    // Status 1 is the threshold onDataLoaded uses to treat the ETA as sent after a
                    // reload.
                    task.visit.mProcessingStatus = 1;

                    SaveEtaTask saveEtaTask = new SaveEtaTask(task);
                    if (host != null) {
                        host.sendMessage(saveEtaTask);
                    } else {
                        logNotAttached("saveData");
                    }

                    submitData(SUBMIT_TASK_ETA, task);
                    // A send started from navigation continues to maps; a send from the ETA row
                    // switches its label to revise.
                    if (resultCode == ASK_SEND_ETA_BEFORE_NAVIGATE_CODE) {
                        ArrayUtils.openMaps(getActivity(), address);
                    } else {
                        sendEtaLabel.setText(R.string.revise_eta_label);
                    }
                }
                break;
            }
            case -2: {
                // Confirmed: update the current visit's status and open its actions
                if (resultCode == 0 && (Boolean) textData) {
                    // Observers of the visits URI are told before the in-memory status is set to 2
                    // and the actions screen opens.
                    getContext().getContentResolver().notifyChange(Visit.getContentUri(), null);
                    application.getCurrentVisit().mProcessingStatus = 2;
                    switch (visit.mVisitType) {
                        case 1:
                            ((BaseActivity) host).startActivity(new Intent(getActivity(), InspectionActionsActivity.class));
                            break;
                        case 2:
                            host.navigateTo(TaskActionsActivity.class, true);
                            break;
                    }
                    // The screen to open depends on the visit type: type 1 starts the inspection
                    // actions activity, type 2 navigates to task actions.
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Loader result: the questionnaire flag, the task row and the checklist form code, which is
     * empty when none matches.
     */
    public static class OnSiteData {
        /**
         * True when a questionnaire row exists for the company code and survey code.
         */
        public Boolean hasSurvey;
        public CustomerCareTask task;
        final public String formCode;

        public OnSiteData(Boolean surveyDone, CustomerCareTask task, String formCode) {
            super();
            this.hasSurvey=surveyDone;
            this.task=task;
            this.formCode=formCode;
        }
    }

    /**
     * Reads survey, checklist and task data for one visit from the local database off the main
     * thread.
     */
    public static class OnSiteLoader extends ContentLoader<OnSiteData> {
        /**
         * Argument keys shared with the fragment, which packs and unpacks the loader Bundle with
         * them.
         */
        private static final String KCO_ARG = "KCO_ARG";
        private static final String HS_SURVEY_ARG = "HS_SURVEY_ARG";
        private static final String VISIT_ID_ARG = "visit_id_arg";
        public int kco;
        public String hqdCode;
        public long visitId;

        public OnSiteLoader(Context context,int kco, String hqdCode,long visitId) {
            // The loader is built with this visit's task URI, the same URI SaveEtaTask notifies
            // after saving.
            super(context, CustomerCareTask.buildUri(visitId));
            this.kco=kco;
            this.hqdCode=hqdCode;
            this.visitId =visitId;
        }

        @Override
        public OnSiteData loadInBackground() {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            final SQLiteDatabase database = db.getDatabase();

            boolean hqdExistsInSourceData = false;
            // An empty or null survey code skips the lookup, leaving the flag false.
            if(!TextUtils.isEmpty(hqdCode)){
                Cursor cursor = null;
                Questionnaire questionnaire = null;
                try {
                    cursor = database.query("Questionnaires",
                            QuestionnaireProjection.QUESTIONNAIRE_COLUMNS,
                            "Questionnaires.kco=? AND Questionnaires.hqd_code=?",
                            new String[] {String.valueOf(kco), hqdCode}, null, null
                            , null);

                    // Only the first matching questionnaire is read; any row at all sets the flag.
                    if (cursor.moveToFirst()) {
                        questionnaire = new Questionnaire(cursor);
                    }
                } finally {
                    BaseDao.closeCursor(cursor);
                }
                if(questionnaire!=null) hqdExistsInSourceData=true;
            }

            // The checklist lookup needs an inspection for the visit; without one the form code
            // stays empty.
            Inspection inspection = db.getInspectionByVisit(visitId);
            String hqdCodeServer="";
            if(inspection != null) {
                long kcoLong = kco;
                String inspectionType = inspection.mInspectionType;
                // A missing visit on the inspection gives an empty sales class, which only matches
                // checklist rows stored with an empty sales class.
                String salesClass = "";
                Visit visit = inspection.mVisit;
                if (visit != null) {
                    salesClass = visit.getSalesClassOrEmpty();
                }

                Cursor hqdCodeCursor = null;
                try {
                    // Rows with an empty formCode are excluded in SQL, so any code found is
                    // non-empty.
                    hqdCodeCursor = db.getDatabase().query("InspectionTypeToChecklists",
                            new String[]{"InspectionTypeToChecklists.formCode"},
                            "InspectionTypeToChecklists.kco = ? AND InspectionTypeToChecklists.hic_instype = ? AND InspectionTypeToChecklists.hil_saleclass = ? AND InspectionTypeToChecklists.formCode <> '' "
                            , new String[]{String.valueOf(kcoLong), inspectionType, salesClass}, null, null
                            , null);

                    if (hqdCodeCursor.moveToFirst()) {
                        hqdCodeServer = hqdCodeCursor.getString(hqdCodeCursor.getColumnIndex("formCode"));
                    }
                } finally {
                    db.closeCursor(hqdCodeCursor);
                }
            }

            // The task row is fetched for every visit type; for non-task visits it is simply not
            // used.
            return new OnSiteData(hqdExistsInSourceData, db.getCustomerCareTaskByVisit(visitId), hqdCodeServer);
        }
    }

    /**
     * Dispatches submitData calls: arg[0] is the action, followed by the reference and location or
     * by the task.
     */
    @Override
    public void submitToComm(Object... arg) {
        int action = (Integer) arg[0];
        final CommunicationHelper commHelper = (CommunicationHelper) getCommHelper();
        switch (action) {
            case SUBMIT_TASK_ON_SITE:
                submitArrived(commHelper, (String) arg[1], (Location) arg[2]);
                break;
            case SUBMIT_INSPECTION_ON_SITE:
                submitInspectionStarting(commHelper, (String) arg[1], (Location) arg[2]);
                break;
            case SUBMIT_TASK_ETA:
                Context taskContext = getContext();
                CustomerCareTask ccTask = (CustomerCareTask)arg[1];
                sendTaskETA(commHelper, taskContext, ccTask);
                Collections.emptyList();
                break;
        }
    }

    /**
     * Only action 0 is handled: args[1] is the visit id and args[2] the new processing status;
     * other actions return null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Response saveToComm(Object... args) {
        VisitDatabase database = VisitDatabase.getInstance();

        Boolean result;
        switch ((Integer)args[0]) {
            case 0:
                result = database.updateVisitProcessingStatus((Long) args[1], (Integer) args[2]);
                return new Response(result);
        }

        return null;
    }

    /**
     * Enqueues a persistent request in the SubmitInspection group, then marks every form
     * linked to this visit as completed.
     */
    private void submitInspectionStarting(CommunicationHelper commHelper, String reference,
                                          Location location) {
        JSONObject arrivedJson = prepareInspectionStarting(commHelper.user.kco,
                reference, location);
        String transactionId = commHelper.getName();
        String appName = app.comm.session.CommunicationHelper.appNames[0];
        String serviceName = "SubmitInspectionOnSite";
        RequestBuilder request = new RequestBuilder(transactionId, appName, serviceName);
        request.requestType = 1;
        request.withBody(arrivedJson);
        request.deferred = true;
        // The tag groups this request under SubmitInspection; the task submissions below set no
        // tag.
        request.deferredTag = "SubmitInspection";
        request.build();


        // Close forms
        commHelper.initMobileForms();
        // Form closing is skipped when mobile forms are unavailable or have no user; the request
        // above is built either way.
        if (commHelper.mobileForms != null) {
            Cursor cursor = null;
            FormLink visitLink = new FormLink("Visits", reference, null, null);
            MobileFormsHelper mobileForms = commHelper.mobileForms;
            User user = mobileForms.user;
            if (user != null) {
                try {
                    cursor = mobileForms.formService.queryFields(user.domain, user.kco,
                            new FormKeys(mobileForms.serviceNames), visitLink, null, new FormLink[0], new String[0]);
                    // Each form row linked to the visit reference is marked completed by its
                    // sequence number.
                    while (cursor.moveToNext()) {
                        CompletedForm completedForm = CompletedForm.fromCursor(cursor);
                        commHelper.mobileForms.setCompleted(completedForm.sequence, true);
                    }
                } finally {
                    BaseDao.closeCursor(cursor);
                }
            }
        }
    }

    /**
     * Builds the inspection arrival body: company, reference, arrival time now, and coordinates
     * only when a location exists.
     */
    private JSONObject prepareInspectionStarting(int kco, String inspectionReference, Location location) {
        JSONObject json = new JSONObject();
        try {
            json.put("kco", kco);
            json.put("hin_insref", inspectionReference);
            json.put("hin_arrive",
                    InspectionUtils.formatTimestamp(new Date().getTime()));
            if (location != null) {
                json.put("hin_longarr", location.getLongitude());
                json.put("hin_latarr", location.getLatitude());
            }
        } catch (JSONException e) {
            // A JSONException is printed and the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds and queues the deferred SubmitTaskOnSite request from the task arrival body.
     */
    private void submitArrived(CommunicationHelper commHelper, String reference,
                               Location location) {
        JSONObject arrivedJson = prepareArrived(commHelper.user.kco,
                reference, location);
        String appName = app.comm.session.CommunicationHelper.appNames[0];
        String transactionId = commHelper.getName();
        String serviceName = "SubmitTaskOnSite";
        RequestBuilder request = new RequestBuilder(transactionId, appName, serviceName);
        request.requestType = 1;
        request.withBody(arrivedJson);
        request.deferred = true;
        request.build();


    }

    /**
     * Task counterpart of prepareInspectionStarting, using the hta_ field names; coordinates are
     * omitted for a null location.
     */
    private JSONObject prepareArrived(int kco, String hta_ref, Location location) {
        JSONObject json = new JSONObject();
        try {
            json.put("kco", kco);
            json.put("hta_ref", hta_ref);
            json.put("hta_arrive",
                    InspectionUtils.formatTimestamp(new Date().getTime()));
            if (location != null) {
                json.put("hta_longarr", location.getLongitude());
                json.put("hta_latarr", location.getLatitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Queues a deferred SubmitTaskETA request; if the body cannot be built, the error is logged
     * and nothing is queued.
     */
    private void sendTaskETA(CommunicationHelper commHelper, Context context, CustomerCareTask task) {
        try {
            final JSONObject object = prepareTaskETA(context, task);
            String transactionId = commHelper.getName();
            String appName = "mCare";
            String serviceName = "SubmitTaskETA";
            RequestBuilder request = new RequestBuilder(transactionId, appName, serviceName);
            request.requestType = 1;
            request.withBody(object);
            request.deferred = true;
            request.build();
        } catch (JSONException e) {
            MobileFormsUtils.logRequestError("mCare", "SubmitTaskETA", e);
        }
    }


    /**
     * Builds the ETA body from the task's current fields and a freshly taken location.
     */
    private JSONObject prepareTaskETA(Context context, CustomerCareTask task) throws JSONException {
        JSONObject json = new JSONObject();
        Location location=LocationService.getBestLocation(context);

        json.put("kco", task.visit.mKco);
        // Stored seconds are converted to milliseconds before formatting, for example 90 becomes
        // 90000; 0 means unset and is sent as an empty string.
        json.put("hta_eta",
                task.eTADateSeconds != 0 ? InspectionUtils.formatTimestamp(task.eTADateSeconds * 1000)
                        : "");
        json.put("hta_etarevise",
                task.reviseETADateSeconds != 0 ? InspectionUtils.formatTimestamp(task.reviseETADateSeconds * 1000)
                        : "");

        // Latitude and longitude are added only when a location is available.
        if(location!=null) {
            json.put("hta_lateta", location.getLatitude());
            json.put("hta_longeta", location.getLongitude());
        }

        json.put("hta_ref", task.taskReference);
        return json;
    }

    /**
     * Persists the task's processing status and ETA fields to the local database on the context
     * the host runs it with.
     */
    public static class SaveEtaTask extends AbstractContextTask {
        public final CustomerCareTask task;

        public SaveEtaTask(CustomerCareTask task) {
            this.task = task;
        }

        @Override
        public void run(Context context) {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);
            ContentValues visitValues = new ContentValues();
            // The status comes from the task's visit, which handleAction sets to 1 on a first
            // send.
            visitValues.put("processing_status", Integer.valueOf(task.getVisitProcessingStatus()));
            db.getDatabase().update("Visits", visitValues, "Visits._id = ?",
                    new String[]{String.valueOf(task.visit.mId)});
            ContentValues taskValues = new ContentValues();
            // ETA values are stored as epoch seconds, the same units used by the task fields and
            // prepareTaskETA.
            taskValues.put("hta_eta", Long.valueOf(task.eTADateSeconds));
            taskValues.put("hta_etarevise", Long.valueOf(task.reviseETADateSeconds));
            db.getDatabase().update("CustomerCareTask", taskValues, "CustomerCareTask._id = ?",
                    new String[]{String.valueOf(task.mId)});
            // Both the visits URI and this visit's task URI are notified so their observers see
            // the change.
            MobileFormsUtils.notifyContentChanged(context, Visit.getContentUri());
            MobileFormsUtils.notifyContentChanged(context, CustomerCareTask.buildUri(task.visit.mId));
        }
    }

    /**
     * Negative values are dialog request codes; the small positive values are the result codes
     * that tell dialogs apart within a request code.
     */
    private static final int ASK_SEND_ETA_BEFORE_NAVIGATE = -7;
    private static final int ASK_SEND_ETA_BEFORE_NAVIGATE_CODE = 4;
    private static final int ASK_REVISE_ETA = -5;
    private static final int ASK_REVISE_ETA_CODE = 5;
    /**
     * Shares the request code with the navigate prompt, so handleAction treats them as one case.
     */
    private static final int SEND_ETA = ASK_SEND_ETA_BEFORE_NAVIGATE;
    private static final int SEND_ETA_CODE = 3;
    private final static int ASK_REVISE_ETA_NOT_ALLOWED = -1;

    /**
     * Request code for the form editor; onActivityResult submits arrival when it returns.
     */
    private static final int SURVEY_CREATE = 1;

    // Actions handled by submitToComm
    private static final int SUBMIT_TASK_ON_SITE = 1;
    private static final int SUBMIT_INSPECTION_ON_SITE = 2;
    /**
     * Action values read from arg[0] in submitToComm.
     */
    private static final int SUBMIT_TASK_ETA = 6;
}
