/*
 * Keeps items and a parallel checked array of the same length; setItems replaces both,
 * setSelection and the dialog's onClick change checked, and each change rebuilds the one-row
 * adapter that the spinner displays. performClick opens the dialog in place of the normal
 * dropdown.
 */
package com.belroren.mcommons.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Spinner that picks several of its items: a tap opens a multi-choice list, and the spinner
 * shows the picked items joined with ", ".
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    /** Told about every change of the picked items. */
    public interface MultiSelectionSpinnerListener {
        default void onItemsSelected(List<String> selected) {
        }
    }

    public final List<String> items = new ArrayList<>();
    public boolean[] checked = new boolean[0];
    public MultiSelectionSpinnerListener listener;
    public final ArrayAdapter<String> textAdapter;

    public MultiSelectionSpinner(Context context) {
        this(context, null);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        textAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        // The adapter never holds the items, only one string: the joined picks.
        super.setAdapter(textAdapter);
    }

    public void setMultiSelectionSpinnerListener(MultiSelectionSpinnerListener listener) {
        this.listener = listener;
    }

    public void setItems(Collection<String> values) {
        items.clear();
        if (values != null) {
            items.addAll(values);
        }
        // A new array clears every pick whenever the items change.
        checked = new boolean[items.size()];
        refreshText();
    }

    /** Picks exactly the given items (others are unpicked). */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < items.size(); i++) {
            // An item listed twice is picked or unpicked in both places, since matching is by
            // equals.
            checked[i] = selection != null && selection.contains(items.get(i));
        }
        refreshText();
    }

    public List<String> getSelectedStrings() {
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checked[i]) {
                selected.add(items.get(i));
            }
        }
        return selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which >= 0 && which < checked.length) {
            checked[which] = isChecked;
            refreshText();
            if (listener != null) {
                // The listener receives a new list each time, so holding on to it does not track
                // later picks.
                listener.onItemsSelected(getSelectedStrings());
            }
        }
    }

    @Override
    public boolean performClick() {
        // The dialog starts from the current picks, and OK only closes it because each tick
        // already reaches onClick; not calling super keeps the spinner's own dropdown from
        // opening.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), checked, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }

    public void refreshText() {
        textAdapter.clear();
        // With items A, B and C and only B and C picked, the row reads "B, C"; with nothing picked
        // it is one empty row.
        textAdapter.add(TextUtils.join(", ", getSelectedStrings()));
        textAdapter.notifyDataSetChanged();
    }
}
