/*
 * Lets the user search and pick one element in a bottom sheet. onCreate reads the arguments,
 * prefers the factory with parameter over the plain factory, and copies that factory's elements
 * into items once. onCreateView builds the layout in code and calls filter(""). Each edit of the
 * search field calls filter again, which either restarts a loader from the factory or builds a
 * cursor from items. show passes the resulting cursor to both FormsHelper and the adapter. Every
 * button calls onDialogResult with its DialogInterface constant, and the caller reads the choice
 * through hasResult and getResult, which hold the row that FormsHelper recorded.
 */
package com.belroren.mcommons.activity.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.base.ui.BaseDialogFragment;
import app.dialog.FormsHelper;
import app.dialog.ResultOptions;
import app.text.SimpleTextWatcher;
import app.ui.list.SelectableCursorAdapter;

import com.belroren.mcommons.model.ListDialogElem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Bottom-sheet list with a search field (dialog type -15). The rows come from the factory in the
 * arguments; typing filters them by code or description. OK reports the selected element, the
 * optional other action reports without one (see DialogManager.SearchableListDialog).
 */
public class ListWithSearchDialog extends BaseDialogFragment<ResultOptions<Object>> implements ResultOptions<Object> {

    /**
     * Supplies the elements of the list. Serializable, since it travels in the arguments.
     */
    public static class Factory<VH extends RecyclerView.ViewHolder, E> implements Serializable {
        /**
         * isParcelableFactory reads this class to tell whether the elements are Parcelable; a null
         * class counts as not Parcelable.
         */
        public final Class<E> elementClass;

        public Factory(Class<E> elementClass) {
            this.elementClass = elementClass;
        }

        /** The elements to list; a factory holding elements returns them here. */
        public List<? extends ListDialogElem> getItems() {
            // With this default and no loader, the list stays empty for every query.
            return Collections.emptyList();
        }

        /** A loader of the rows (code, description) matching the query, or null to filter getItems(). */
        public Loader<?> createLoader(Context context, String query) {
            // Returning null makes filter search items in memory instead.
            return null;
        }
    }

    /**
     * A factory whose elements depend on a parameter chosen by the caller.
     */
    public static class FactoryWithParameter<VH extends RecyclerView.ViewHolder, E, P> extends Factory<VH, E> {
        public P parameter;

        public FactoryWithParameter(Class<E> elementClass) {
            super(elementClass);
        }
    }

    /** True when the factory's elements are Parcelable. */
    public static boolean isParcelableFactory(Factory<?, ?> factory) {
        return factory != null && factory.elementClass != null && Parcelable.class.isAssignableFrom(factory.elementClass);
    }

    public int subType;
    public Factory<?, ?> factory;
    public FactoryWithParameter<?, ?, ?> factoryWithParameter;
    public String otherActionLabel;
    public String leftLabel;
    public String rightLabel;
    /**
     * Serves as the adapter's click listener and holds the current cursor and the selected
     * position and element; getResult returns its selectedItem.
     */
    public final FormsHelper helper = new FormsHelper();
    public SelectableCursorAdapter<SelectableCursorAdapter.ViewHolder> adapter;
    /**
     * Filled once in onCreate; in-memory filtering only ever reads this copy.
     */
    public List<ListDialogElem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The dialog needs arguments: without them this call throws a NullPointerException.
        subType = arguments.getInt("subType");
        factory = (Factory<?, ?>) arguments.getSerializable("selectionSearchableFactory");
        factoryWithParameter = (FactoryWithParameter<?, ?, ?>) arguments.getSerializable("selectionSearchableFactoryWithParameter");
        otherActionLabel = arguments.getString("otherActionLabel");
        leftLabel = arguments.getString("left_label_arg");
        rightLabel = arguments.getString("right_label_arg");
        // When both factories are given, the one with a parameter is used, here and in filter.
        Factory<?, ?> source = factoryWithParameter != null ? factoryWithParameter : factory;
        if (source != null) {
            items.addAll(source.getItems());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView titleView = new TextView(getContext());
        titleView.setId(R.id.mcm_dialog_title);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        EditText searchView = new EditText(getContext());
        searchView.setSingleLine(true);
        root.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SelectableCursorAdapter<>(getContext(), "code", "description");
        adapter.listener = helper;
        list.setAdapter(adapter);
        // Height 0 with weight 1 gives the list all the height left between the search field and
        // the buttons.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The neutral button is added only for a non-empty label; the buttons run neutral,
        // negative, positive from left to right.
        if (!TextUtils.isEmpty(otherActionLabel)) {
            buttons.addView(createButton(otherActionLabel, DialogInterface.BUTTON_NEUTRAL));
        }
        // A null or empty label falls back to the platform's Cancel and OK texts.
        buttons.addView(createButton(TextUtils.isEmpty(leftLabel) ? getString(android.R.string.cancel) : leftLabel,
                DialogInterface.BUTTON_NEGATIVE));
        buttons.addView(createButton(TextUtils.isEmpty(rightLabel) ? getString(android.R.string.ok) : rightLabel,
                DialogInterface.BUTTON_POSITIVE));
        root.addView(buttons);

        searchView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                filter(text);
            }
        });
        // The first fill uses an empty query, so every element is listed before anything is typed.
        filter("");
        return root;
    }

    public Button createButton(CharSequence label, final int which) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogResult(ListWithSearchDialog.this, which);
            }
        });
        return button;
    }

    /**
     * Shows the elements whose code or description contains the query, ignoring case: the factory's
     * loader finds them when it has one, else getItems() is filtered here.
     */
    public void filter(final String query) {
        final Factory<?, ?> source = factoryWithParameter != null ? factoryWithParameter : factory;
        // A new loader is requested for every change of the text.
        final Loader<?> loader = source == null ? null : source.createLoader(getContext(), query);
        if (loader != null) {
            // restartLoader with id 0 drops the previous load, so only the latest query's rows
            // reach show; the loaded data is expected to be a Cursor.
            LoaderManager.getInstance(this).restartLoader(0, null, new LoaderManager.LoaderCallbacks<Object>() {
                @Override
                public Loader<Object> onCreateLoader(int id, Bundle args) {
                    return (Loader<Object>) loader;
                }

                @Override
                public void onLoadFinished(Loader<Object> loader, Object data) {
                    show((Cursor) data);
                }

                @Override
                public void onLoaderReset(Loader<Object> loader) {
                }
            });
            return;
        }
        // Trimmed and lower-cased in the default locale: " Ab " becomes "ab", which matches code
        // "XAB1" or description "Tab".
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "code", "description"});
        // Ids count only the matching rows, from 0, so they are positions in the filtered cursor
        // and not in items.
        long id = 0;
        for (ListDialogElem item : items) {
            String code = item.getCode();
            String description = item.getDescription();
            // A null code or description never matches a non-empty query, but an empty query keeps
            // every row.
            if (needle.isEmpty()
                    || (code != null && code.toLowerCase(Locale.getDefault()).contains(needle))
                    || (description != null && description.toLowerCase(Locale.getDefault()).contains(needle))) {
                cursor.addRow(new Object[]{id++, code, description});
            }
        }
        show(cursor);
    }

    public void show(Cursor cursor) {
        // A new cursor clears the selection because the old position points into the previous
        // rows; after any typing, hasResult is false until a row is picked again.
        helper.cursor = cursor;
        helper.selectedPosition = -1;
        helper.selectedItem = null;
        helper.selection.setValue(null);
        adapter.swapCursor(cursor);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside reports a dismissal, not a result.
        onDialogDismissed(this);
    }

    @Override
    public boolean hasResult() {
        return helper.selectedItem != null;
    }

    @Override
    public Object getResult() {
        return helper.selectedItem;
    }

    @Override
    public int getSubType() {
        return subType;
    }
}
