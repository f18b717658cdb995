/*
 * Reads, deletes and upserts rows of the QuestionnaireInstance table, where each instance is found
 * by its entity and reference pair rather than its _id. saveInstance first tries an update on that
 * pair and inserts only when nothing matched, then reports the row id, with getInstanceId serving
 * the update path.
 */
package questionnaire.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.comm.session.BaseDao;

import questionnaire.model.QuestionnaireInstance;

public class QuestionnaireInstanceDao {

	public SQLiteDatabase db;

	public QuestionnaireInstanceDao (SQLiteDatabase db) {
		this.db = db;
	}

	public QuestionnaireInstance findInstance (String entity, String reference) {
		QuestionnaireInstance instance = null;
		// The query runs before the try, so a failing query leaves no cursor to close; null is
		// returned when no row matches.
		Cursor cursor = db.query(
				  "QuestionnaireInstance",
				  QuestionnaireInstanceProjection.QUESTIONNAIRE_INSTANCE_COLUMNS,
				  "QuestionnaireInstance.entity=? AND QuestionnaireInstance.reference=?",
				  new String[] {entity, reference},
				  null, null, null
		);

		try {
			if (cursor.moveToFirst()) {
				instance = new QuestionnaireInstance(cursor);
			}
		} finally {
			BaseDao.closeCursor(cursor);
		}
		return instance;
	}

	public long getInstanceId (QuestionnaireInstance qs) {
		Cursor cursor = db.query(
				  "QuestionnaireInstance",
				  new String[] {"_id"},
				  "QuestionnaireInstance.entity=? AND QuestionnaireInstance.reference=?",
				  new String[] {qs.entity, qs.reference},
				  null, null, null
		);

		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(cursor.getColumnIndex("_id"));
			} else {
				// -1 signals that no row has this entity and reference; the finally block still
				// closes the cursor after either return.
				return -1;
			}
		} finally {
			BaseDao.closeCursor(cursor);
		}
	}

	/**
	 * Returns the number of rows removed, which is 0 when none matched.
	 */
	public int deleteInstance (QuestionnaireInstance qs) {
		return db.delete(
				  "QuestionnaireInstance",
				  "QuestionnaireInstance.entity=? AND QuestionnaireInstance.reference=?",
				  new String[] {qs.entity, qs.reference}
		);
	}

	public long saveInstance (QuestionnaireInstance questionnaireInstance) {

		ContentValues cv = new ContentValues();
		// An instance built by the four-argument constructor has id -1, so _id is left out of the
		// values.
		boolean validId = questionnaireInstance.id >= 0;

		if (validId) {
			cv.put("_id", questionnaireInstance.id);
		}
		cv.put("kco", questionnaireInstance.kco);
		cv.put("hqd_code", questionnaireInstance.hqdCode);
		cv.put("entity", questionnaireInstance.entity);
		cv.put("reference", questionnaireInstance.reference);
		cv.put("hqr_date", questionnaireInstance.hqrDate);
		// Stored as 1 or 0, and the cursor constructor of QuestionnaireInstance reads any value
		// above 0 as true.
		cv.put("complete", questionnaireInstance.complete ? 1 : 0);

		int updated = db.update(
				  "QuestionnaireInstance",
				  cv,
				  "QuestionnaireInstance.entity=? AND QuestionnaireInstance.reference=?",
				  new String[] { questionnaireInstance.entity, questionnaireInstance.reference }
		);

		// Insert when no existing row matched the entity and reference
		if (updated == 0) {
			return db.insert("QuestionnaireInstance", null, cv);
		} else {
			// update returns a row count, not an id, so the id is read back by a second query on
			// the same entity and reference.
			return getInstanceId(questionnaireInstance);
		}
	}
}
