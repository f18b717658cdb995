/*
 * Immutable model of one questionnaire question, built from a database cursor row, a JSON object
 * or a Parcel, and written back to a Parcel. Each source fills the same final fields, but options
 * come from a delimited string in the cursor, an array of objects in JSON, or a typed list in the
 * parcel. The Parcel constructor must read fields in exactly the order writeToParcel writes them,
 * with questionnaireId placed after sequence rather than beside id.
 */
package com.belroren.mcommons.questionnaire.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Serializable, Parcelable
{
    public static final long serialVersionUID = 1L;

    /**
     * Shared option with an empty code and the description None; none of the constructors here add
     * it to options.
     */
    public static final QuestionOption NO_OPTION = new QuestionOption("", "None");

    public final long id;
    public final long questionnaireId;
    public final int number;
    public final String text;
    public final String type;
    public final String format;
    public final boolean multipleResponse;
    public final boolean skippable;
    public final double minVal;
    public final double maxVal;
    public final String help;
    public final boolean ignoreZeros;
    public final String param;
    public final boolean removed;
    public final int sequence;
    public final List<QuestionOption> options;

    /**
     * Reads the cursor's current row, so the cursor must already be positioned and the query must
     * expose each column under its Questions_ prefixed alias. Integer flag columns count as true
     * only when greater than zero.
     */
    public Question(Cursor c)
    {
        this.id = c.getLong(c.getColumnIndex("Questions__id"));
        this.questionnaireId = c.getLong(c.getColumnIndex("Questions_questionnaire_id"));
        this.number = c.getInt(c.getColumnIndex("Questions_hqq_num"));
        this.text = c.getString(c.getColumnIndex("Questions_hqq_text"));
        this.type = c.getString(c.getColumnIndex("Questions_hqq_type"));
        this.format = c.getString(c.getColumnIndex("Questions_hqq_format"));
        this.multipleResponse = c.getInt(c.getColumnIndex("Questions_hqq_multiple")) > 0;
        this.skippable = c.getInt(c.getColumnIndex("Questions_hqq_blank")) > 0;
        this.minVal = c.getDouble(c.getColumnIndex("Questions_RW_min_val"));
        this.maxVal = c.getDouble(c.getColumnIndex("Questions_RW_max_val"));
        this.help = c.getString(c.getColumnIndex("Questions_hqq_help"));
        this.ignoreZeros = c.getInt(c.getColumnIndex("Questions_RW_ignore_zeros")) > 0;
        this.param = c.getString(c.getColumnIndex("Questions_hqq_param"));
        this.removed = c.getInt(c.getColumnIndex("Questions_hqq_removed")) > 0;
        this.sequence = c.getInt(c.getColumnIndex("Questions_hqq_seq"));

        // options are stored as "code,description" pairs separated by ';'
        String childData = c.getString(c.getColumnIndex("Questions_options"));

        List<QuestionOption> childList = new ArrayList<>();
        // Null and empty both become "", so the split below is skipped entirely.
        if(TextUtils.isEmpty(childData))
        {
            childData = "";
        }
        // The emptiness check matters because "".split(";") returns one empty element, which would
        // create a blank option; for "A,Yes;B,No" this yields two entries, "A,Yes" and "B,No".
        String[] children = !TextUtils.isEmpty(childData) ? childData.split(";") : new String[0];
        for(int i = 0; i < children.length; ++i)
        {
            // For "C" the description becomes "", and anything after a second comma is dropped, so
            // neither codes nor descriptions can hold a comma or a semicolon.
            String[] data = children[i].split(",");
            childList.add(new QuestionOption(data[0],
                // an option may come without a description
                data.length > 1 ? data[1] : ""));
        }
        this.options = childList;
    }

    /**
     * Returns a fresh list on each call, so adding or removing entries does not touch the
     * question's own list; the QuestionOption objects are shared.
     */
    public List<QuestionOption> getOptions()
    {
        return new ArrayList<>(this.options);
    }

    @Override
    public String toString()
    {
        // Includes only number, type and text.
        return "Question{number=" + this.number
            + ", type='" + this.type + '\''
            + ", text='" + this.text + '\''
            + '}';
    }

    // region JSON loading
    public Question(JSONObject json)
    {
        // Questions read from JSON have no database identity, so both ids are -1; a missing
        // hqq_num or hqq_seq also becomes -1.
        this.id = -1L;
        this.questionnaireId = -1L;
        this.number = json.optInt("hqq_num", -1);
        this.text = json.optString("hqq_text");
        this.type = json.optString("hqq_type");
        this.format = json.optString("hqq_format");
        // Flags arrive as strings and only "true" or "yes" in any case count as true, so "YES"
        // gives true while "1", "no" or a missing key give false.
        final String mc = json.optString("hqq_multiple");
        this.multipleResponse = mc.equalsIgnoreCase("true") || mc.equalsIgnoreCase("yes");
        final String b = json.optString("hqq_blank");
        this.skippable = b.equalsIgnoreCase("true") || b.equalsIgnoreCase("yes");
        // A missing or non-numeric bound becomes NaN rather than 0.
        this.minVal = json.optDouble("RW_min_val");
        this.maxVal = json.optDouble("RW_max_val");
        this.help = json.optString("hqq_help");
        final String iz = json.optString("RW_ignore_zeros");
        this.ignoreZeros = iz.equalsIgnoreCase("true") || iz.equalsIgnoreCase("yes");
        this.param = json.optString("hqq_param");
        final String rm = json.optString("hqq_removed");
        this.removed = rm.equalsIgnoreCase("true") || rm.equalsIgnoreCase("yes");
        this.sequence = json.optInt("hqq_seq", -1);

        // A missing options array gives an empty list, and array entries that are not objects are
        // skipped.
        final JSONArray childData = json.optJSONArray("options");
        final List<QuestionOption> childList = new ArrayList<>();
        if(childData != null)
        {
            for(int i = 0; i < childData.length(); ++i)
            {
                final JSONObject qo = childData.optJSONObject(i);
                if(qo != null)
                {
                    childList.add(new QuestionOption(qo));
                }
            }
        }
        this.options = childList;
    }
    // endregion

    // region Parcelable
    public Question(Parcel in)
    {
        // Reads in writeToParcel's order; adding or moving a field means changing both methods in
        // step, or every later value is read from the wrong bytes.
        this.id = in.readLong();
        this.number = in.readInt();
        this.text = in.readString();
        this.type = in.readString();
        this.format = in.readString();
        this.multipleResponse = in.readByte() != 0;
        this.skippable = in.readByte() != 0;
        this.minVal = in.readDouble();
        this.maxVal = in.readDouble();
        this.help = in.readString();
        this.ignoreZeros = in.readByte() != 0;
        this.param = in.readString();
        this.removed = in.readByte() != 0;
        this.sequence = in.readInt();
        this.questionnaireId = in.readLong();
        // Rebuilds each option through QuestionOption.CREATOR, pairing with writeTypedList below.
        this.options = in.createTypedArrayList(QuestionOption.CREATOR);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.id);
        dest.writeInt(this.number);
        dest.writeString(this.text);
        dest.writeString(this.type);
        dest.writeString(this.format);
        dest.writeByte((byte) (this.multipleResponse ? 1 : 0));
        dest.writeByte((byte) (this.skippable ? 1 : 0));
        dest.writeDouble(this.minVal);
        dest.writeDouble(this.maxVal);
        dest.writeString(this.help);
        dest.writeByte((byte) (this.ignoreZeros ? 1 : 0));
        dest.writeString(this.param);
        dest.writeByte((byte) (this.removed ? 1 : 0));
        dest.writeInt(this.sequence);
        dest.writeLong(this.questionnaireId);
        dest.writeTypedList(this.options);
    }

    /**
     * Static CREATOR is what Android looks up to rebuild a Question from a Parcel.
     */
    public static final Creator<Question> CREATOR = new Creator<Question>()
    {
        @Override
        public Question createFromParcel(Parcel in)
        {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size)
        {
            return new Question[size];
        }
    };
    // endregion
}
