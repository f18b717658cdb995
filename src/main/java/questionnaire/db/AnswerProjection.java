/*
 * Column lists for answer queries, each aliased as table, underscore, column, so that rows from
 * joined tables keep distinct names for Answer's cursor constructor. The combined list puts the
 * question columns first and the answer columns after them.
 */
package questionnaire.db;

public final class AnswerProjection {

	public static final String [] ANSWER_COLUMNS = new String[] {
			  "Answers._id AS Answers__id",
			  "Answers.question_inst_id AS Answers_question_inst_id",
			  "Answers.hqa_value AS Answers_hqa_value",
			  "Answers.hqq_num AS Answers_hqq_num",
			  "Answers.file_extension AS Answers_file_extension"
	};

	public static final String [] ANSWER_QUERY_COLUMNS;

	// Question columns followed by the answer columns
	static {
		// The array is sized as the sum of both lengths, so the second copy starts right after the
		// question columns; 16 question columns plus 5 answer columns give 21 slots.
		ANSWER_QUERY_COLUMNS = new String[QuestionProjection.QUESTION_COLUMNS.length + ANSWER_COLUMNS.length];
		System.arraycopy(QuestionProjection.QUESTION_COLUMNS, 0, ANSWER_QUERY_COLUMNS, 0, QuestionProjection.QUESTION_COLUMNS.length);
		System.arraycopy(ANSWER_COLUMNS, 0, ANSWER_QUERY_COLUMNS, QuestionProjection.QUESTION_COLUMNS.length, ANSWER_COLUMNS.length);
	}
}
