/*
 * Turns one saved questionnaire instance into a deferred SubmitQuestionnaire web request and then
 * removes its local data. submit reads every answer joined to the instance and builds a JSON body
 * from the instance header fields, the keys and the answers, then hands it to RequestBuilder.
 * After that it deletes the photo and signature files named by the answers, then the answer rows,
 * and last the instance row. The constructor casts the given context to McareApplication and takes
 * its communication helper, cache database and user.
 */
package questionnaire.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.base.ui.AppConfig;
import app.comm.session.AppDatabase;
import app.comm.session.BaseDao;
import app.comm.session.CommunicationHelper;
import app.m1x.submit.RequestBuilder;
import app.m1x.submit.WebServiceConsumer;
import app.support.ImageUtils;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import questionnaire.model.Answer;
import questionnaire.model.InstanceKeys;
import questionnaire.model.QuestionnaireInstance;

public class QuestionnaireSubmitter {

	public User user;
	public CommunicationHelper app;
	public AppDatabase database;
	public AppConfig context;

	public QuestionnaireSubmitter (AppConfig context) {
		this.app = ((McareApplication) context).commHelper;
		this.context = context;
		this.database = app.cacheHelper;
		this.user = app.user;
	}

	public void submit (InstanceKeys keys, QuestionnaireInstance instance) {

		SQLiteDatabase db = database.getWritableDatabase();

		// Only answer columns are selected; the join limits them to answers whose question_inst_id
		// is the _id of the instance with this entity and reference.
		Cursor answersCursor = db.query(
				  "QuestionnaireInstance INNER JOIN Answers"
						+ " ON Answers.question_inst_id"
						+ "=QuestionnaireInstance._id",
				  AnswerProjection.ANSWER_COLUMNS,
				  "QuestionnaireInstance.entity=? AND "
						+ "QuestionnaireInstance.reference=?",
				  new String[] { instance.entity, instance.reference },
				  null,
				  null,
				  null
		);

		ArrayList<Answer> answers = new ArrayList<Answer>();
		try {
			while (answersCursor.moveToNext()) {
				answers.add(new Answer(answersCursor, null));
			}
		} finally {
			BaseDao.closeCursor(answersCursor);
		}

		JSONObject body = new JSONObject();
		try {
			JSONArray answersArray = new JSONArray();
			for (Answer answer : answers) {
				JSONObject answerObject = new JSONObject();
				answerObject.put("FileExtension", answer.fileExtension);
				// An answer with a file extension holds a file path in value, so the Base64 text
				// from ImageUtils is sent in place of the path.
				if (!TextUtils.isEmpty(answer.fileExtension)) {
					answerObject.put("hqa_value", ImageUtils.encodeImageToBase64(answer.value, 500));
				} else {
					answerObject.put("hqa_value", answer.value);
				}
				answerObject.put("hqq_num", answer.questionNumber);
				answersArray.put(answerObject);
			}

			body.put("kco", instance.kco);
			body.put("hqd_code", instance.hqdCode);
			body.put("hqr_date", WebServiceConsumer.formatDate(new Date(instance.hqrDate)));
			body.put("hev_type", keys.eventType);
			body.put("hqr_key1", keys.key1);
			body.put("hqr_key2", keys.key2);
			body.put("hqr_key3", keys.key3);

			body.put("answers", answersArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestBuilder requestBuilder = new RequestBuilder(app.getName(), "M1xDocuments", "SubmitQuestionnaire");
		requestBuilder.requestType = 1;
		requestBuilder.withBody(body);
		requestBuilder.deferred = true;
		requestBuilder.allowRetry = true;
		requestBuilder.build();

		db = database.getWritableDatabase();

		Cursor idCursor = db.query(
				  "QuestionnaireInstance",
				  new String[] {"_id"},
				  "QuestionnaireInstance.entity=? AND "
						+ "QuestionnaireInstance.reference=?",
				  new String[] { instance.entity, instance.reference },
				  null,
				  null,
				  null
		);

		// instanceId stays -1 when no row matches, and the file query and Answers delete below
		// then match no rows.
		long instanceId = -1;
		try {
			if (idCursor.moveToFirst()) {
				instanceId = idCursor.getLong(idCursor.getColumnIndex("_id"));
			}
		} finally {
			BaseDao.closeCursor(idCursor);
		}

		// Answers of this instance whose question is a photo or a signature hold a file path
		Cursor filePathsCursor = db.query(
				  "QuestionnaireInstance INNER JOIN Answers" +
						" ON Answers.question_inst_id"
						+ "=QuestionnaireInstance._id INNER JOIN Questionnaires"
						+ " ON Questionnaires.kco=QuestionnaireInstance.kco"
						+ " AND Questionnaires.hqd_code=QuestionnaireInstance.hqd_code INNER JOIN Questions"
						+ " ON Questions.questionnaire_id=Questionnaires._id"
						+ " AND Questions.hqq_num=Answers.hqq_num"
						+ " AND (Questions.hqq_type='PHOTO'"
						+ " OR Questions.hqq_type='SIGNATURE')",
				  AnswerProjection.ANSWER_COLUMNS,
				  "QuestionnaireInstance._id=?",
				  new String[] { String.valueOf(instanceId) },
				  null,
				  null,
				  null
		);

		try {
			Answer answer;
			while (filePathsCursor.moveToNext()) {
				answer = new Answer(filePathsCursor, null);
				// value is taken as a file path here; the result of delete is ignored, so a
				// missing file does not stop the cleanup.
				File file = new File(answer.value);
				file.delete();
			}
		} finally {
			BaseDao.closeCursor(filePathsCursor);
		}

		// Answers are matched by the instance id read above, and the instance row by its entity
		// and reference pair.
		db.delete("Answers", "Answers.question_inst_id=?", new String[] { String.valueOf(instanceId) });
		db.delete("QuestionnaireInstance", "QuestionnaireInstance.entity=? AND "
				  + "QuestionnaireInstance.reference=?",
				  new String[] { instance.entity, instance.reference });
	}
}
