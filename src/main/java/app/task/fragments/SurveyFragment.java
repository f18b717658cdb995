/*
 * Lets the user answer one questionnaire instance and save it as complete. onCreate takes the
 * instance from saved state or arguments and starts loader 0, whose cursor fills the
 * QuestionnaireAdapter built in onCreateView. The save menu item runs fetchFromComm command 0,
 * which lists the numbers of mandatory questions still unanswered. handleAction then either shows
 * those numbers or queues saveToComm command 1, which stamps the instance complete and writes it.
 * Finishing, after saving or after confirming discard on back, notifies the completion and
 * signature URIs and closes the host.
 */
package app.task.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;


import app.comm.session.Response;
import app.issue.ui.ActionCompleteFragment;
import app.issue.ui.IssueFragmentBase;
import app.issue.ui.SignatureListFragment;
import app.forms.util.MobileFormsUtils;
import app.questionnaire.QuestionnaireAdapter;
import app.questionnaire.QuestionnaireLoader;
import app.sync.VisitDatabase;
import app.ui.BaseActivity;
import questionnaire.db.AnswerProjection;
import app.comm.session.BaseDao;
import questionnaire.db.QuestionnaireInstanceDao;
import questionnaire.model.QuestionnaireInstance;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.questionnaire.model.Question;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SurveyFragment extends IssueFragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set in onAttach, which runs before onCreate, so it is ready when initLoader there calls
     * onCreateLoader.
     */
    public McareApplication mcareApp;
    /**
     * The instance being answered; kept across recreation by onSaveInstanceState and passed to the
     * adapter, the loader and both background commands.
     */
    public QuestionnaireInstance questionnaireInstance;
    public QuestionnaireAdapter questionsAdapter;

    /**
     * params[0] selects the command and params[1] carries the QuestionnaireInstance for command 0;
     * other commands go to the base class.
     */
    @Override
    public Response fetchFromComm(final Object... params) {
        VisitDatabase visitDatabaseHelper = VisitDatabase.getInstance();
        int command = (Integer) params[0];
        final Response responseWrapper;
        switch (command) {
            case 0: {
                QuestionnaireInstance hSurvey = (QuestionnaireInstance) params[1];
                SQLiteDatabase db = visitDatabaseHelper.getDatabase();
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

                // The entity and reference placeholders sit in the join text, which comes before
                // the WHERE clause in the built SQL, so they are bound first and kco and hqd_code
                // follow. Left joins keep questions that have no instance or answer row; their
                // answer columns read as null and count as unanswered. For example, an INTEGER
                // answer of 0 or 0.0 casts to 0.0 and is listed, while 2 is not.
                builder.setTables("Questionnaires INNER JOIN Questions ON Questions.questionnaire_id=Questionnaires._id LEFT JOIN QuestionnaireInstance ON QuestionnaireInstance.kco=Questionnaires.kco AND QuestionnaireInstance.hqd_code=Questionnaires.hqd_code AND QuestionnaireInstance.entity=? AND QuestionnaireInstance.reference=? LEFT JOIN Answers ON Answers.question_inst_id=QuestionnaireInstance._id AND Answers.hqq_num=Questions.hqq_num");
                // Non-blank questions whose answer is missing, empty or zero
                Cursor answCursor = db.rawQuery(builder.buildQuery(AnswerProjection.ANSWER_QUERY_COLUMNS,
                        "Questionnaires.kco=? AND Questionnaires.hqd_code=? AND Questions.hqq_blank=0 AND (Answers.hqa_value IS NULL OR Answers.hqa_value='' OR (Questions.hqq_type IN ('INTEGER','DECIMAL') AND  (CAST (Answers.hqa_value AS REAL)) = 0.0 ))",
                        null, null, null, null), new String[]{
                        hSurvey.entity,
                        hSurvey.reference,
                        String.valueOf(hSurvey.kco),
                        hSurvey.hqdCode
                });
                List<Integer> unansweredMandatoryCards = new ArrayList<Integer>();
                try {
                    while (answCursor.moveToNext()) {
                        Question card = new Question(answCursor);
                        // Column names follow the table_column aliases of AnswerProjection's
                        // columns; each nullable column is read only when it is not null.
                        int idCol = answCursor.getColumnIndex("Answers__id");
                        Long answerId = null;
                        if (!answCursor.isNull(idCol)) {
                            answerId = answCursor.getLong(idCol);
                        }

                        idCol = answCursor.getColumnIndex("Answers_question_inst_id");
                        Long questionInstId = null;
                        if (!answCursor.isNull(idCol)) {
                            questionInstId = answCursor.getLong(idCol);
                        }

                        idCol = answCursor.getColumnIndex("Answers_hqa_value");
                        String surveyAnswer = null;
                        if (!answCursor.isNull(idCol)) {
                            surveyAnswer = answCursor.getString(idCol);
                        }

                        idCol = answCursor.getColumnIndex("Answers_hqq_num");
                        // -1 marks a missing answer number, meaning no Answers row matched.
                        int hqqNum = -1;
                        if (!answCursor.isNull(idCol)) {
                            hqqNum = answCursor.getInt(idCol);
                        }
                        idCol = answCursor.getColumnIndex("Answers_file_extension");
                        String fileExtension = null;
                        if (!answCursor.isNull(idCol)) {
                            fileExtension = answCursor.getString(idCol);
                        }

                        final int currentQuestionNumber;
                        // Prefers the answer row's number and falls back to the question's own
                        // number. For example, a question with no answer row has hqqNum -1 and is
                        // reported by card.number.
                        if (hqqNum != -1) {
                            currentQuestionNumber = hqqNum;
                        }
                        else {
                            currentQuestionNumber = card.number;
                        }
                        unansweredMandatoryCards.add(currentQuestionNumber);
                    }
                }
                finally {
                    // Closed in finally so the cursor is released even if building a Question
                    // throws.
                    BaseDao.closeCursor(answCursor);
                }
                // The list may be empty, which handleAction takes to mean every mandatory question
                // is answered.
                responseWrapper = new Response(unansweredMandatoryCards);
            }
            break;
            default: {
                responseWrapper = super.fetchFromComm(params);
            }
        }
        return responseWrapper;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                                              Cursor cursor) {
        // Only loader 0 is handled; its cursor replaces the adapter's, and the previous one is
        // closed here.
        final int loaderId = loader.getId();
        switch (loaderId) {
            case 0: {
                Cursor oldCursor = questionsAdapter.swapCursor(cursor);
                if (oldCursor != null) {
                    oldCursor.close();
                }
            }
            break;
        }
    }

    @Override
    public void onBackRequested() {
        // Always asks before discarding; the answer comes back as action -7, dialog 2.
        showDialog(-7, 2, getString(R.string.confirm_discard_survey_message), Boolean.FALSE, Boolean.TRUE);
    }

    @Override
    public boolean handleAction(int action, int dialog, Object object) {
        // Action -7, dialog 2 is the discard confirmation; any other dialog under -7 breaks out
        // and returns false.
        switch (action) {
            case -7: {
                boolean ok = object.equals("OK");
                switch (dialog) {
                    case 2: {
                        if (ok) {
                            finishSurvey();
                        }
                        return true;
                    }
                }
            }
            break;
            case -2: {
                // The result of fetchFromComm command 0: the numbers of the questions still
                // unanswered.
                List<Integer> errorQuestions = (List<Integer>) object;
                switch (dialog) {
                    case 0: {
                        if (!errorQuestions.isEmpty()) {
                            // Lists the numbers joined by commas, for example 3,7, in an error
                            // dialog and leaves the survey open.
                            showDialog(-7,
                                    -1,
                                    getString(R.string.answer_shouldnt_be_empty, TextUtils.join(",", errorQuestions)),
                                    Boolean.TRUE);
                        }
                        else {
                            // Command 1 matches saveToComm, which marks the instance complete and
                            // saves it.
                            Object[] params = {1, questionnaireInstance};
                            if (host != null) {
                                host.executeTask(this, params);
                            }
                            else {
                                logNotAttached("saveData");
                            }
                            // Runs right after the save is queued, and also when no host is
                            // attached.
                            finishSurvey();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void finishSurvey() {
        // Both URIs are notified so that screens observing them reload after the survey ends.
        MobileFormsUtils.notifyContentChanged(getContext(), ActionCompleteFragment.COMPLETE_ACTION_URI);
        MobileFormsUtils.notifyContentChanged(getContext(), SignatureListFragment.SIGNATURES_URI);
        app.base.ui.BaseActivity.hideKeyboard(host);
        ((BaseActivity) host).finish();
    }

    /**
     * Command 1 sets the complete flag and sets hqrDate to the current time in epoch milliseconds,
     * then returns the id saveInstance gives back; any other command returns null.
     */
    @Override
    public Response saveToComm(Object... params) {
        VisitDatabase visitDatabaseHelper = VisitDatabase.getInstance();
        int command = (Integer) params[0];
        final Response responseWrapper;
        switch (command) {
            case 1: {
                QuestionnaireInstanceDao surveyDao = new QuestionnaireInstanceDao(visitDatabaseHelper.getDatabase());
                final QuestionnaireInstance instance = (QuestionnaireInstance) params[1];
                instance.complete = true;
                instance.hqrDate = new Date().getTime();
                Long instanceId = surveyDao.saveInstance(instance);
                responseWrapper = new Response(instanceId);
            }
            break;
            default: {
                responseWrapper = null;
            }
        }
        return responseWrapper;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mcareApp = (McareApplication) activity.getApplication();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Saved state takes priority, so the instance being edited survives recreation; arguments
        // are used only on first creation.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        questionnaireInstance = (QuestionnaireInstance) args.getParcelable("QUESTIONNAIRE_INSTANCE_ARG");

        Bundle loaderArgs = new Bundle();
        loaderArgs.putParcelable("QUESTIONNAIRE_INSTANCE_ARG", questionnaireInstance);

        // The instance travels in a fresh bundle, under the same key, to onCreateLoader.
        getLoaderManager().initLoader(0, loaderArgs, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0: {
                final QuestionnaireInstance instance = (QuestionnaireInstance) args.getParcelable("QUESTIONNAIRE_INSTANCE_ARG");
                // The application object serves as the loader's context.
                return new QuestionnaireLoader(mcareApp, instance);
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save, menu);
        MenuItem saveMenuItem = menu.findItem(R.id.menu_save);
        saveMenuItem.setVisible(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View screen = inflater.inflate(R.layout.survey_fragment, container, false);
        RecyclerView cardsList = (RecyclerView) MobileFormsUtils.requireView(screen, R.id.hs_survey_questions_list);
        // onCreate has already set questionnaireInstance, so the adapter receives the instance
        // being answered.
        questionsAdapter = new QuestionnaireAdapter(getContext(), getFragmentManager(), questionnaireInstance);
        cardsList.setAdapter(questionsAdapter);
        return screen;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_save: {
                // Starts the mandatory-answer check as command 0 with the instance; saving happens
                // only after handleAction sees an empty result.
                fetchData(false, 0, questionnaireInstance);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads first on recreation.
        outState.putParcelable("QUESTIONNAIRE_INSTANCE_ARG", questionnaireInstance);
    }
}
