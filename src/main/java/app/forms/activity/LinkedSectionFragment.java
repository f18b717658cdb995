/*
 * Base for section fragments that read linked table rows. It takes the form gateway from the host
 * activity on attach, and loadLinkData queries a cursor for the section's table and finds the row
 * reader for it. The cursor stays open on the fragment until onDestroy closes it.
 */
package app.forms.activity;

import android.app.Activity;
import android.database.Cursor;

import app.forms.data.DocumentRef;
import app.forms.data.DummyFormResolver;
import app.forms.data.FormGateway;
import app.forms.data.FormNavigator;
import app.forms.data.FormRef;
import app.forms.data.MobileFormResolver;

import app.form.model.FormLink;

import app.logging.Logger;
import app.util.StringUtils;

/**
 * The base class for section fragments using linked data.
 */
public abstract class LinkedSectionFragment extends NormalSectionFragment {

    /**
     * Resolver used to load data for the panel.
     */
    public FormGateway resolver;

    /**
     * The reader for form rows.
     */
    public DocumentRef linkFactory;

    /**
     * Cursor over the linked rows of the section.
     */
    public Cursor cursor;

    /**
     * Needs formSection and sectionData set, and the resolver's session must be a
     * DatabaseFormDataSource because of the cast.
     */
    public void loadLinkData() {

        String table = formSection.table;

        FormRef session = resolver.getSession();
        FormNavigator navigator = sectionData;
        String formViewId = navigator.formId;
        FormLink instanceId = formLink;
        String formId2 = formId;
        int sequence = formSection.sequence;
        MobileFormResolver.DatabaseFormDataSource dataSource = (MobileFormResolver.DatabaseFormDataSource) session;
        cursor = dataSource.queryForms(formViewId, instanceId, formId2, sequence, table);

        /*
        Reader for the rows of the cursor.
         */
        linkFactory = resolver.findDocument(sectionData.formId, table, formId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without a FormGateway host, resolver keeps its earlier value and only an error is
        // logged.
        if (activity instanceof FormGateway) {
            resolver = (FormGateway) activity;
        }
        else {
            String message = StringUtils.newBuilder("Parent activity ").append(activity.getLocalClassName()).append(" should implement MobileFormsResolver").toString();
            Logger.error("LinkedSectionFragment", message);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Replaces the activity with a DummyFormResolver once detached.
        resolver = new DummyFormResolver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing here and setting null means a second destroy call does not close the cursor
        // again.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
