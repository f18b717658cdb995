/*
 * Column list for reading question rows. Each entry is qualified by the Questions table and
 * aliased as Questions_ plus the column name, so the names stay unique when a query joins
 * Questions with other tables.
 */
package questionnaire.db;

public final class QuestionProjection {

	/**
	 * AnswerProjection copies this array ahead of its own answer columns, so adding or reordering
	 * entries here also shifts that combined list.
	 */
	public static final String [] QUESTION_COLUMNS = new String[] {
			  "Questions._id AS Questions__id",
			  "Questions.questionnaire_id AS Questions_questionnaire_id",
			  "Questions.RW_ignore_zeros AS Questions_RW_ignore_zeros",
			  "Questions.RW_max_val AS Questions_RW_max_val",
			  "Questions.RW_min_val AS Questions_RW_min_val",
			  "Questions.hqq_blank AS Questions_hqq_blank",
			  "Questions.hqq_format AS Questions_hqq_format",
			  "Questions.hqq_help AS Questions_hqq_help",
			  "Questions.hqq_multiple AS Questions_hqq_multiple",
			  "Questions.hqq_num AS Questions_hqq_num",
			  "Questions.hqq_param AS Questions_hqq_param",
			  "Questions.hqq_removed AS Questions_hqq_removed",
			  "Questions.hqq_seq AS Questions_hqq_seq",
			  "Questions.hqq_text AS Questions_hqq_text",
			  "Questions.hqq_type AS Questions_hqq_type",
			  "Questions.options AS Questions_options"
	};
}
