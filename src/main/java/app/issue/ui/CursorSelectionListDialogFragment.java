/*
 * Lets the user pick one row from a searchable, cursor-backed list and reports the choice to a
 * host. The host is the parent fragment, or the activity when there is none, and must implement
 * OnSelectionDialogListener: it builds the Loader for each search and receives onConfirm or
 * onClear. onCreate reads the arguments packed by show, and onCreateView starts the loader with
 * the current search text; each keystroke restarts it with the new text. Each finished cursor goes
 * into SelectionAdapter, which turns rows into Parcelable entities through EntityFactory and
 * highlights the selected one. The selection and search text survive recreation through the
 * saved-instance Bundle.
 */
package app.issue.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.forms.util.MobileFormsUtils;
import app.ui.list.CursorRecyclerAdapter;
import app.ui.list.ItemSelectListener;

import com.belroren.mcare.R;
import com.belroren.mcare.model.EntityFactory;

/**
 * Implements the raw LoaderCallbacks, so loaded data arrives as Object and is cast to Cursor. It
 * is also the adapter's ItemSelectListener and the click listener for all three dialog buttons.
 */
public class CursorSelectionListDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks, ItemSelectListener, View.OnClickListener
{
    public String descriptionField;
    public EntityFactory entityFactory;
    public String title;
    public int loaderId;
    public RecyclerView listView;
    public SelectionAdapter adapter;
    /**
     * Last entity tapped in the list, or the one restored from saved state; while it is null, OK
     * does nothing.
     */
    public Parcelable selectedValue;
    /**
     * Current filter, handed to the host's loader under the key search_text; it starts empty.
     */
    public String searchText = "";
    /**
     * Host callback, set in onCreate and cleared in onDestroy.
     */
    public OnSelectionDialogListener listener;
    public Button clearButton;
    public TextView titleView;
    /**
     * Caller-chosen id that is echoed back in onConfirm and onClear, so one host can tell several
     * of these dialogs apart.
     */
    public int dialogId;

    public interface OnSelectionDialogListener
    {
        /**
         * Called from onCreateLoader with the loader id and a Bundle holding search_text.
         */
        Loader<Cursor> createLoader(int id, Bundle args);
        void onConfirm(int dialogId, Parcelable value);
        void onClear(int dialogId);
    }

    public static void show(FragmentManager parentFragmentManager, int dialogId, String descriptionField,
                            EntityFactory factory, String title, int loaderId)
    {
        // Settings go into the fragment arguments, not fields, so they come back with the fragment
        // after recreation; onCreate reads them under the same keys. The factory is stored with
        // putSerializable, so it must be Serializable.
        CursorSelectionListDialogFragment fragment = new CursorSelectionListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("description_field", descriptionField);
        bundle.putSerializable("entity_factory", factory);
        bundle.putString("title", title);
        bundle.putInt("loader_id", loaderId);
        bundle.putInt("dialog_id", dialogId);
        fragment.setArguments(bundle);
        fragment.show(parentFragmentManager, "CursorSelectionListDialogFragment");
    }

    public void swapCursor(Cursor cursor)
    {
        // The adapter returns the cursor it held, and closing it here keeps each reload from
        // leaving the previous query open; the new cursor stays with the adapter until the next
        // swap.
        Cursor oldCursor = adapter.swapCursor(cursor);

        if (oldCursor != null)
            oldCursor.close();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        swapCursor((Cursor) data);
    }

    /**
     * Does nothing, so the adapter keeps showing its last cursor after a loader reset.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // OK with nothing selected is ignored and the dialog stays open; with a selection it
        // reports it and falls through to the cancel case, which dismisses.
        case R.id.dialog_ok:
            if (selectedValue == null)
                break;

            listener.onConfirm(dialogId, selectedValue);
            // fall through

        case R.id.dialog_cancel:
            dismiss();
            break;

        // Clear asks the host to drop its value and then dismisses; the adapter's highlighted row
        // is left as it was.
        case R.id.dialog_other:
            listener.onClear(dialogId);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        // Restored before onCreateView builds the adapter, so the earlier selection is highlighted
        // again and the list reloads with the earlier filter.
        if (savedInstanceState != null)
        {
            selectedValue = savedInstanceState.getParcelable("selected_value");
            searchText = savedInstanceState.getString("search_text");
        }

        // A parent fragment is present when the dialog was shown from a child fragment manager;
        // otherwise the activity is the host. A host that does not implement the interface fails
        // here with a ClassCastException that names it.
        Fragment parentFragment = getParentFragment();

        if (parentFragment == null)
        {
            FragmentActivity activity = getActivity();

            try
            {
                listener = (OnSelectionDialogListener) activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(activity.toString() + " must implement OnSelectionDialogListener");
            }
        }
        else
        {
            try
            {
                listener = (OnSelectionDialogListener) parentFragment;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(parentFragment.toString() + " must implement OnSelectionDialogListener");
            }
        }

        // Reads the values that show stored; the fields filled here are used by onCreateView.
        Bundle bundle = getArguments();
        descriptionField = bundle.getString("description_field");
        entityFactory = (EntityFactory) bundle.getSerializable("entity_factory");
        title = bundle.getString("title");
        loaderId = bundle.getInt("loader_id");
        dialogId = bundle.getInt("dialog_id");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loader creation is left to the host; with no listener set, null is returned.
        return (listener != null) ? listener.createLoader(id, args) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.selection_list, container, false);
        listView = (RecyclerView) MobileFormsUtils.requireView(view, R.id.selection_list);
        // The adapter starts with no cursor and the restored selectedValue, and it reports taps to
        // this fragment.
        adapter = new SelectionAdapter(getContext(), entityFactory, descriptionField, selectedValue, this);
        listView.setAdapter(adapter);

        titleView = (TextView) MobileFormsUtils.requireView(view, R.id.selection_list_title);
        titleView.setText(title);

        clearButton = (Button) MobileFormsUtils.requireView(view, R.id.dialog_other);
        clearButton.setText(getString(R.string.clear));
        clearButton.setVisibility(View.VISIBLE);

        // The first load uses the possibly restored search text. initLoader reuses an existing
        // loader with this id, and its data, instead of building a new one.
        Bundle bundle = new Bundle();
        bundle.putString("search_text", searchText);
        getLoaderManager().initLoader(loaderId, bundle, this);

        EditText searchBox = (EditText) MobileFormsUtils.requireView(view, R.id.search_edittext);

        searchBox.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable editable)
            {
            }

            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            // Every text change restarts the loader with the whole current text, replacing the
            // earlier query; typing "ab" runs a load for "a" and then one for "ab".
            public void onTextChanged(CharSequence newText, int start, int before, int j)
            {
                searchText = newText.toString();
                Bundle bundle = new Bundle();
                bundle.putString("search_text", searchText);
                LoaderManager lm = getLoaderManager();
                lm.restartLoader(loaderId, bundle, CursorSelectionListDialogFragment.this);
            }
        });

        MobileFormsUtils.requireView(view, R.id.dialog_ok).setOnClickListener(this);
        MobileFormsUtils.requireView(view, R.id.dialog_other).setOnClickListener(this);
        MobileFormsUtils.requireView(view, R.id.dialog_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dropped so the host is not referenced after the fragment is gone; onCreateLoader then
        // returns null.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("selected_value", selectedValue);
        outState.putString("search_text", searchText);
    }

    @Override
    public void onItemSelected(Object item)
    {
        // Only remembers the tapped value; nothing is reported to the host until OK is pressed.
        selectedValue = (Parcelable) item;
    }

    // -----------------------------------------------------------------------------------------------------------------

    public static class SelectionAdapter extends CursorRecyclerAdapter
    {
        /**
         * The click reads the tag set in bindView, so the tag holds the entity built for
         * that row.
         */
        public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView descriptionView;
            /**
             * The click target for a row; its listener is this holder.
             */
            public final View idView;

            public ItemHolder(View itemView)
            {
                super(itemView);
                descriptionView = (TextView) MobileFormsUtils.requireView(itemView, R.id.selection_list_item_descr);
                idView = MobileFormsUtils.requireView(itemView, R.id.selection_list_item_id);
                idView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                Parcelable value = (Parcelable) v.getTag();
                // The new value is stored before the two refreshes, so that on rebinding,
                // bindView's equals check unmarks the old row and marks the tapped row.
                selectedItem = value;
                SelectionAdapter.this.notifyItemChanged(selectedPosition);
                selectedPosition = getAdapterPosition();
                SelectionAdapter.this.notifyItemChanged(selectedPosition);
                // Forwards the tap to the dialog, which keeps it as selectedValue.
                listener.onItemSelected(value);
            }
        }

        public EntityFactory entityFactory;
        public String displayColumn;
        public ItemSelectListener<Parcelable> listener;
        public Parcelable selectedItem;
        /**
         * Adapter position of the highlighted row, updated when bindView binds the selected entity
         * or when a row is tapped; it is 0 until then.
         */
        public int selectedPosition;

        public SelectionAdapter(Context context, EntityFactory entityFactory, String displayColumn,
                                Parcelable selectedItem, ItemSelectListener<Parcelable> listener)
        {
            // Starts with no cursor; rows appear once the dialog's loader swaps one in.
            super(context, null);
            this.displayColumn = displayColumn;
            this.selectedItem = selectedItem;
            this.listener = listener;
            this.entityFactory = entityFactory;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.selection_list_item, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor)
        {
            ItemHolder itemHolder = (ItemHolder) holder;
            // A new entity is built on every bind, so the selection is matched with equals, not
            // identity.
            Parcelable value = entityFactory.createEntity(cursor);

            if (selectedItem != null && selectedItem.equals(value))
            {
                itemHolder.itemView.setSelected(true);
                // Records where the selected entity sits, so a later tap can redraw that row.
                selectedPosition = position;
            }
            else
                itemHolder.itemView.setSelected(false);

            // displayColumn must be in the cursor's projection; getColumnIndex returns -1 when it
            // is not.
            int columnIndex = cursor.getColumnIndex(displayColumn);
            String description = cursor.getString(columnIndex);
            itemHolder.itemView.setTag(value);
            itemHolder.descriptionView.setText(description);
        }
    }
}
