/*
 * Edits the list of workflow step responses for one form section. newIntent copies the steps into
 * the intent, and onCreate takes them from the intent on first creation or from saved state
 * afterwards. The same list is handed to WorkflowAdapter, so new steps and due-date edits show in
 * place. The add button appends steps until the count reaches section.workflowId, and action -5
 * sets a step's due date. On back, an editable list is returned only if no step reports errors,
 * with blank-text steps dropped; otherwise the adapter is told to show the errors.
 */
package com.belroren.mcommons.mforms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.BaseActivity;
import app.comm.session.Response;
import app.form.model.FormSection;
import app.form.model.WorkflowStep;
import app.forms.section.WorkflowAdapter;
import app.forms.util.MobileFormsUtils;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.res.StringIds;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belroren.mcommons.mforms.model.Workflow;

import java.util.ArrayList;
import java.util.List;

public class WorkflowResponseListActivty extends BaseActivity implements View.OnClickListener, WorkflowAdapter.WorkflowHost {

    public FloatingActionButton addButton;
    public RecyclerView workflowList;

    public FormSection section;
    public WorkflowAdapter adapter;
    /**
     * Passed unchanged into every WorkflowStep that onClick creates. It is 0 when the intent does
     * not carry it.
     */
    public int tableLinkOrder;
    /**
     * The adapter shares this list, and its order is the display order.
     */
    public ArrayList<WorkflowStep> workflows;
    public boolean readOnly;

    @Override
    public boolean handleAction(int msgId, int intParam, Object joParam) {
        // Action -5 carries the row index in intParam and the due text in joParam. Null or empty
        // text clears the due date; any other text must match the pattern, whose time part is the
        // literal T00:00:00.
        if (msgId == -5) {
            String due = (String) joParam;
            WorkflowStep workflowResponse = workflows.get(intParam);
            if (!TextUtils.isEmpty(due)) {
                workflowResponse.setDue(MobileFormsUtils.parseEpochDay("yyyy-MM-dd'T'00:00:00", due));
            } else {
                workflowResponse.setDue(null);
            }
            // Only the edited row is redrawn.
            this.adapter.notifyItemChanged(intParam);
            return true;
        }
        return false;
    }

    @Override
    public Response fetchFromComm(Object... params) {
        return null;
    }

    @Override
    public void submitToComm(Object... params) {

    }

    public static Intent newIntent(Context ctx, FormSection section, List<WorkflowStep> workflows, int tableLinkOrder, boolean readOnly) {
        Intent intent = new Intent(ctx, WorkflowResponseListActivty.class);
        intent.putExtra("section", section);
        intent.putExtra("workflows_responses", new ArrayList<>(workflows));
        intent.putExtra("tableLinkOrder", tableLinkOrder);
        intent.putExtra("readOnly", readOnly);
        return intent;
    }

    public static List<WorkflowStep> getWorkflows(Intent intent) {
        return (List<WorkflowStep>) intent.getSerializableExtra("workflows_responses");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        section = intent.getParcelableExtra("section");
        tableLinkOrder = intent.getIntExtra("tableLinkOrder", 0);
        readOnly = intent.getBooleanExtra("readOnly", false);


        // After recreation the saved list is used, so steps added or edited before it are kept.
        // The intent still holds the list as first passed in.
        if (savedInstanceState == null) {
            workflows = (ArrayList<WorkflowStep>) intent.getSerializableExtra("workflows_responses");
        } else {
            workflows = (ArrayList<WorkflowStep>) savedInstanceState.getSerializable("workflows_responses");
        }

        setTitle(StringIds.mobile_forms_workflows);
        setActionBarTitle(section.title);
        setContentView(LayoutRes.mobile_forms_workflow_responses_activity);

        workflowList = (RecyclerView) findViewById(IdRes.mobile_forms_workflow_list);
        addButton = (FloatingActionButton) findViewById(IdRes.mobile_forms_workflow_add);

        // The adapter receives the section's workflow definitions and this same list object, so
        // changes made in onClick and handleAction reach it directly.
        adapter = new WorkflowAdapter(this, section.workflows, workflows);
        adapter.readOnly = readOnly;
        workflowList.setAdapter(adapter);
        addButton.setOnClickListener(this);

        adapter.listener = this;
        updateAddButton();
    }

    public final void updateAddButton() {
        // The button shows only on an editable screen with fewer steps than section.workflowId.
        // For example, with workflowId 3 it shows at 2 steps and hides at 3.
        if (!readOnly && workflows.size() < section.workflowId) {
            addButton.show();
            addButton.setEnabled(true);
        } else {
            addButton.setEnabled(false);
            addButton.hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobileFormsUtils.hideKeyboard(this, addButton, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is the value onCreate reads back when savedInstanceState is not null.
        outState.putSerializable("workflows_responses", workflows);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (!fm.popBackStackImmediate()) {
            // An editable list is only returned when no response has errors; otherwise the errors are shown.
            boolean allow = readOnly;
            if (!allow) {
                boolean hasErrors = true;
                // The loop stops at the first step with errors. hasErrors stays true only when
                // every step's error list is empty.
                for (WorkflowStep resp : workflows) {
                    if (!resp.getErrors().isEmpty()) {
                        hasErrors = false;
                        break;
                    }
                }
                allow = hasErrors;
            }
            if (allow) {
                Intent intent = new Intent();
                // Steps whose text is null, empty or only whitespace are left out of the result,
                // though the in-memory list still holds them. For example, a step with text " " is
                // dropped.
                ArrayList<WorkflowStep> ret = new ArrayList<>(workflows.size());
                for (WorkflowStep item : workflows) {
                    String value = item.text;
                    if (value == null) {
                        value = "";
                    }
                    if (!TextUtils.isEmpty(value.trim())) {
                        ret.add(item);
                    }
                }
                intent.putExtra("workflows_responses", ret);
                setResult(RESULT_OK, intent);
                super.onBackPressed();
            } else {
                // Nothing is returned and the screen stays open, and every row is redrawn with its
                // errors shown.
                adapter.showErrors = true;
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // New steps use the code of the section's first workflow, or Workflow.empty when the
        // section has none.
        Workflow workflow = section.workflows.isEmpty() ? Workflow.empty : section.workflows.get(0);
        // The fourth argument is the 1-based position after appending, for example 4 when three
        // steps exist. The text starts empty.
        WorkflowStep response = new WorkflowStep(workflow.code, section.sequence, tableLinkOrder, workflows.size() + 1, "", null);
        workflows.add(response);
        // The adapter shares this list, so it is told of the new last row; the cap is checked again
        // so adding stops at the limit.
        adapter.notifyItemInserted(workflows.size() - 1);
        updateAddButton();
    }
}
