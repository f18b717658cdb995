/*
 * One selectable answer for a question: a code and description held by the AbstractItem base,
 * built directly, from JSON or from a Parcel, and written back to a Parcel in
 * code-then-description order. Options sort by code and display as their description.
 */
package com.belroren.mcommons.questionnaire.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belroren.mcommons.model.AbstractItem;

import org.json.JSONObject;

public class QuestionOption extends AbstractItem implements Comparable<QuestionOption>, Parcelable
{
    public static final long serialVersionUID = 1L;

    public QuestionOption(String code, String description)
    {
        super(code, description);
    }

    @Override
    public int compareTo(QuestionOption qo)
    {
        // Ordering uses the code alone and is case-sensitive.
        return this.code.compareTo(qo.code);
    }

    @Override
    public String toString()
    {
        // Shows only the description, so a list of options renders as readable labels.
        return this.description;
    }

    // region JSON loading
    public QuestionOption(JSONObject json)
    {
        // A missing hqv_code or hqv_desc becomes an empty string.
        super(json.optString("hqv_code"), json.optString("hqv_desc"));
    }
    // endregion

    // region Parcelable
    public QuestionOption(Parcel in)
    {
        // Java evaluates arguments left to right, so the first string read is the code, matching
        // the order writeToParcel writes them.
        super(in.readString(), in.readString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.code);
        dest.writeString(this.description);
    }

    public static final Parcelable.Creator<QuestionOption> CREATOR = new Parcelable.Creator<QuestionOption>()
    {
        @Override
        public QuestionOption createFromParcel(Parcel in)
        {
            return new QuestionOption(in);
        }

        @Override
        public QuestionOption[] newArray(int size)
        {
            return new QuestionOption[size];
        }
    };
    // endregion
}
