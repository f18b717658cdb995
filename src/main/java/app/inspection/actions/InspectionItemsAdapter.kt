/*
 * Binds each row of an inspection-items cursor to a location card showing the sublocation, open
 * issue count, answered items against the total, a status colour and a not-applicable switch. Card
 * taps and switch changes go, with that row's InspectionItem, to the CardActionsListener given at
 * construction.
 */
package app.inspection.actions

import android.content.Context
import android.database.Cursor
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.ui.list.CursorRecyclerAdapter
import com.belroren.mcare.R
import com.belroren.mcare.model.InspectionItem
import com.belroren.mcommons.widget.BaseCardView

class InspectionItemsAdapter(context: Context, private val cardActionsListener: CardActionsListener) :
    CursorRecyclerAdapter<RecyclerView.ViewHolder>(context, null) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val locationCardView = LayoutInflater.from(context)
            .inflate(R.layout.location_card, parent, false)
        return ItemViewHolder(locationCardView)
    }

    override fun bindView(holder: RecyclerView.ViewHolder, position: Int, cursor: Cursor) {
        val itemHolder = holder as ItemViewHolder
        // A fresh InspectionItem is read from the row on every bind and captured by the listeners
        // below, so a recycled card never reports the item it showed before.
        val item = InspectionItem(cursor)
        itemHolder.itemView.setOnClickListener(InspectionItemClickListener(cardActionsListener, item))

        val descriptionView: TextView = itemHolder.itemView.findViewById(ViewIds.description)!!
        descriptionView.text = if (TextUtils.isEmpty(item.sublocation)) context.resources.getString(R.string.no_sublocation) else item.sublocationDesc

        val openIssuesAmount: TextView = itemHolder.itemView.findViewById(ViewIds.entries_amount)!!
        openIssuesAmount.text = context.resources.getQuantityString(R.plurals.issues, item.openIssuesAmount, item.openIssuesAmount)

        val itemsBound: TextView = itemHolder.itemView.findViewById(ViewIds.itemsAmount)!!
        // Answered counts every recorded outcome: 2 passed, 1 failed, 0 not applicable and 1
        // subject-to give 4, formatted with itemsAmount into the items_of string.
        val itemsAnswered = item.passedItemsAmount + item.failedItemsAmount + item.naItemsAmount + item.subjectToItemsAmount
        itemsBound.text = context.resources.getString(R.string.items_of, itemsAnswered, item.itemsAmount)

        // The cast requires the root of location_card to be a BaseCardView, otherwise it throws
        // ClassCastException.
        val baseCardView: BaseCardView = itemHolder.itemView as BaseCardView
        val completionStatus = item.getCompletionStatus()
        // Card colour by completion status: 2 not applicable, 3 passed, 4 subject to, 5 failed
        baseCardView.setStatusColor(context.resources.getColor(
            when (completionStatus) {
                2 -> R.color.coins_flat_grey
                3 -> R.color.coins_card_green
                4 -> R.color.coins_flat_orange
                5 -> R.color.coins_flat_red
                else -> R.color.coins_card_blue
            }
        ))

        itemHolder.itemView.findViewById<CheckBox>(ViewIds.naSwitch)!!.setOnCheckedChangeListener(
            InspectionItemCheckListener(item, cardActionsListener)
        )

        // Status 3, 4, 5 or higher locks the switch off; status 2 enables and checks it; any other
        // value, such as 1, leaves it enabled and unchecked.
        val (enableNaSwitch: Boolean, checkNaSwitch: Boolean) = when {
            completionStatus >= 3 -> false to false
            completionStatus == 2 -> true to true
            else -> true to false
        }

        itemHolder.itemView.findViewById<CheckBox>(ViewIds.naSwitch)!!.isEnabled = enableNaSwitch
        itemHolder.itemView.findViewById<CheckBox>(ViewIds.naSwitch)!!.isChecked = checkNaSwitch

        val naSwitchLabel: TextView = itemHolder.itemView.findViewById(ViewIds.naSwitchLabel)!!
        naSwitchLabel.isEnabled = enableNaSwitch
        // The label is bold only when the switch is both enabled and checked, which the mapping
        // above allows only for status 2.
        naSwitchLabel.setTypeface(
            itemHolder.itemView.findViewById<CheckBox>(ViewIds.naSwitch)!!.typeface,
            if (enableNaSwitch && checkNaSwitch) Typeface.BOLD else Typeface.NORMAL
        )
    }

    /**
     * Handed, together with each row's item, to the click and check listeners that bindView
     * attaches.
     */
    interface CardActionsListener {
        fun onItemClick(item: InspectionItem)
        fun onNaToggled(item: InspectionItem)
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
