/*
 * Looks up a single questionnaire row by kco and hqd code and turns it into a Questionnaire.
 */
package questionnaire.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.comm.session.BaseDao;

import com.belroren.mcommons.questionnaire.model.Questionnaire;

public class QuestionnaireDao {

	public SQLiteDatabase db;

	public QuestionnaireDao (SQLiteDatabase db) {
		this.db = db;
	}

	public Questionnaire findQuestionnaire (int kco, String hqdCode) {
		Questionnaire questionnaire = null;

		Cursor cursor = null;
		try {
			cursor = db.query (
					  "Questionnaires",
					  QuestionnaireProjection.QUESTIONNAIRE_COLUMNS,
					  "Questionnaires.kco=? AND Questionnaires.hqd_code=?",
					  new String[] {String.valueOf(kco), hqdCode},
					  null,
					  null,
					  null
			);

			// Only the first matching row is read; with no match the method returns null.
			if (cursor.moveToFirst()) {
				questionnaire = new Questionnaire(cursor);
			}
		} finally {
			// This runs in the finally block, so the cursor is closed even when building the
			// Questionnaire throws.
			BaseDao.closeCursor(cursor);
		}
		return questionnaire;
	}
}
