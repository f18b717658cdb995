/*
 * Lists the current visit's signatures and hands a tapped signature to the application.
 * onCreateView builds the list and adapter and starts a cursor loader; the loader queries
 * VisitDatabase by visit id, and the results are swapped into the adapter. A tap reads the
 * Signature from the row view's tag, stores it on the application and calls the
 * onSignatureSelected hook, which does nothing unless a subclass overrides it.
 */
package app.issue.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.comm.session.QueryCursorLoader;
import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.ui.BaseActivity;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Signature;
import com.belroren.mcare.widget.SignatureListItemView;

public class SignatureListFragment extends IssueFragmentBase implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener
{

    /**
     * URI passed to the loader's base class; queryCursor itself reads signatures from
     * VisitDatabase by visit id.
     */
    public static final Uri SIGNATURES_URI =
            Uri.parse("content://com.belroren.mcare/signatures/");


    public ListView              signaturesList;
    public SignatureAdapter      adapter;

    public long                  visitId;
    /**
     * Loader id; never assigned in this class, so it stays at the default 0 unless set from
     * outside.
     */
    public int                   loaderId;


    /**
     * Hook run after a selected signature has been stored on the application.
     */
    public void onSignatureSelected() {

    }

    /**
     * Visit id must be read before initLoader, because onCreateLoader builds the loader from that
     * field.
     */
    public void initList(View view) {
        signaturesList = (ListView) MobileFormsUtils.requireView(view, R.id.signatures_list);

        adapter = new SignatureAdapter(getContext(), null);
        signaturesList.setAdapter(adapter);

        McareApplication app = getHostActivity().application;
        visitId = app.getCurrentVisitId();

        getLoaderManager().initLoader(
                loaderId, null, this);
    }
    public BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    public void showCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        showCursor(cursor);
    }

    /**
     * The list exists by now because onCreateView runs before this callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        signaturesList.setOnItemClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SignatureCursorLoader(getActivity(), SIGNATURES_URI, visitId);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.signature_list_fragment, container, false);

        initList(v);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a Signature tag are ignored, so nothing is stored and the hook is not
        // called.
        Signature signature = (Signature) view.getTag();
        if (signature != null) {
            getHostActivity().application.setSignature(signature);

            onSignatureSelected();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor reference when the loader's data becomes invalid.
        adapter.swapCursor(null);
    }

    /**
     * Flags 0 means the adapter neither requeries nor registers a content observer itself; new
     * data arrives only through swapCursor.
     */
    public static class SignatureAdapter extends CursorAdapter {
        public SignatureAdapter(Context context, Cursor c) {
            super(context, null, 0);

            Cursor oldCursor = swapCursor(null);
            if (oldCursor != null) oldCursor.close();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Binding is skipped for an empty cursor.
            if (cursor.getCount() > 0) {
                Signature signature = new Signature(cursor);
                ((SignatureListItemView) view).setSignature(signature);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Rows are created in code rather than inflated.
            return new SignatureListItemView(context);
        }
    }

    public static class SignatureCursorLoader extends QueryCursorLoader {

        public long     visitId;

        public SignatureCursorLoader(Context context, Uri uri, long visitId) {
            super(context, uri);

            this.visitId = visitId;
        }

        @Override
        public Cursor queryCursor() {
            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            return db.querySignatures(visitId);
        }
    }
}
