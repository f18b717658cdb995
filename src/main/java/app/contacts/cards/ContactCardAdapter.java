/*
 * Binds contact rows from a cursor into RecyclerView cards showing name, role and up to two phone
 * numbers, and passes taps on a number to a dialing listener. updateColumnIndex stores column
 * positions for the current cursor, and bindView reads them for each row to fill a
 * ContactViewHolder. The holder's click handler moves the same shared cursor to the tapped row and
 * builds a Contact from it to choose the number.
 */
package app.contacts.cards;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.forms.util.MobileFormsUtils;
import app.issue.ui.ContactsFragment;
import app.ui.list.CursorRecyclerAdapter;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Contact;
import com.belroren.mcommons.widget.BaseCardView;

public class ContactCardAdapter extends CursorRecyclerAdapter {
  /**
   * Column indexes into the current cursor, set in updateColumnIndex and read in bindView; they
   * stay 0 until that method runs with a non-null cursor.
   */
  public int roleColumn;
  public int nameColumn;
  public int phoneColumn;
  public int mobileColumn;
  /**
   * Receives dial requests from the holder's click handler; while it is null, taps on a phone row
   * do nothing.
   */
  public ContactPhoneListener listener;

  public ContactCardAdapter(Context context, Cursor cursor) {
    super(context, cursor);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(R.layout.contact_card, parent, false);
    return new ContactViewHolder(view);
  }

  @Override
  public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
    ContactViewHolder contactH = (ContactViewHolder) holder;

    String role = cursor.getString(roleColumn);
    String name = cursor.getString(nameColumn);
    String phone = cursor.getString(phoneColumn);
    String mobilePhone = cursor.getString(mobileColumn);

    // The no-phone label shows only when both numbers are null or empty; for example, phone ""
    // with mobile "555" hides the label and shows only the mobile row.
    if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(mobilePhone)) {
      contactH.noPhoneView.setVisibility(View.VISIBLE);
    } else {
      contactH.noPhoneView.setVisibility(View.GONE);
    }

    // Each number row is set visible or gone on every bind, because a recycled holder would
    // otherwise keep the visibility and text of the row it showed before.
    if (!TextUtils.isEmpty(phone)) {
      contactH.phoneContainer.setVisibility(View.VISIBLE);
      contactH.phoneView.setText(phone);
    } else {
      contactH.phoneContainer.setVisibility(View.GONE);
    }

    if (!TextUtils.isEmpty(mobilePhone)) {
      contactH.mobileContainer.setVisibility(View.VISIBLE);
      contactH.mobilePhoneView.setText(mobilePhone);
    } else {
      contactH.mobileContainer.setVisibility(View.GONE);
    }

    contactH.nameView.setText(name);
    contactH.card.setStatusLabel(role);
  }

  @Override
  public void updateColumnIndex() {
    super.updateColumnIndex();
    Cursor cursor = this.cursor;
    // With no cursor the indexes keep their previous values.
    if (cursor != null) {
      roleColumn = cursor.getColumnIndex("personRole");
      nameColumn = cursor.getColumnIndex("ppp_fullname");
      phoneColumn = cursor.getColumnIndex("ppp_hphone");
      mobileColumn = cursor.getColumnIndex("ppp_mphone");
    }
  }

  public interface ContactPhoneListener {
    void dialPhone(String number);
  }

  public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final BaseCardView card;
    public final TextView nameView;
    public final View phoneContainer;
    public final TextView phoneView;
    public final TextView noPhoneView;
    public final View mobileContainer;
    public final TextView mobilePhoneView;

    public ContactViewHolder(View view) {
      super(view);
      card = (BaseCardView) MobileFormsUtils.requireView(view, R.id.contact_card);
      nameView = (TextView) MobileFormsUtils.requireView(view, R.id.contact_name);
      phoneContainer = MobileFormsUtils.requireView(view, R.id.contact_phone_container);
      phoneView = (TextView) MobileFormsUtils.requireView(view, R.id.contact_phone);
      noPhoneView = (TextView) MobileFormsUtils.requireView(view, R.id.no_phone);
      mobileContainer = MobileFormsUtils.requireView(view, R.id.contact_mobile_phone_container);
      mobilePhoneView = (TextView) MobileFormsUtils.requireView(view, R.id.contact_mobile_phone);

      // One listener, the holder itself, serves both number rows and the card; onClick tells them
      // apart by view id.
      phoneContainer.setOnClickListener(this);
      mobileContainer.setOnClickListener(this);
      card.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // The cursor is shared with binding, so it must be moved to the tapped row before Contact
      // reads it; the number dialed comes from that row's Contact, not from the text shown on
      // screen.
      int position = getAdapterPosition();
      Cursor c = cursor;
      c.moveToPosition(position);
      Contact contact = new Contact(c);
      switch (v.getId()) {
        // The mobile row dials the contact's mobile number, and the phone row below dials its
        // other number.
        case R.id.contact_mobile_phone_container:
          if (listener != null) {
            String mPhone = contact.mMobilePhone;
            ((ContactsFragment) listener).dialPhone(mPhone);
          }
          break;
        case R.id.contact_phone_container:
          if (listener != null) {
            String mPhone = contact.mPhone;
            ((ContactsFragment) listener).dialPhone(mPhone);
          }
          break;
      }
    }
  }

}
