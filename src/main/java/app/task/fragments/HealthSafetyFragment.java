/*
 * Runs a health and safety questionnaire for the current visit, then either completes the visit or
 * cancels it with a reason. Loader 1 feeds the questions to a QuestionnaireAdapter, and loader 0
 * fills the list of cancelation reasons. The send button starts a background check (fetchFromComm
 * opcode 2) that passes only when every LOGICAL question is answered 'true'. handleAction routes
 * dialog results: a pass saves the instance as complete with visit status 2 (saveToComm opcode 0).
 * A failure leads through an acknowledgement dialog to a reason picker, and the chosen reason
 * gives the task status 8 (saveToComm opcode 1) and submits the survey.
 */
package app.task.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.activity.taskactions.TaskActionsActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CancelationReason;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.location.LocationService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.base.ui.BaseActivity;
import app.comm.session.ContentLoader;
import app.comm.session.Response;
import app.forms.util.MobileFormsUtils;
import app.issue.ui.IssueFragmentBase;
import app.questionnaire.QuestionnaireAdapter;
import app.questionnaire.QuestionnaireLoader;
import app.sync.CommunicationHelper;
import app.sync.VisitDatabase;
import app.ui.ActionListener;

import questionnaire.db.AnswerProjection;
import app.comm.session.BaseDao;
import questionnaire.db.QuestionnaireInstanceDao;
import questionnaire.model.QuestionnaireInstance;

/**
 * Both loaders share one callback typed as Object, so results are told apart by loader id (0 for
 * reasons, 1 for the question cursor) and cast.
 */
public class HealthSafetyFragment extends IssueFragmentBase implements androidx.loader.app.LoaderManager.LoaderCallbacks<Object>, View.OnClickListener {
    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    public ActionListener navigationListener;

    /**
     * Starts empty and is replaced when the reasons list arrives in onLoadFinished. Until then, the reason
     * picker has nothing to show.
     */
    public List<CancelationReason> cancelationReasons = new ArrayList<>();

    /**
     * Created in onCreateView; onLoadFinished swaps the question cursor into it.
     */
    public QuestionnaireAdapter questionAdapter;

    /**
     * Read from the arguments on first creation and from the saved state afterwards, so edits
     * survive recreation.
     */
    public QuestionnaireInstance surveyInstance;

    public McareApplication application;

    /**
     * Copied from the application's current visit in onCreate and passed to every save task.
     */
    public long visitId;

    /**
     * Returns true only for the request and action combinations handled below; anything else falls
     * through to false.
     */
    @Override
    public boolean handleAction(int requestCode, int actionCode, Object value) {
        String stringValue;
        switch (requestCode) {
            case -2: {
                // On true, listeners on visit data are notified and the in-memory visit gets the
                // same status 2 written to the database, before moving on to task actions.
                if (actionCode == 0) {
                    if ((Boolean) value) {
                        getContext().getContentResolver().notifyChange(Visit.getContentUri(), null);
                        application.getCurrentVisit().mProcessingStatus = 2;
                        host.navigateTo(TaskActionsActivity.class, true);
                        return true;
                    }
                } else if (actionCode == 1) {
                    host.navigateTo(MainActivity.class, true);
                    return true;
                } else if (actionCode == 2) {
                    // The Boolean is the check result: true queues saveToComm opcode 0, whose args
                    // must stay in the order opcode, visit id, status, instance; false opens the
                    // failure dialog, whose reply comes back as request -7.
                    if ((Boolean) value) {
                        Object[] args = new Object[]{0, visitId, 2, surveyInstance};
                        BaseActivity activity = host;
                        if (activity != null)
                            activity.executeTask(this, args);
                        else
                            logNotAttached("saveData");
                    } else
                        showDialog(-7, 0,
                                getString(R.string.confirm_health_safety_failed), Boolean.FALSE, Boolean.TRUE);
                    return true;
                }
                break;
            }
            case -1: {
                if (actionCode == 0) {
                    // The value is the reason picked in the dialog; it is stored on the task and
                    // also sent with the survey.
                    stringValue = (String) value;
                    Object[] args = new Object[]{1, visitId, stringValue};
                    BaseActivity activity = host;
                    if (activity != null)
                        activity.executeTask(this, args);
                    else
                        logNotAttached("saveData");
                    // The date is stamped on the instance here because saveToComm opcode 1 does
                    // not touch the instance, unlike opcode 0.
                    surveyInstance.hqrDate = new Date().getTime();
                    Location location = LocationService.getBestLocation(getContext());
                    submitData(2, visitId, stringValue, surveyInstance, location);
                    return true;
                }
                break;
            }
            case -7: {
                // The failed check was acknowledged: ask for a cancelation reason
                if (!value.equals("OK"))
                    return true;
                if (actionCode == 0) {
                    showDialog(-1, 0, cancelationReasons,
                            getString(R.string.select_cancelation_reason));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * @param args arguments required to perform the work. The first argument is an {@link Integer}
     *             opcode that is used to identify the type of work to be performed
     */
    @Override
    public Response fetchFromComm(Object... args) {
        VisitDatabase database = VisitDatabase.getInstance();
        // The click handler passes the instance right after the opcode, so args[1] is the instance
        // here.
        int requestCode = (int) args[0];

        switch (requestCode) {
            case 2: {
                QuestionnaireInstance surveyInstance = (QuestionnaireInstance) args[1];
                SQLiteDatabase db = database.getDatabase();

                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // The instance conditions sit in the LEFT JOIN, not the WHERE, so a question with
                // no instance or no answer still yields a row with a null value instead of
                // disappearing.
                String table = "Questionnaires " +
                        "INNER JOIN Questions " +
                        "ON Questions.questionnaire_id=Questionnaires._id " +
                        "LEFT JOIN QuestionnaireInstance " +
                        "ON QuestionnaireInstance.kco=Questionnaires.kco " +
                        "AND QuestionnaireInstance.hqd_code=Questionnaires.hqd_code " +
                        "AND QuestionnaireInstance.entity=? " +
                        "AND QuestionnaireInstance.reference=? " +
                        "LEFT JOIN Answers " +
                        "ON Answers.question_inst_id=QuestionnaireInstance._id " +
                        "AND Answers.hqq_num=Questions.hqq_num";

                queryBuilder.setTables(table);

                // Picks LOGICAL questions whose answer is missing or not 'true'; each such row
                // means the check fails.
                String selection = "Questionnaires.kco=? " +
                        "AND Questionnaires.hqd_code=? " +
                        "AND Questions.hqq_type=\'LOGICAL\' " +
                        "AND (Answers.hqa_value IS NULL OR Answers.hqa_value!=\'true\')";

                // The join placeholders come before the WHERE placeholders in the built SQL, so
                // entity and reference must precede kco and hqd_code.
                String[] arguments = new String[]{
                        surveyInstance.entity,
                        surveyInstance.reference,
                        surveyInstance.kco + "",
                        surveyInstance.hqdCode
                };
                String query = queryBuilder.buildQuery(
                        AnswerProjection.ANSWER_QUERY_COLUMNS, selection, null, null, null, null);

                Cursor cursor = db.rawQuery(query, arguments);
                boolean complete = false;
                try {
                    // moveToFirst is true when at least one failing row exists; for example, three
                    // LOGICAL questions with one answered 'false' give one row, so complete is
                    // true and the response is false.
                    complete = cursor.moveToFirst();
                } finally {
                    BaseDao.closeCursor(cursor);
                }

                // The response is true only when no failing row was found.
                return new Response(!complete);
            }
        }

        return super.fetchFromComm(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ActionListener; otherwise attaching fails at once with a
            // clearer message.
            navigationListener = (ActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnNavigationListener");
        }
        // Stored here because onCreate reads the current visit id from it, which relies on
        // onAttach running first.
        application = (McareApplication) activity.getApplication();
    }

    @Override
    public void onBackRequested() {
        navigationListener.onMessage("OnSiteFragment");
    }

    @Override
    public void onClick(View view) {
        // Starts the pass or fail check with opcode 2 and the current instance.
        fetchData(false, 2, surveyInstance);
    }

    /**
     * Perform some work in a background thread. The first argument is an {@link Integer} opcode that
     * is used to identify the type of work to be performed
     *
     * @param args arguments required to perform the work. The first argument is an {@link Integer}
     *             opcode that is used to identify the type of work to be performed
     */
    @Override
    public Response saveToComm(Object... args) {
        VisitDatabase visitDatabase = VisitDatabase.getInstance();
        // Opcode 0 completes the survey and opcode 1 cancels the task; any other opcode returns
        // null rather than deferring to the superclass.
        int requestCode = (int) args[0];

        switch (requestCode) {
            case 0: {
                SQLiteDatabase db = visitDatabase.getDatabase();
                QuestionnaireInstanceDao dao = new QuestionnaireInstanceDao(db);
                long visitId = (long) args[1];
                int status = (int) args[2];
                QuestionnaireInstance surveyInstance = (QuestionnaireInstance) args[3];
                // Marking complete and stamping the date happen here, on the worker thread, just
                // before the save.
                surveyInstance.complete = true;
                surveyInstance.hqrDate = new Date().getTime();
                dao.saveInstance(surveyInstance);
                // The response carries the result of the visit status update, not of the instance
                // save.
                return new Response(visitDatabase.updateVisitProcessingStatus(visitId, status));
            }

            case 1: {
                long visitId = (long) args[1];
                String notes = (String) args[2];
                CustomerCareTask task = visitDatabase.getCustomerCareTaskByVisit(visitId);
                // Status 8 and the reason are set on the loaded task before either path below
                // persists it.
                task.visit.mProcessingStatus = 8;
                task.reason = notes;
                int result = 0;
                // An unsaved task is inserted in one call; a saved one needs two updates, the
                // visit row and then the task row.
                if (!task.isSaved())
                    result = visitDatabase.saveCustomerCareTask(task);
                else {
                    SQLiteDatabase db = visitDatabase.getDatabase();
                    String id = String.valueOf(task.visit.mId);

                    db.update("Visits", task.visit.toContentValues(), "Visits._id = ?",
                            new String[]{id});

                    // Only the task row's update count is returned; the visit update result is
                    // discarded.
                    result = db.update("CustomerCareTask", task.toContentValues(), "CustomerCareTask._id = ?",
                            new String[]{String.valueOf(task.mId)});
                }
                return new Response(result);
            }
            default:
                return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so a recreated fragment keeps the instance written in
        // onSaveInstanceState.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        visitId = application.getCurrentVisitId();
        surveyInstance = bundle.getParcelable("QUESTIONNAIRE_INSTANCE_ARG");
        Bundle loaderBundle = new Bundle();
        // The loader gets its own bundle holding only the instance, under the key that
        // onCreateLoader reads.
        loaderBundle.putParcelable("QUESTIONNAIRE_INSTANCE_ARG", surveyInstance);
        getLoaderManager().initLoader(0, loaderBundle, this);
        getLoaderManager().initLoader(1, loaderBundle, this);
    }

    @Override
    public androidx.loader.content.Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1 : {
                QuestionnaireInstance surveyInstance = args.getParcelable("QUESTIONNAIRE_INSTANCE_ARG");
                // The double cast through the raw Loader type lets differently typed loaders fit
                // the Object callback.
                return (androidx.loader.content.Loader<Object>) (androidx.loader.content.Loader) new QuestionnaireLoader(application, surveyInstance);
            }
            case 0 : {
                return (androidx.loader.content.Loader<Object>) (androidx.loader.content.Loader) new CancelationReasonLoader(application);
            }
        }
        // Only ids 0 and 1 are known; other ids get null.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.hs_survey_fragment, container, false);
            RecyclerView questionList = MobileFormsUtils.requireView(rootView, R.id.hs_survey_questions_list);
            // The adapter is kept in a field so onLoadFinished can hand it the question cursor.
            questionList.setAdapter(questionAdapter = new QuestionnaireAdapter(getContext(),
                    getFragmentManager(), surveyInstance));

            FloatingActionButton sendButton = MobileFormsUtils.requireView(rootView, R.id.hs_survey_next_button);
            sendButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so the current instance is restored on
        // recreation.
        outState.putParcelable("QUESTIONNAIRE_INSTANCE_ARG", surveyInstance);
    }

    /**
     * Callback method called when a loader has finished loading.
     *
     * @param loader The loader that has finished.
     * @param data   The data generated by the loader.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 1: {
                // Replacing the adapter's cursor redraws the question list with the loaded
                // answers.
                questionAdapter.changeCursor((Cursor) data);
                break;
            }
            case 0: {
                cancelationReasons = (List<CancelationReason>) data;
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Object> loader) {
        // ignore
    }

    /**
     * Loads the non-dormant cancelation reasons for the application's company code off the main
     * thread.
     */
    public static class CancelationReasonLoader extends ContentLoader {
        /**
         * The database
         */
        public VisitDatabase database;

        /**
         * The company code
         */
        public int companyCode;

        /**
         * Creates a new instance.
         *
         * @param application The active {@link McareApplication} instance used to get shared information.
         */
        public CancelationReasonLoader(McareApplication application) {
            super(application.getApplicationContext());
            // The database and company code are captured once when the loader is built, not on
            // each load.
            CommunicationHelper helper = (CommunicationHelper) application.commHelper;
            database = helper.cacheHelper;
            companyCode = application.getKco();
        }

        @Override
        public Object loadInBackground() {
            VisitDatabase visitDatabase = database;
            String[] selectionArgs = {String.valueOf(companyCode)};
            Cursor cursor = null;
            ArrayList<CancelationReason> reasons = new ArrayList<>();
            // Each matching row becomes one CancelationReason; with no rows the result is an empty
            // list.
            try {
                cursor = visitDatabase.getDatabase()
                        .query("CancelationReason", CancelationReason.COLUMNS,
                        "CancelationReason.kco = ? AND CancelationReason.dormant=0", selectionArgs, null, null, null);
                while (cursor.moveToNext()) {
                    reasons.add(new CancelationReason(cursor));
                }
            } finally {
                // Runs in finally so the cursor is closed even when reading a row throws.
                visitDatabase.closeCursor(cursor);
            }
            return reasons;
        }
    }
}
