/*
 * Content URI and aliased column list for questionnaire instances. The aliases are the exact names
 * that QuestionnaireInstance's cursor constructor reads, so renaming one here breaks that lookup.
 */
package questionnaire.db;

import android.net.Uri;

public final class QuestionnaireInstanceProjection {

	public static final Uri QUESTIONNAIRE_INSTANCE_URI = Uri.parse("content://com.belroren.mcommons.questionnaire/questionnaireinstance");

	/**
	 * findInstance uses this list, while getInstanceId asks only for the bare _id.
	 */
	public static final String [] QUESTIONNAIRE_INSTANCE_COLUMNS = new String[] {
			  "QuestionnaireInstance._id AS QuestionnaireInstance__id",
			  "QuestionnaireInstance.kco AS QuestionnaireInstance_kco",
			  "QuestionnaireInstance.hqd_code AS QuestionnaireInstance_hqd_code",
			  "QuestionnaireInstance.entity AS QuestionnaireInstance_entity",
			  "QuestionnaireInstance.reference AS QuestionnaireInstance_reference",
			  "QuestionnaireInstance.hqr_date AS QuestionnaireInstance_hqr_date",
			  "QuestionnaireInstance.complete AS QuestionnaireInstance_complete"
	};
}
