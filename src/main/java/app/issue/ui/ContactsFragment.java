/*
 * Lists the contacts of the current visit under its site name and address. onCreateView stores the
 * visit id and starts loader 1. ContactsCursorLoader queries VisitDatabase off the main thread,
 * and swapCursor installs each result in the adapter, closing the cursor it replaces. Tapping the
 * address opens maps, and the adapter calls dialPhone for a tapped number.
 */
package app.issue.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.forms.util.MobileFormsUtils;
import app.contacts.cards.ContactCardAdapter;
import app.sync.VisitDatabase;
import app.ui.BaseActivity;
import app.inspection.util.ArrayUtils;
import app.resources.Strings;
import app.base.ui.DataHost;
import app.logging.Logger;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Visit;

public class ContactsFragment extends IssueFragmentBase implements
    LoaderManager.LoaderCallbacks<Cursor>, ContactCardAdapter.ContactPhoneListener, View.OnClickListener {
  public TextView siteNameView;
  public TextView addressView;
  public RecyclerView contactsList;
  public ContactCardAdapter contactsAdapter;
  public long visitId;
  public String address;
  public View addressContainer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The adapter starts without a cursor and exists before onCreateView attaches it; the listener
    // routes phone taps to dialPhone.
    contactsAdapter = new ContactCardAdapter(getActivity(), null);
    contactsAdapter.listener = this;
  }

  @Override
  public Loader<Cursor> onCreateLoader (int id, Bundle args) {
    // The loader keeps the visitId it is built with, so visitId must be set before initLoader, as
    // onCreateView does.
    return new ContactsFragment.ContactsCursorLoader(this, visitId);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    contactsAdapter.changeCursor(null);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.contacts_fragment, container, false);
    // Requires host to be a BaseActivity with a current visit; the visit supplies both the header
    // text and the id the loader queries.
    Visit visit = ((BaseActivity)host).application.getCurrentVisit();
    visitId = visit.mId;

    siteNameView = (TextView) MobileFormsUtils.requireView(rootView, R.id.site_name);
    addressView = (TextView) MobileFormsUtils.requireView(rootView, R.id.plot_address);
    siteNameView.setText(visit.mDevelopmentNumber + " "
                         + visit.mDevelopmentName);
    address = visit.getFullAddress();
    addressView.setText(address);
    addressContainer = MobileFormsUtils.requireView(rootView, R.id.visit_details_address_container);
    addressContainer.setOnClickListener(this);

    contactsList = (RecyclerView) MobileFormsUtils.requireView(rootView, R.id.contact_cards);
    contactsList.setAdapter(contactsAdapter);

    // initLoader reuses an existing loader with id 1, so a recreated view keeps the loader built
    // for the first visit id.
    getLoaderManager().initLoader(1, null, this);

    return rootView;
  }


  @Override
  public void onClick(View view) {
    ArrayUtils.openMaps(getActivity(), address);
  }

  public static class ContactsCursorLoader extends AsyncTaskLoader<Cursor> {

    public final long visitId;
    public final Loader<Cursor>.ForceLoadContentObserver observer;

    public ContactsCursorLoader(final DataHost c, long visitId) {
      super(c.getContext());
      this.visitId = visitId;
      observer = new ForceLoadContentObserver();
    }

    @Override
    protected void onStartLoading() {
      // No result is cached, so every start reruns the query.
      forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
      VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
      Cursor cursor = db.queryContacts(visitId, null);
      if (cursor != null) {
        // fills the cursor window before it is handed over
        cursor.getCount();
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://com.belroren.mcare/" + visitId));
      }
      return cursor;
    }

    @Override
    public void onCanceled(Cursor cursor) {
      // A cancelled load's cursor reaches no one else, so it is closed here.
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
  }

  /**
   * ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than placing the
   * call; with no app to handle it a long toast appears, and a null number is only logged.
   */
  @Override
  public void dialPhone(final String number) {
    BaseActivity activity = (BaseActivity) host;
    if(number!=null)
    {
      try
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("tel:" + number));
        activity.startActivity(intent);
      } catch(ActivityNotFoundException ex)
      {
        Toast.makeText(activity,Strings.no_phone_application, Toast.LENGTH_LONG).show();
      }
    }else{
      Logger.log("ArrayUtils","Null number");
    }
  }

  public void swapCursor(final Cursor cursor) {
    // Closing after the swap means the adapter never holds a closed cursor; a null previous
    // cursor, as on the first load, is skipped.
    Cursor previous = contactsAdapter.swapCursor(cursor);
    if (previous != null) {
      previous.close();
    }
  }
}
