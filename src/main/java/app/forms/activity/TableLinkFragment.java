/*
 * Lists the rows of a linked table for one form section and reports the row the user picks.
 * onCreate reads the arguments, onViewCreated builds the adapter from the host's document
 * reference, and loader 0 then fills it with the cursor from TableLinkLoader. A picked row goes to
 * the parent fragment's onFieldsLoaded together with the table name, and the continue button asks
 * the parent to hide its loading view. host2 and listener hold DummyFormResolver and
 * EmptyFormSectionCallback while detached, so calls never find them null.
 */
package app.forms.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comm.session.ContentLoader;
import app.form.model.FormLink;
import app.forms.data.DocumentRef;
import app.forms.data.DummyFormResolver;
import app.forms.data.EmptyFormSectionCallback;
import app.forms.data.FormGateway;
import app.forms.data.FormIdentity;
import app.forms.data.FormRef;
import app.forms.data.FormViewCallbacks;
import app.forms.section.CursorSpinnerAdapter;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.ui.list.ItemSelectListener;

public class TableLinkFragment extends FormSectionBase
        implements ItemSelectListener<FormIdentity>, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Becomes the activity only when it implements FormGateway; it supplies the document reference
     * and the session for the loader.
     */
    public FormGateway host2;

    /**
     * Replaced by the parent fragment in onAttach when the parent implements FormViewCallbacks.
     */
    public FormViewCallbacks listener;

    public String formCode;

    public FormLink formLink;

    public String refId;

    public int sectionSequence;

    public String tableName;

    public CursorSpinnerAdapter linkAdapter;

    public View continueButton;


    public TableLinkFragment() {

        host2 = new DummyFormResolver();
        listener = new EmptyFormSectionCallback();
    }

    /**
     * Keys here must match the ones onCreate reads, and onCreate reads them without a null check,
     * so the fragment must be created through this method.
     */
    public static TableLinkFragment newInstance(String formCode, FormLink formLink, String refId, int sectionSequence, String tableName) {

        Bundle args = new Bundle();
        args.putString("formCode", formCode);
        args.putParcelable("formLink", formLink);
        args.putString("refId", refId);
        args.putInt("sectionSequence", sectionSequence);
        args.putString("tableName", tableName);
        TableLinkFragment fragment = new TableLinkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void swapCursor(Cursor cursor) {

        // The adapter hands back the cursor it held, and closing it here leaves only the new
        // cursor open.
        Cursor oldCursor = this.linkAdapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        swapCursor(cursor);
    }

    @Override
    public boolean handleAction(int actionId, int resultCode, Object result) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loader 0 starts here, after onViewCreated has built linkAdapter, which onLoadFinished passes
        // the cursor into.
        super.onActivityCreated(savedInstanceState);
        LoaderManager lm = getLoaderManager();
        lm.initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Either check may fail, which leaves the defaults from the constructor or from onDetach
        // in place.
        if (activity instanceof FormGateway) {
            host2 = (FormGateway) activity;
        }

        Fragment f = getParentFragment();
        if ((f instanceof FormViewCallbacks))
            listener = (FormViewCallbacks) f;
    }

    @Override
    public void onClick(View view) {
        // Only the continue button is registered with this listener.
        if (view.getId() == IdRes.mobile_form_table_link_list_continue)
            listener.hideLoading();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        this.formCode = args.getString("formCode");
        this.formLink = args.getParcelable("formLink");
        this.refId = args.getString("refId");
        this.sectionSequence = args.getInt("sectionSequence");
        this.tableName = args.getString("tableName");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // TableLinkLoader queries the rows through this session.
        return new TableLinkLoader(getContext(), host2.getSession(), this.formCode, this.formLink, this.refId, this.sectionSequence, this.tableName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.mobile_forms_table_link_list, container, false);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Resets to the defaults so that callbacks arriving after detach do not reach the old
        // activity or parent.
        this.host2 = new DummyFormResolver();
        this.listener = new EmptyFormSectionCallback();
    }

    @Override
    public void onItemSelected(FormIdentity selectedItem) {

        FormIdentity identity = selectedItem;
        // The table name tells the parent which linked table the identity came from.
        listener.onFieldsLoaded(tableName, identity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        RecyclerView list = (RecyclerView) view.findViewById(IdRes.mobile_form_table_link_list);
        // host2 must already be the attached activity here, otherwise the lookup goes to
        // DummyFormResolver.
        DocumentRef documentRef = host2.findDocument(formCode, tableName, refId);
        this.linkAdapter = new TableLinkAdapter(getContext(), documentRef, this);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(this.linkAdapter);

        this.continueButton = view.findViewById(IdRes.mobile_form_table_link_list_continue);
        this.continueButton.setOnClickListener(this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Runs queryForms off the main thread with the values captured at creation; the result is
     * delivered as the Cursor in onLoadFinished.
     */
    public static class TableLinkLoader extends ContentLoader {

        public final FormRef repository;

        public final String formCode;

        public final FormLink formLink;

        public final String refId;

        public final int sectionSequence;

        public final String tableName;


        public TableLinkLoader(Context context, FormRef repository, String formCode, FormLink formLink, String refId, int sectionSequence, String tableName) {

            super(context);
            this.repository = repository;
            this.formCode = formCode;
            this.formLink = formLink;
            this.refId = refId;
            this.sectionSequence = sectionSequence;
            this.tableName = tableName;
        }

        @Override
        public Object loadInBackground() {
            return repository.queryForms(formCode, formLink, refId, sectionSequence, tableName);
        }
    }
}
