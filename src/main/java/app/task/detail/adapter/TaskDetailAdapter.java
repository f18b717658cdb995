/*
 * Binds a cursor to a RecyclerView that shows one task header followed by issue cards. Position 0
 * is rendered as the header from a CustomerCareTask built on the cursor, and every later position
 * as an issue card from a TaskInspectionIssue. getItemViewType and onCreateViewHolder share the
 * view type codes 0 and 1, and bindView casts the holder by position, so all three must agree.
 */
package app.task.detail.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.forms.util.MobileFormsUtils;
import app.inspection.util.InspectionUtils;
import app.ui.list.CursorRecyclerAdapter;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.TaskInspectionIssue;

public class TaskDetailAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * Hides the call-notes card when the note is empty. It defaults to false, so the card shows
     * whenever the CCCALLNOTES feature is on.
     */
    public boolean hideEmptyNotes;

    public TaskDetailAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType, which returns only 0 or 1, so the exception fires
        // only if the two get out of step.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.task_detail_header_item, parent, false);
                return new TaskHolder(view);
            case 1:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.task_detail_issue_card, parent, false);
                return new IssueHolder(view);
            default:
                throw new RuntimeException(
                        "There is no type that matches the type " + viewType
                                + " + make sure your using types correctly");
        }
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        // Relies on the holder at position 0 being a TaskHolder, which holds while getItemViewType
        // maps position 0 to type 0.
        if (position == 0) {
            // With the CCCALLNOTES feature enabled the call-notes card is shown;
            // if hideEmptyNotes is set, only when the task has a note.
            boolean featureEnabledCallNotes = ((McareApplication) context.getApplicationContext())
                    .getConfigBoolean("CCCALLNOTES", null);

            TaskHolder taskHolder = (TaskHolder) holder;
            CustomerCareTask task = new CustomerCareTask(cursor);
            taskHolder.taskReference.setText(task.taskReference);
            taskHolder.taskDate.setText(InspectionUtils.formatDateMillis(task.visit.mDateMilliseconds));
            taskHolder.taskInstructions.setText(task.instructions);

            // With the feature off, the card is hidden. With the feature on and hideEmptyNotes
            // false, it shows even for an empty note. With hideEmptyNotes true, an empty or null
            // note hides it.
            if (featureEnabledCallNotes && (!hideEmptyNotes || !TextUtils.isEmpty(task.note))) {
                taskHolder.callNotesCard.setVisibility(View.VISIBLE);
                taskHolder.callNotesText.setText(task.note);
            } else {
                taskHolder.callNotesCard.setVisibility(View.GONE);
            }

            // The plot group card is shown with its text when the visit has a plot group and is
            // gone when that value is null or empty. Visibility is set in both branches because
            // recycled holders keep the state of an earlier bind.
            if (!TextUtils.isEmpty(task.visit.mPlotGroup)) {
                taskHolder.plotGroupCard.setVisibility(View.VISIBLE);
                taskHolder.plotGroup.setText(task.visit.mPlotGroup);
            } else {
                taskHolder.plotGroupCard.setVisibility(View.GONE);
            }
        } else {
            IssueHolder iH = (IssueHolder) holder;
            TaskInspectionIssue issue = new TaskInspectionIssue(cursor);
            String issueNo;
            // Special issue types show the new label instead of a reference number.
            if (issue.isSpecialIssueType()) {
                issueNo = context.getString(R.string.new_label);
            } else {
                issueNo = issue.mReference;
            }
            iH.issueNo.setText(issueNo);
            // Uses the same formatter as the header's visit date.
            iH.issueDate.setText(InspectionUtils.formatDateMillis(issue.mRaisedDate));
            iH.issueDescription.setText(issue.getDescription());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Holds the seven header views, looked up once per holder, so bindView does no view lookups.
     */
    public static class TaskHolder extends RecyclerView.ViewHolder {

        public View callNotesCard;
        public TextView callNotesText;
        public TextView taskReference;
        public TextView taskDate;
        public TextView taskInstructions;
        public View plotGroupCard;
        public TextView plotGroup;

        public TaskHolder(View itemView) {
            super(itemView);
            plotGroup = (TextView) MobileFormsUtils.requireView(itemView, R.id.task_details_plot_group);
            plotGroupCard = MobileFormsUtils.requireView(itemView, R.id.task_details_plot_group_card);
            taskReference = (TextView) MobileFormsUtils.requireView(itemView, R.id.task_reference);
            taskDate = (TextView) MobileFormsUtils.requireView(itemView, R.id.task_date);
            taskInstructions = (TextView) MobileFormsUtils.requireView(itemView, R.id.task_instructions);
            callNotesText = (TextView) MobileFormsUtils.requireView(itemView, R.id.task_call_notes_text);
            callNotesCard = MobileFormsUtils.requireView(itemView, R.id.task_call_notes_card);
        }
    }

    /**
     * Holds the three text views of an issue card, looked up once when the holder is created.
     */
    public static class IssueHolder extends RecyclerView.ViewHolder {

        public TextView issueNo;
        public TextView issueDate;
        public TextView issueDescription;

        public IssueHolder(View itemView) {
            super(itemView);
            issueNo = (TextView) MobileFormsUtils.requireView(itemView, R.id.issue_no);
            issueDate = (TextView) MobileFormsUtils.requireView(itemView, R.id.issue_date);
            issueDescription = (TextView) MobileFormsUtils.requireView(itemView, R.id.issue_description);
        }
    }
}
