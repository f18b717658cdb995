/*
 * Queries the questions of the questionnaire that matches the instance's kco and hqd_code, each
 * joined with that instance's stored answer. The LEFT JOINs keep questions that have no instance
 * row or no answer, so unanswered questions still appear with empty answer columns. The cursor is
 * registered on the questionnaire-instance URI, so a notification on it, like the one in the
 * fragment's handleAction, reaches this cursor.
 */
package app.questionnaire;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import app.base.ui.AppConfig;
import questionnaire.db.AnswerProjection;
import questionnaire.db.QuestionnaireInstanceProjection;
import questionnaire.db.QuestionnaireProjection;
import questionnaire.model.QuestionnaireInstance;
import app.sync.CommunicationHelper;
import app.comm.session.QueryCursorLoader;
import com.belroren.mcare.application.McareApplication;

public class QuestionnaireLoader extends QueryCursorLoader {

    public SQLiteDatabase database;
    public QuestionnaireInstance questionnaireInstance;

    public QuestionnaireLoader(AppConfig appConfig, QuestionnaireInstance questionnaireInstance) {
        super(appConfig.getApplicationContext(), QuestionnaireProjection.QUESTIONNAIRE_URI);
        this.questionnaireInstance = questionnaireInstance;
        // The database is opened once here and reused by every query.
        this.database = ((CommunicationHelper) ((McareApplication) appConfig).commHelper).cacheHelper.getWritableDatabase();
    }

    @Override
    public Cursor queryCursor() {
        SQLiteDatabase db = this.database;
        QuestionnaireInstance instance = this.questionnaireInstance;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The entity and reference placeholders sit in the join clause, so they come before the
        // WHERE placeholders when arguments are bound.
        builder.setTables(
                "Questionnaires" +
                " INNER JOIN Questions ON Questions.questionnaire_id=Questionnaires._id" +
                " LEFT JOIN QuestionnaireInstance ON QuestionnaireInstance.kco=Questionnaires.kco" +
                        " AND QuestionnaireInstance.hqd_code=Questionnaires.hqd_code" +
                        " AND QuestionnaireInstance.entity=?" +
                        " AND QuestionnaireInstance.reference=?" +
                " LEFT JOIN Answers ON Answers.question_inst_id=QuestionnaireInstance._id" +
                        " AND Answers.hqq_num=Questions.hqq_num");
        // The arguments follow placeholder order: entity, reference, kco, hqd_code.
        Cursor cursor = db.rawQuery(
                builder.buildQuery(AnswerProjection.ANSWER_QUERY_COLUMNS,
                "Questionnaires.kco=? AND Questionnaires.hqd_code=?", null, null, null, null
        ), new String[]{instance.entity, instance.reference, String.valueOf(instance.kco), instance.hqdCode});
        cursor.setNotificationUri(getContext().getContentResolver(), QuestionnaireInstanceProjection.QUESTIONNAIRE_INSTANCE_URI);
        return cursor;
    }
}
