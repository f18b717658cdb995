/*
 * Feeds the search dialog a loader over a fixed user list, passing that list and each query to a
 * new UserSearchCursor.
 */
package com.belroren.mcommons.mforms.ui.issues;

import android.content.Context;

import androidx.loader.content.Loader;

import app.forms.binding.UserSearchCursor;
import app.ui.list.SelectableCursorAdapter;

import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;

/**
 * A factory for the user list elements of the search dialog.
 */
public final class UserFactory extends ListWithSearchDialog.Factory<SelectableCursorAdapter.ViewHolder, ListDialogElem> {

	/**
	 * Kept by reference, so later changes to the caller's list reach later loaders.
	 */
	public final ArrayList<ListDialogElem> users;

	public UserFactory(ArrayList<ListDialogElem> users) {
		super(ListDialogElem.class);
		this.users = users;
	}

	@Override
	public Loader<?> createLoader(Context context, String query) {
		return new UserSearchCursor(context, users, query);
	}
}
