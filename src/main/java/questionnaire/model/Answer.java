/*
 * One stored answer to a question, built either from a cursor row that uses AnswerProjection's
 * Answers_ aliases or from a Parcel. The attached Question, when present, supplies a fallback
 * question number and the options that the selection and display methods match the raw value
 * against. The cursor constructor turns NULL columns into -1 for numbers and an empty string for
 * text.
 */
package questionnaire.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.forms.util.MobileFormsUtils;
import app.res.StringIds;

import com.belroren.mcommons.questionnaire.model.Question;
import com.belroren.mcommons.questionnaire.model.QuestionOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Answer implements Parcelable {

	public final long answerId;
	public long questionInstanceId;
	public String value;
	public String fileExtension;
	public int questionNumber;
	public Question question;

	public Answer (Cursor cursor, Question question) {
		int idIndex = cursor.getColumnIndex("Answers__id");

		if (cursor.isNull(idIndex)) {
			answerId = -1;
		} else {
			answerId = cursor.getLong(idIndex);
		}

		int questionInstanceIDIndex = cursor.getColumnIndex("Answers_question_inst_id");

		if (cursor.isNull(questionInstanceIDIndex)) {
			questionInstanceId = -1;
		} else {
			questionInstanceId = cursor.getLong(questionInstanceIDIndex);
		}

		int valueIndex = cursor.getColumnIndex("Answers_hqa_value");

		if (cursor.isNull(valueIndex)) {
			value = "";
		} else {
			value = cursor.getString(valueIndex);
		}

		int questionNumIndex = cursor.getColumnIndex("Answers_hqq_num");

		if (cursor.isNull(questionNumIndex)) {
			questionNumber = -1;
		} else {
			questionNumber = cursor.getInt(questionNumIndex);
		}

		int fileExtensionIndex = cursor.getColumnIndex("Answers_file_extension");

		if (cursor.isNull(fileExtensionIndex)) {
			fileExtension = "";
		} else {
			fileExtension = cursor.getString(fileExtensionIndex);
		}

		this.question = question;

		// A NULL question number is replaced by the question's own number; for example, -1 becomes
		// 7 when the attached question has number 7.
		if (questionNumber == -1 && question != null) {
			questionNumber = question.number;
		}
	}

	public QuestionOption getSelectedOption () {
		if (value.isEmpty()) {
			return Question.NO_OPTION;
		}

		if (question != null) {
			for (QuestionOption option : question.getOptions()) {
				// Codes are compared ignoring case. A value that matches no option, or that has no
				// question attached, comes back as a new option with the value as code and an
				// empty description.
				if (option.code.equalsIgnoreCase(value)) {
					return option;
				}
			}
		}

		return new QuestionOption(value, "");
	}

	public List<QuestionOption> getSelectedOptions () {
		if (value.isEmpty()) {
			return new ArrayList<QuestionOption>();
		}

		List<QuestionOption> options;

		if (question == null) {
			options = new ArrayList<QuestionOption>();
		} else {
			options = question.getOptions();
		}

		// binarySearch below needs a sorted list, and this sorts the list returned by getOptions
		// itself.
		Collections.sort(options);

		String [] keys = new String[0];

		if (!TextUtils.isEmpty(value)) {
			// value holds comma-separated codes, so "A,C" gives the keys A and C, each looked up
			// in turn. A key that is not found keeps its code as its description.
			keys = value.split(",");
		}

		ArrayList<QuestionOption> selOptions = new ArrayList<QuestionOption>();
		int search;
		for (int i = 0; i < keys.length; i++) {
			search = Collections.binarySearch(options, new QuestionOption(keys[i], ""));

			if (search < 0) {
				selOptions.add(new QuestionOption(keys[i], keys[i]));
			} else {
				selOptions.add(new QuestionOption(keys[i], options.get(search).description));
			}
		}
		return selOptions;
	}


	public String getDisplayValue (Context context) {
		String displayValue;
		// This needs an attached question, since its type picks the format. LOGICAL shows the yes
		// or no string, LIST and LIST-INT join the option descriptions with commas, and any other
		// type shows the raw value.
		if (question.type.equals("LOGICAL")) {
			// An empty value, or any text other than true in any letter case, counts as no.
			displayValue = context.getString((!value.isEmpty() && Boolean.valueOf(value)) ? StringIds.yes : StringIds.no);
		} else if (question.type.equals("LIST") || question.type.equals("LIST-INT")) {

			List<QuestionOption> selectedOptions = getSelectedOptions();
			int length = selectedOptions.size();

			String [] optionArray = new String[length];

			for (int i = 0; i < length; i++) {
				optionArray[i] = selectedOptions.get(i).description;
			}

			displayValue = length == 0 ? "" : MobileFormsUtils.joinNonEmptyValues(", ", optionArray);
		} else {
			displayValue = value;
		}
		return displayValue;
	}

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		dest.writeLong(answerId);
		dest.writeLong(questionInstanceId);
		dest.writeString(value);
		dest.writeString(fileExtension);
		dest.writeInt(questionNumber);
		// Fields are written in the order the Parcel constructor reads them, so a change on one
		// side needs the same change on the other.
		dest.writeParcelable(question, flags);
	}

	public static final Parcelable.Creator<Answer> CREATOR
			  = new Parcelable.Creator<Answer>() {
		public Answer createFromParcel (Parcel in) {
			return new Answer(in);
		}

		public Answer[] newArray (int size) {
			return new Answer[size];
		}
	};

	public Answer (Parcel in) {
		answerId = in.readLong();
		questionInstanceId = in.readLong();
		value = in.readString();
		fileExtension = in.readString();
		questionNumber = in.readInt();
		question = in.readParcelable(Question.class.getClassLoader());
	}
}
