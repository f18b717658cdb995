/*
 * Shows the details of the current visit's inspection: dates, sales status and class, bedroom
 * category, inspection type, matching checklists, notes, plot group and drawing data. onCreateView
 * binds the text views, and onActivityCreated takes the current visit id and starts loader 0.
 * InspectionDetailsLoader then reads the visit, its inspection and the checklists in the
 * background and returns a rebuilt Inspection. onLoadFinished passes that Inspection to
 * showInspection, which mostly fills only the views whose values are present.
 */
package inspection.details;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.comm.session.UriLoader;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Checklist;
import com.belroren.mcare.model.Inspection;
import com.belroren.mcare.model.Visit;

import java.util.ArrayList;

public class InspectionDetailsFragment extends IssueFragmentBase implements LoaderManager.LoaderCallbacks {

    public McareApplication application;

    public TextView firstInspectionDateView;
    public TextView lastInspectionDateView;
    public TextView cmlDateView;
    public TextView salesStatusView;
    public TextView bedroomsView;
    public TextView salesClassView;
    public TextView inspectionTypeView;
    public TextView checklistView;
    public TextView notesView;
    public TextView plotGroupView;
    public TextView drawingNumberView;
    public TextView drawingRevisionView;


    /**
     * Holds the application's current visit id. The loader uses it both to fetch the visit and to
     * find that visit's inspection.
     */
    public long inspectionId;

    /**
     * A null inspection leaves every view as it was. Null dates, category, plot group and drawing
     * values also leave their views unchanged, while sales status and sales class are always set.
     */
    public void showInspection(Inspection inspection) {
        if (inspection != null) {
            String plotGroup = inspection.mVisit.mPlotGroup;
            if (plotGroup != null) {
                plotGroupView.setText(plotGroup);
            }

            String date = inspection.mFirstInspectionDate;
            if (date != null) {
                firstInspectionDateView.setText(date);
            }
            date = inspection.mLastInspectionDate;
            if (date != null) {
                lastInspectionDateView.setText(date);
            }
            date = inspection.mCmlDate;
            if (date != null) {
                cmlDateView.setText(date);
            }
            salesStatusView.setText(inspection.mSalesStatus);
            String categoryDescription = inspection.mCategoryDescription;
            if (categoryDescription != null) {
                bedroomsView.setText(categoryDescription);
            }

            salesClassView.setText(inspection.mVisit.getSalesClassOrEmpty());

            String inspectionType = inspection.mInspectionType;
            if (inspectionType != null) {
                inspectionTypeView.setText(inspectionType);
                // Checklists and notes are filled only when the inspection type is known; the
                // loader's checklist query also uses that type.
                ArrayList<Checklist> checklists = new ArrayList<Checklist>();
                checklists.addAll(inspection.mInspectionChecklists);
                StringBuilder sb = new StringBuilder();
                for (Checklist checklist : checklists) {
                    // A comma goes before every name except the first. For example, Roof and
                    // Kitchen give "Roof, Kitchen", and no checklists give empty text.
                    if (sb.toString().length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(checklist.mChecklistDescription);
                }
                checklistView.setText(sb.toString());
                notesView.setText(inspection.mVisit.mDetails);
            }

            // When the config flag is off, the whole row holding the sales status is hidden, not
            // just its text; the value is still set above.
            if (!application.getConfigBoolean("CCSHOWSALESSTATUS", null)) {
                View salesStatusParent = (View) salesStatusView.getParent();
                salesStatusParent.setVisibility(View.GONE);
            }
            if(inspection.drawingNumber != null){
                drawingNumberView.setText(inspection.drawingNumber);
            }
            if(inspection.drawigRevision != null){
                drawingRevisionView.setText(inspection.drawigRevision);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.inspection_details_fragment, container, false);
        // host must be attached at this point; application is used later by onActivityCreated and
        // showInspection.
        application = host.application;

        firstInspectionDateView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_first_inspection_date);
        lastInspectionDateView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_last_inspection_date);
        cmlDateView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_cml_date);
        salesStatusView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_sales_status);
        bedroomsView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_number_of_bedrooms);
        salesClassView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_sales_class);
        inspectionTypeView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_inspection_type);
        checklistView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_checklist);
        notesView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_notes);
        plotGroupView = (TextView) MobileFormsUtils.requireView(rootView, R.id.inspection_details_plot_group);
        drawingNumberView = (TextView) MobileFormsUtils.requireView(rootView, R.id.drawingNumber);
        drawingRevisionView = (TextView) MobileFormsUtils.requireView(rootView, R.id.drawingRevision);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before initLoader, because onCreateLoader reads it.
        inspectionId = application.getCurrentVisitId();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Inspection> onCreateLoader(int id, Bundle args) {
        // The same id gives both the URI and the loader's query key.
        return new InspectionDetailsLoader(getActivity().getApplicationContext(), inspectionId, Inspection.getInspectionUri(inspectionId));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showInspection((Inspection) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Runs on a background thread and returns either a rebuilt Inspection or null.
     */
    public static class InspectionDetailsLoader extends UriLoader {

        public final long inspectionId;

        public InspectionDetailsLoader(Context context, long inspectionId, Uri uri) {
            super(context, uri);
            this.inspectionId = inspectionId;
        }

        @Override
        public Object loadInBackground() {

            VisitDatabase db = VisitDatabase.getOrCreateInstance(getContext());
            // The visit and the inspection are both looked up by the same id. The result carries
            // this visit, while kco and sales class come from inspection.mVisit.
            Visit visit = db.getVisitById(inspectionId);
            Inspection inspection = db.getInspectionByVisit(inspectionId);
            if (inspection != null) {
                long kco = inspection.mVisit.mKco;
                String inspectionType = inspection.mInspectionType;
                String salesClass = inspection.mVisit.getSalesClassOrEmpty();
                ArrayList<Checklist> checklists = new ArrayList<Checklist>();
                Cursor c = null;
                try {
                    // Query arguments, in order: the visit's kco, the inspection type and the
                    // sales class. Each row becomes a Checklist, and the finally block closes the
                    // cursor.
                    c = db.getDatabase().rawQuery(Checklist.QUERY, new String[]{String.valueOf(kco), inspectionType, salesClass});
                    while (c.moveToNext()) {
                        checklists.add(new Checklist(c));
                    }
                } finally {
                    db.closeCursor(c);
                }

                // Rebuilds the inspection with the loaded visit and checklists; every other list
                // argument is passed empty, so only the checklists list carries data.
                return new Inspection(inspection.mId, inspection.getProcessingStatus(), inspection.mVisit.mReference, inspection.mSalesStatus, inspection.mCategoryDescription,
                        inspection.mCmlDate, inspection.mLastInspectionDate, inspection.mFirstInspectionDate, inspection.mInspector, inspection.mStatus, visit,
                        inspection.mInspectionType, new ArrayList(), new ArrayList(), new ArrayList(), checklists,
                        new ArrayList(), inspection.mIsReinspection, new ArrayList(), inspection.drawingNumber, inspection.drawigRevision);
            }
            // When there is no inspection for this id the result is null, and showInspection
            // ignores it.
            return null;
        }

    }

}
