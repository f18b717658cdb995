/*
 * Content URI and aliased column list for questionnaire rows, used by
 * QuestionnaireDao.findQuestionnaire; each alias joins table and column with an underscore.
 */
package questionnaire.db;

import android.net.Uri;

public final class QuestionnaireProjection {

	public static final Uri QUESTIONNAIRE_URI = Uri.parse("content://com.belroren.mcommons.questionnaire/questionnaire");

	public static final String [] QUESTIONNAIRE_COLUMNS = new String[] {
			  "Questionnaires._id AS Questionnaires__id",
			  "Questionnaires.kco AS Questionnaires_kco",
			  "Questionnaires.hqd_code AS Questionnaires_hqd_code",
			  "Questionnaires.hqd_desc AS Questionnaires_hqd_desc"
	};
}
