/*
 * Holds a user code and description as a list element, built from a User, a Task, a cursor row or
 * a Parcel, and writable to a Parcel.
 */
package com.belroren.mcommons.mforms.ui.issues;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import app.tasks.model.Task;

import com.belroren.mcommons.model.AbstractItem;
import com.belroren.mcommons.model.User;

/**
 * Parcelable list element holding a user code and description.
 */
public final class UserListDialogElem extends AbstractItem implements Parcelable {

	/**
	 * Android rebuilds instances from a Parcel through this public static field named CREATOR.
	 */
	public static final ElemCreator CREATOR = new ElemCreator();

	/**
	 * Builds the list element from a user.
	 * @param user
	 */
	public UserListDialogElem(User user) {
		super(user.id, user.getDisplayName());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Code is written before description; the Parcel constructor reads in the same order, so
		// both must change together.
		dest.writeString(code);
		dest.writeString(description);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public UserListDialogElem(Parcel parcel) {
		// Arguments are evaluated left to right, so the first string read becomes the code.
		super(parcel.readString(), parcel.readString());
	}

	public UserListDialogElem(Cursor cursor) {
		// Reads the row at the cursor's current position, from columns named code and description.
		super(
				cursor.getString(cursor.getColumnIndex("code"))
				, cursor.getString(cursor.getColumnIndex("description")));
	}

	public UserListDialogElem(Task task) {
		super(task.userId, task.userName);
	}

	public static final class ElemCreator implements Parcelable.Creator<UserListDialogElem> {

		@Override
		public UserListDialogElem createFromParcel(Parcel source) {
			return new UserListDialogElem(source);
		}

		@Override
		public UserListDialogElem[] newArray(int size) {
			return new UserListDialogElem[size];
		}
	}

}
