/*
 * One filled-in questionnaire, identified by kco, hqd code, entity and reference. It is built
 * fresh, from a cursor row that uses QuestionnaireInstanceProjection's aliases, or from a Parcel.
 * QuestionnaireInstanceDao saves it by entity and reference, and QuestionnaireSubmitter sends it
 * and then deletes it.
 */
package questionnaire.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class QuestionnaireInstance implements Parcelable {

	public long id;
	public int kco;
	public String hqdCode;
	public String entity;
	public String reference;
	public boolean complete;
	public long hqrDate;

	public QuestionnaireInstance (int kco, String hqdCode, String entity, String reference) {
		// -1 marks an instance not yet stored, and saveInstance then leaves _id out of its values;
		// hqrDate stays 0 until it is set.
		this.id = -1;
		this.kco = kco;
		this.hqdCode = hqdCode;
		this.entity = entity;
		this.reference = reference;
		this.complete = false;
	}

	@Override
	public int describeContents () {
		return 0;
	}

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(kco);
		dest.writeString(hqdCode);
		dest.writeString(entity);
		dest.writeString(reference);
		// hqrDate is written before complete, matching the read order in the Parcel constructor;
		// complete travels as 1 or 0.
		dest.writeLong(hqrDate);
		dest.writeInt(complete ? 1 : 0);
	}

	public static final Parcelable.Creator<QuestionnaireInstance> CREATOR
			  = new Parcelable.Creator<QuestionnaireInstance>() {
		public QuestionnaireInstance createFromParcel (Parcel in) {
			return new QuestionnaireInstance(in);
		}

		public QuestionnaireInstance[] newArray (int size) {
			return new QuestionnaireInstance[size];
		}
	};

	public QuestionnaireInstance(Cursor cursor) {
		// The row must come from a query that uses the QuestionnaireInstance_ aliases; a bare _id
		// query like getInstanceId's does not supply these columns.
		id = cursor.getLong(cursor.getColumnIndex("QuestionnaireInstance__id"));
		kco = cursor.getInt(cursor.getColumnIndex("QuestionnaireInstance_kco"));
		hqdCode = cursor.getString(cursor.getColumnIndex("QuestionnaireInstance_hqd_code"));
		entity = cursor.getString(cursor.getColumnIndex("QuestionnaireInstance_entity"));
		reference = cursor.getString(cursor.getColumnIndex("QuestionnaireInstance_reference"));
		hqrDate = cursor.getLong(cursor.getColumnIndex("QuestionnaireInstance_hqr_date"));
		complete = cursor.getInt(cursor.getColumnIndex("QuestionnaireInstance_complete")) > 0;
	}

	public QuestionnaireInstance (Parcel in) {
		id = in.readLong();
		kco = in.readInt();
		hqdCode = in.readString();
		entity = in.readString();
		reference = in.readString();
		hqrDate = in.readLong();
		complete = in.readInt() > 0;
	}

}
