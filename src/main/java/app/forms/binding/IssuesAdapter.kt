/*
 * Turns Task cursor rows into status cards. onCreateViewHolder inflates an item layout, and
 * IssueViewHolder looks up its views once and attaches one click listener. bindView then fills the
 * card from each row and stores the row's Task on the card as a tag. The click listener reads that
 * tag to hand the tapped Task to the ItemSelectListener given to the adapter.
 */
package app.forms.binding

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.ui.list.CursorRecyclerAdapter
import app.ui.list.ItemSelectListener
import com.belroren.mcommons.raldatra.R as WorkbenchR
import app.tasks.model.Task
import com.belroren.mcommons.widget.BaseCardView

/**
 * Binds each cursor row as a Task card and reports a tapped card's Task to the listener.
 */
class IssuesAdapter(context: Context, cursor: Cursor?, private val onItemClickListener: ItemSelectListener<Task>)
    : CursorRecyclerAdapter<IssuesAdapter.IssueViewHolder>(context, cursor) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IssueViewHolder {
        // Passing parent with attachToRoot false gives the item layout params from the
        // RecyclerView without adding it; RecyclerView attaches the view itself.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.mobile_forms_activity_issue_item, parent, false)
        return IssueViewHolder(view, onItemClickListener)
    }

    override fun bindView(holder: IssueViewHolder, position: Int, cursor: Cursor) {
        val issue = Task(cursor)
        // The click listener is created once per holder. The tag therefore has to carry the
        // Task of the row currently bound, since the holder gets recycled across rows.
        holder.card.setTag(issue)
        val status = issue.status
        // Status codes 0 to 4 each get a label; any other value shows an empty label.
        holder.card.setStatusLabel(
            when (status) {
                0 -> context.getString(WorkbenchR.string.activity_workbench_status_not_started)
                1 -> context.getString(WorkbenchR.string.activity_workbench_status_in_progress)
                2 -> context.getString(WorkbenchR.string.activity_workbench_status_completed)
                3 -> context.getString(WorkbenchR.string.activity_workbench_status_waiting)
                4 -> context.getString(WorkbenchR.string.activity_workbench_status_deferred)
                else -> ""
            })
        // Colours are mapped separately from labels: 3 and 4 share gray, and an unknown status
        // such as 7 falls back to blue like 1, while its label stays empty.
        holder.card.setStatusColor(
            when (status) {
                0 -> ContextCompat.getColor(context, R.color.coins_card_red)
                1 -> ContextCompat.getColor(context, R.color.coins_card_blue)
                2 -> ContextCompat.getColor(context, R.color.coins_card_green)
                3, 4 -> ContextCompat.getColor(context, R.color.coins_card_gray)
                else -> ContextCompat.getColor(context, R.color.coins_card_blue)
            })
        holder.userView.text = issue.userName
        holder.dateView.text = issue.formatDateTime(context)
        holder.descriptionView.text = issue.description
        // Priority is a string code: "1", "2" and "3" become high, normal and low, and any other
        // value, for example "5", is shown as stored.
        holder.priorityView.text = when (issue.priority) {
            "1" -> context.getString(WorkbenchR.string.activity_workbench_priority_high)
            "2" -> context.getString(WorkbenchR.string.activity_workbench_priority_normal)
            "3" -> context.getString(WorkbenchR.string.activity_workbench_priority_low)
            else -> issue.priority
        }
    }

    class IssueViewHolder(itemView: View, onItemClickListener: ItemSelectListener<Task>)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up once per holder; each cast throws ClassCastException if its id
         * resolves to a view of another type.
         */
        val card = itemView.findViewById<View>(R.id.issue_card) as BaseCardView
        val userView = itemView.findViewById<View>(R.id.issue_user) as TextView
        val dateView = itemView.findViewById<View>(R.id.issue_date) as TextView
        val descriptionView = itemView.findViewById<View>(R.id.issue_description) as TextView
        val priorityView = itemView.findViewById<View>(R.id.issue_priority) as TextView

        init {
            // The listener sits on the card itself, the same view whose tag bindView sets, so the
            // v passed to onClick carries the bound Task.
            card.setOnClickListener(IssueClickListener(onItemClickListener))
        }

        private class IssueClickListener(private val onItemClickListener: ItemSelectListener<Task>)
            : View.OnClickListener {

            override fun onClick(v: View) {
                // The cast expects bindView to have already tagged this card with a Task.
                onItemClickListener.onItemSelected(v.getTag() as Task)
            }
        }
    }
}
