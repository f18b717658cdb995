/*
 * Shows a list of WorkflowStep rows as RecyclerView cards, each with a spinner of Workflow
 * choices, a comment field, a due-date toggle and a delete button. onCreateViewHolder inflates a
 * card and builds a WorkflowViewHolder, whose bind copies a step's code, text, errors and due date
 * into the widgets. The holder's listeners then write user edits straight back into the step that
 * getItem returns for the holder's adapter position. Deleting a row and picking a due date are
 * handed to the listener, cast to WorkflowResponseListActivty, so the activity's workflows list
 * must line up position by position with this adapter's items.
 */
package app.forms.section;

import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.form.model.WorkflowStep;
import app.forms.util.MobileFormsUtils;
import app.model.ValidationResult;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.text.SimpleTextWatcher;
import app.ui.list.ListRecyclerAdapter;

import com.belroren.mcommons.mforms.activity.WorkflowResponseListActivty;
import com.belroren.mcommons.mforms.model.Workflow;
import com.belroren.mcommons.model.AbstractItem;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDate;

public class WorkflowAdapter extends ListRecyclerAdapter {

    /**
     * Needed by bind to turn validation messages into the comment field's error text.
     */
    public Context context;
    /**
     * A copy of the constructor's list, so later changes to the caller's list do not change the
     * spinner choices.
     */
    public List<Workflow> workflows;

    /**
     * Cast to WorkflowResponseListActivty in onClick, so it must be that activity or null; while
     * it is null, delete and due-date clicks do nothing.
     */
    public WorkflowHost listener;

    /**
     * Read only in bind, so a change takes effect for a row when that row is next bound.
     */
    public boolean readOnly = false;
    /**
     * When true, bind shows the step's non-warning validation messages as an error on the comment
     * field.
     */
    public boolean showErrors;

    /**
     * Declares no methods; onClick relies on the object being a WorkflowResponseListActivty
     * instead.
     */
    public interface WorkflowHost {

    }

    /**
     * The steps go to ListRecyclerAdapter and are read back through getItem, while the workflows
     * list only feeds the spinners.
     */
    public WorkflowAdapter(Context context, List<Workflow> workflows, List<WorkflowStep> childs) {
        super(childs, false, false);
        this.context = context;
        this.workflows = new ArrayList<Workflow>(workflows);
    }

    public class WorkflowViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener,
            AdapterView.OnItemSelectedListener, View.OnClickListener {

        public final Spinner spinner;
        public final TextView commentView;
        public final CompoundButton dueCheckBox;
        public final TextView dueDateView;
        public final View deleteButton;
        public ArrayAdapter<Workflow> spinnerAdapter;

        public WorkflowViewHolder(View view) {
            super(view);
            spinner = (Spinner) view.findViewById(IdRes.mobile_forms_workflow_name);
            commentView = (TextView) view.findViewById(IdRes.mobile_forms_workflow_comment);

            dueCheckBox = (CompoundButton) view.findViewById(IdRes.mobile_forms_workflow_due_check);
            dueDateView = (TextView) view.findViewById(IdRes.mobile_forms_workflow_due);
            dueDateView.setOnClickListener(this);
            deleteButton = view.findViewById(IdRes.mobile_forms_workflow_item_delete);
            deleteButton.setOnClickListener(this);


            // Each holder gets its own ArrayAdapter over the outer workflows list as it is when
            // the holder is built, so every row offers the same Workflow objects.
            spinnerAdapter = new ArrayAdapter<Workflow>(
                    view.getContext(),
                    LayoutRes.mcm_simple_spinner_item,
                    workflows
            );
            spinnerAdapter.setDropDownViewResource(LayoutRes.mcm_simple_spinner_item_dropdown);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(this);
        }

        public void bind(WorkflowStep item) {

            // The step's code is looked up by building a Workflow with that code and empty other
            // fields, so the match depends on Workflow's equals; indexOf gives -1 when nothing
            // matches.
            Workflow query = new Workflow(item.code, "", "");
            int index = workflows.indexOf(query);
            spinner.setSelection(index);
            // The watcher is detached before setText so that filling the field for this step does
            // not run editWatcher, write the text back and clear the step's validation.
            commentView.removeTextChangedListener(editWatcher);
            commentView.setText(item.text);

            // Only messages whose warning flag is false go into the error text. Setting the error
            // to null in the other case stops a recycled card from keeping another step's error.
            final ValidationResult errors = item.getErrors();
            if (showErrors && errors.hasErrors()) {
                ArrayList<ValidationResult.ValidationMessage> failed = new ArrayList<>();
                for (ValidationResult.ValidationMessage entry : errors.getMessages()) {
                    if (!entry.warning) {
                        failed.add(entry);
                    }
                }
                commentView.setError(ValidationResult.joinMessages(context,
                        failed, "\u2022 "));
            } else
                commentView.setError(null);
            // Detached while the box is set from the model; otherwise setChecked would run
            // onCheckedChanged, which resets the due date to today and asks for the row to be
            // rebound.
            dueCheckBox.setOnCheckedChangeListener(null);
            if (item.hasDue()) {
                dueCheckBox.setChecked(true);
                dueDateView.setVisibility(View.VISIBLE);
                dueDateView.setText(MobileFormsUtils.formatDate("yyyy-MM-dd", item.due));
            } else {
                dueCheckBox.setChecked(false);
                // INVISIBLE rather than GONE keeps the date's space in the card, so the layout
                // does not shift when the box is toggled.
                dueDateView.setVisibility(View.INVISIBLE);
                dueDateView.setText(null);
            }
            dueCheckBox.setOnCheckedChangeListener(this);

            commentView.addTextChangedListener(editWatcher);
            // Both branches set every widget because holders are reused across rows, so a
            // read-only state must be undone explicitly when the row is rebound.
            if (readOnly) {
                spinner.setEnabled(false);
                commentView.setEnabled(false);
                dueCheckBox.setEnabled(false);
                dueDateView.setEnabled(false);
                deleteButton.setVisibility(View.GONE);
            } else {
                spinner.setEnabled(true);
                commentView.setEnabled(true);
                dueCheckBox.setEnabled(true);
                dueDateView.setEnabled(true);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            int pos = getAdapterPosition();
            WorkflowStep step = (WorkflowStep) getItem(pos);
            // The due date is stored as a day count from toEpochDay, and unchecking stores null.
            // notifyItemChanged then rebinds the row so bind shows or hides the formatted date to
            // match.
            if (checked) {
                step.setDue(LocalDate.now().toEpochDay());
            } else {
                step.setDue(null);
            }
            notifyItemChanged(pos);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();

            if (id == IdRes.mobile_forms_workflow_item_delete) {
                // A negative position means the holder no longer maps to an item, so nothing is
                // removed. Otherwise the step leaves the activity's list and adapter, and then the
                // activity updates its add button.
                int pos = getAdapterPosition();
                if (listener != null) {
                    WorkflowResponseListActivty activity = (WorkflowResponseListActivty) listener;
                    if (pos >= 0 && !activity.readOnly) {
                        activity.workflows.remove(pos);
                        activity.adapter.notifyItemRemoved(pos);
                        activity.updateAddButton();
                    }
                }
            } else if (id == IdRes.mobile_forms_workflow_due) {
                int pos = getAdapterPosition();
                if (listener != null && pos >= 0) {
                    WorkflowResponseListActivty activity = (WorkflowResponseListActivty) listener;
                    // The step is read from the activity's list, not through getItem, so both must
                    // hold the same steps in the same order. The current due date is passed with a
                    // T00:00:00 time part, or as an empty string when there is none.
                    WorkflowStep step = activity.workflows.get(pos);
                    activity.showDialogFor(activity, -5, pos, step.hasDue()
                                    ? MobileFormsUtils.formatDate("yyyy-MM-dd'T'00:00:00", step.due) : "",
                            1, 0L, 0L, Boolean.TRUE);
                }
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            // Only the chosen workflow's code is copied into the step; the comment and due date
            // are untouched.
            AbstractItem workflow = (Workflow) adapterView.getSelectedItem();
            WorkflowStep wf = (WorkflowStep) getItem(getAdapterPosition());
            wf.code  = workflow.code;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        /**
         * Each edit also drops any stored validation, so a result computed for the old text is not
         * kept for the new one.
         */
        public final TextWatcher editWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String s) {
                WorkflowStep item = (WorkflowStep) getItem(getAdapterPosition());
                item.text = s;
                item.validation = null;
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to its parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.mobile_forms_workflows_card_item, parent, false);
        return new WorkflowViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        WorkflowViewHolder d = (WorkflowViewHolder) holder;
        WorkflowStep item = (WorkflowStep) getItem(position);
        d.bind(item);
    }
}
