/*
 * Builds its filter form in code and changes the criteria object in place as the spinners change.
 * onCreate reads the state info and the criteria from the arguments, building new criteria from
 * the state info when none were given. onCreateView then adds one spinner for grouping, one for
 * sorting and one for each multi filter that has entries. Each spinner starts on the entry that
 * matches the current criteria, and its listener writes the choice straight back into criteria.
 * The buttons pass that same criteria object, or a close notice, to the parent fragment or
 * activity that implements SearchFilterListener.
 */
package search.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.ui.SearchFilterListener;
import app.model.SearchCondition;
import app.model.SearchCriteria;
import app.model.SearchStateInfo;

import com.belroren.mcommons.model.SearchConditionEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter panel shown by SearchFilterHelper: one picker for the grouping, one for the sort order
 * and one per filter condition of the search state. Apply reports the edited criteria to the
 * parent's SearchFilterListener.onCriteriaChanged, close reports onFilterClosed.
 */
public class SearchFilterFragment extends Fragment {
    /**
     * Both are set in onCreate before onCreateView reads them.
     */
    public SearchStateInfo stateInfo;
    public SearchCriteria criteria;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The arguments must have been set, since getArguments() returns null otherwise.
        stateInfo = arguments.getParcelable("SEARCH_STATE_INFO_ARG");
        SearchCriteria given = arguments.getParcelable("SEARCH_CRITERIA_ARG");
        criteria = given != null ? given : new SearchCriteria(stateInfo);
    }

    public SearchFilterListener getListener() {
        // The parent fragment comes before the activity; when neither implements the listener,
        // both buttons do nothing.
        if (getParentFragment() instanceof SearchFilterListener) {
            return (SearchFilterListener) getParentFragment();
        }
        return getActivity() instanceof SearchFilterListener ? (SearchFilterListener) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        final String[] groupFields = stateInfo.groupFields;
        if (groupFields != null && groupFields.length > 0) {
            // Labels are shown only when their count equals the number of fields; otherwise the
            // raw field names are shown.
            final String[] labels = labelsOrFields(stateInfo.getGroupLabels(context), groupFields);
            // With no groupBy, or a field not in the list, indexOf gives -1 and picker starts on
            // the first entry.
            int selected = indexOf(groupFields, criteria.groupBy == null ? null : criteria.groupBy.field);
            root.addView(picker(context, labels, selected, new Picked() {
                @Override
                public void onPicked(int position) {
                    criteria.groupBy = new SearchCriteria.GroupBy(groupFields[position]);
                }
            }));
        }

        final String[] sortFields = stateInfo.sortFields;
        if (sortFields != null && sortFields.length > 0) {
            final String[] labels = labelsOrFields(stateInfo.getSortLabels(context), sortFields);
            // Only the first sort field is matched; a pick replaces the whole sortBy list with one
            // field, dropping any others.
            int selected = indexOf(sortFields, criteria.sortBy.isEmpty() ? null : criteria.sortBy.get(0));
            root.addView(picker(context, labels, selected, new Picked() {
                @Override
                public void onPicked(int position) {
                    criteria.sortBy.clear();
                    criteria.sortBy.add(sortFields[position]);
                }
            }));
        }

        SearchCondition[] filters = stateInfo.multiFilters;
        if (filters != null) {
            for (int i = 0; i < filters.length; i++) {
                // index keeps the filter's position, so conditions stay keyed by position in
                // multiFilters even when filters with no entries are skipped.
                final int index = i;
                final List<SearchConditionEntry> entries = filters[i].entries;
                if (entries == null || entries.isEmpty()) {
                    continue;
                }
                String[] labels = new String[entries.size()];
                int selected = 0;
                // When the stored code matches no entry, selected stays 0 and the first entry is
                // shown.
                String current = criteria.conditions.get(index);
                for (int e = 0; e < labels.length; e++) {
                    SearchConditionEntry entry = entries.get(e);
                    // A non-zero descriptionRes takes priority over the plain description.
                    labels[e] = entry.descriptionRes != 0 ? context.getString(entry.descriptionRes) : entry.getDescription();
                    // A later matching entry overrides an earlier one, so the last entry with the
                    // current code is preselected.
                    if (entry.getCode() != null && entry.getCode().equals(current)) {
                        selected = e;
                    }
                }
                // The multiFilterLabels text comes first; multiFilterLabelIds is used when that
                // array is absent or too short, and with neither the spinner has no label.
                if (stateInfo.multiFilterLabels != null && i < stateInfo.multiFilterLabels.length) {
                    TextView label = new TextView(context);
                    label.setText(stateInfo.multiFilterLabels[i]);
                    root.addView(label);
                } else if (stateInfo.multiFilterLabelIds != null && i < stateInfo.multiFilterLabelIds.length) {
                    TextView label = new TextView(context);
                    label.setText(stateInfo.multiFilterLabelIds[i]);
                    root.addView(label);
                }
                root.addView(picker(context, labels, selected, new Picked() {
                    @Override
                    public void onPicked(int position) {
                        criteria.conditions.put(index, entries.get(position).getCode());
                    }
                }));
            }
        }

        LinearLayout buttons = new LinearLayout(context);
        Button close = new Button(context);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFilterListener listener = getListener();
                if (listener != null) {
                    listener.onFilterClosed();
                }
            }
        });
        Button apply = new Button(context);
        apply.setText(android.R.string.ok);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFilterListener listener = getListener();
                if (listener != null) {
                    // The same criteria instance the spinners changed is passed on, so the
                    // receiver sees every edit made since onCreate.
                    listener.onCriteriaChanged(criteria);
                }
            }
        });
        buttons.addView(close);
        buttons.addView(apply);
        root.addView(buttons);
        return root;
    }

    /**
     * Each spinner's listener forwards the chosen position here.
     */
    interface Picked {
        void onPicked(int position);
    }

    public static Spinner picker(Context context, String[] labels, int selected, final Picked picked) {
        Spinner spinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A negative selected falls back to the first item; false skips the selection animation.
        spinner.setSelection(Math.max(0, selected), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                picked.onPicked(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    public static String[] labelsOrFields(String[] labels, String[] fields) {
        // The length check keeps labels lined up with fields, since a picked position indexes the
        // fields array.
        return labels != null && labels.length == fields.length ? labels : fields;
    }

    /**
     * List.indexOf compares with equals and returns the first match; a null value finds no match
     * unless the array holds null, giving -1.
     */
    public static int indexOf(String[] values, String value) {
        List<String> list = new ArrayList<>();
        for (String v : values) {
            list.add(v);
        }
        return list.indexOf(value);
    }
}
