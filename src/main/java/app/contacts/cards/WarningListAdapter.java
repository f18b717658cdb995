/*
 * Shows validation messages as list cards and styles each card by whether the message is a
 * warning. getView inflates the card layout only when no convertView is given; otherwise it reuses
 * the holder stored on that view. It then fills the text, status color and icon.
 */
package app.contacts.cards;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;
import app.model.ValidationResult;

import com.belroren.mcare.R;
import com.belroren.mcommons.widget.BaseCardView;

public class WarningListAdapter extends ArrayAdapter<ValidationResult.ValidationMessage> {

  public WarningListAdapter(Context context) {
    super(context, R.layout.warning_list_card);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    WarningViewHolder holder;
    ValidationResult.ValidationMessage item = getItem(position);
    // A new view gets its holder attached as a tag, so later reuse skips the view lookups; a
    // convertView passed back is cast on the assumption that it carries that holder.
    if (convertView == null) {
      view = LayoutInflater.from(getContext()).inflate(R.layout.warning_list_card, parent, false);
      holder = new WarningViewHolder();
      holder.descView = (TextView) MobileFormsUtils.requireView(view, R.id.warning_desc);
      holder.cardView = (BaseCardView) MobileFormsUtils.requireView(view, R.id.warning_card);
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (WarningViewHolder) view.getTag();
    }
    Resources res = getContext().getResources();
    holder.descView.setText(item.getText(getContext()));
    // Warnings get orange with the info icon, and other messages get red with the warning icon;
    // both are set on every call because a reused card keeps the styling of its previous item.
    holder.cardView.setStatusColor(item.warning ? res.getColor(R.color.coins_flat_orange) :
            res.getColor(R.color.coins_flat_red));
    holder.cardView.setStatusIcon(item.warning ? res.getDrawable(R.drawable.ic_info) :
            res.getDrawable(R.drawable.ic_warning));
    return view;
  }

  public static class WarningViewHolder {
    public TextView descView;
    public BaseCardView cardView;
  }
}
