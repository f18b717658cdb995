/*
 * Shows the current visit's notes and, once the inspection summary is complete, a Failed / Subject
 * To choice, and saves changes to either. Loader 1 builds an InspectionWithItemsLoader from the
 * visit, kco and config flags; the SummaryRow it returns provides the notes text (subtitle) and
 * the status (title). Tapping the notes opens dialog -6, whose result returns through
 * handleAction, while radio changes save directly. Both paths go through host.executeTask into
 * saveToComm, with mode 0 for notes and mode 1 for status.
 */
package app.inspection.actions;

import androidx.loader.app.LoaderManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.comm.session.Response;
import app.ui.BaseActivity;
import app.contacts.cards.InspectionWithItemsLoader;
import app.sync.VisitDatabase;
import app.issue.ui.IssueFragmentBase;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.InspectionActionsActivity;
import com.belroren.mcare.model.McareContent;

public class NotesFragment extends IssueFragmentBase implements View.OnClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks, RadioGroup.OnCheckedChangeListener {

    public TextView notesView;
    public McareApplication app;
    public RadioGroup statusGroup;
    /**
     * The radio listener is attached only after the first summary has set the radio group, so that
     * first programmatic check does not save a status.
     */
    public boolean listenerAttached;

    /**
     * Returns true for every target code, so no other handler receives these results.
     */
    @Override
    public boolean handleAction(int targetCode, int resultCode, Object data) {
        if (targetCode != -6) {
            // Results for target -2 with code 0 or 1 rebuild the same arguments from current
            // config and restart loader 1, so the summary reflects any config changes.
            if (targetCode == -2 && (resultCode == 0 || resultCode == 1)) {
                Bundle args = new Bundle();
                args.putLong("current_visit_arg", app.getCurrentVisitId());
                args.putInt("kco_arg", app.getKco());
                args.putBoolean("ISSUEPRIORINSPSTATUS_ARG", app.getConfigBoolean("CCISSUEPRIORINSPSTATUS", null));
                args.putBoolean("SUBJECTTO_ARG", app.getConfigBoolean("CCSUBJECTTO", null));
                args.putBoolean("AUTOFAIL_ARG", app.getConfigBoolean("CCAUTOFAIL", null));
                args.putString("ISSUEPRIORITYCODESUBJECTO_ARG", app.getConfigString("CCISSUEPRIORITYCODESUBJECTO", null));
                args.putString("ISSUEPRIORITYCODEFAILED_ARG", app.getConfigString("CCISSUEPRIORITYCODEFAILED", null));
                args.putBoolean("INSFAILNOISSUEPASSFAIL_ARG", app.getConfigBoolean("CCINSFAILNOISSUEPASSFAIL", null));
                LoaderManager.getInstance(this).restartLoader(1, args, this);
            }
        } else if (resultCode == -2) {
            // The dialog text in data is saved as the notes of the current visit under its mId. If
            // there is no current visit, nothing is saved.
            McareContent content = app.getCurrentVisit();
            if (content != null) {
                Object[] saveArgs = {0, content.mId, data};
                BaseActivity host = this.host;
                if (host != null) {
                    host.executeTask(this, saveArgs);
                } else {
                    logNotAttached("saveData");
                }
            }
        }
        return true;
    }

    @Override
    public androidx.loader.content.Loader<SummaryRow> onCreateLoader(int id, Bundle args) {
        // Needs the argument bundle built at both call sites. A missing or null priority code
        // string reaches the loader as "", because Bundle.getString with a default returns that
        // default in both cases.
        return new InspectionWithItemsLoader(getContext(), args.getInt("kco_arg"),
                args.getLong("current_visit_arg"), args.getBoolean("ISSUEPRIORINSPSTATUS_ARG"),
                args.getBoolean("SUBJECTTO_ARG"), args.getBoolean("AUTOFAIL_ARG"),
                args.getString("ISSUEPRIORITYCODESUBJECTO_ARG", ""),
                args.getString("ISSUEPRIORITYCODEFAILED_ARG", ""),
                args.getBoolean("INSFAILNOISSUEPASSFAIL_ARG"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.inspection_notes_fragment, container, false);
        app = ((InspectionActionsActivity) host).application;

        notesView = (TextView) MobileFormsUtils.requireView(res, R.id.notes);
        notesView.setOnClickListener(this);
        notesView.setMovementMethod(new ScrollingMovementMethod());

        statusGroup = (RadioGroup) MobileFormsUtils.requireView(res, R.id.status_group);
        // Reset on every view creation, so a new radio group also waits for its first loaded
        // summary.
        listenerAttached = false;
        ((RadioButton) MobileFormsUtils.requireView(statusGroup, R.id.failed)).
                setText(app.getConfigOrResource("in inspectfailed", R.string.fail_label));

        ((RadioButton) MobileFormsUtils.requireView(statusGroup, R.id.subject_to)).
                setText(app.getConfigOrResource("in inspectsubject", R.string.pass_subject_to_label));

        Bundle args = new Bundle();
        args.putLong("current_visit_arg", app.getCurrentVisitId());
        args.putInt("kco_arg", app.getKco());
        args.putBoolean("ISSUEPRIORINSPSTATUS_ARG", app.getConfigBoolean("CCISSUEPRIORINSPSTATUS", null));
        args.putBoolean("SUBJECTTO_ARG", app.getConfigBoolean("CCSUBJECTTO", null));
        args.putBoolean("AUTOFAIL_ARG", app.getConfigBoolean("CCAUTOFAIL", null));
        args.putString("ISSUEPRIORITYCODESUBJECTO_ARG", app.getConfigString("CCISSUEPRIORITYCODESUBJECTO", null));
        args.putString("ISSUEPRIORITYCODEFAILED_ARG", app.getConfigString("CCISSUEPRIORITYCODEFAILED", null));
        args.putBoolean("INSFAILNOISSUEPASSFAIL_ARG", app.getConfigBoolean("CCINSFAILNOISSUEPASSFAIL", null));
        // initLoader reuses an existing loader 1 and ignores these arguments, so only
        // handleAction's restartLoader applies new config.
        LoaderManager.getInstance(this).initLoader(1, args, this);

        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * clearCheck in showNotes calls this with -1, which matches no case, so nothing is saved.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        long visitId = app.getCurrentVisitId();
        switch (checkedId) {
            case R.id.failed: {
                Object[] saveArgs = {1, visitId, "Failed"};
                BaseActivity host = this.host;
                if (host != null) {
                    host.executeTask(this, saveArgs);
                } else {
                    logNotAttached("saveData");
                }
                break;
            }

            case R.id.subject_to: {
                Object[] saveArgs = {1, visitId, "Subject To"};
                BaseActivity host = this.host;
                if (host != null) {
                    host.executeTask(this, saveArgs);
                } else {
                    logNotAttached("saveData");
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.notes:
                // Dialog id -6 with code -2 matches the branch in handleAction that saves notes;
                // the current text is passed in as the starting value.
                showDialog(-6, -2, notesView.getText().toString());
                break;
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        showNotes((SummaryRow) data);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
    }

    /**
     * Titles other than "Failed" and "Subject To" clear the selection. An incomplete summary hides
     * the status group altogether.
     */
    public void showNotes(SummaryRow summary) {
        notesView.setText(summary.subtitle);
        String statusTitle = summary.title;
        if (summary.complete) {
            if ("Failed".equals(statusTitle)) {
                statusGroup.check(R.id.failed);
            } else if ("Subject To".equals(statusTitle)) {
                statusGroup.check(R.id.subject_to);
            } else {
                statusGroup.clearCheck();
            }
            statusGroup.setVisibility(View.VISIBLE);
        } else {
            statusGroup.setVisibility(View.GONE);
        }
        if (!listenerAttached) {
            statusGroup.setOnCheckedChangeListener(this);
            listenerAttached = true;
        }
    }

    // mode 0 saves the visit notes, mode 1 the inspection status
    @Override
    public Response saveToComm(Object... args) {
        // args holds mode, a boxed long id and a String. Mode 0 uses the visit's mId, mode 1 uses
        // the current visit id, and any other mode returns null.
        VisitDatabase db = VisitDatabase.getInstance();
        int mode = (int) args[0];
        if (mode == 0) {
            return new Response(db.updateVisitNotes((long) args[1], (String) args[2]));
        }
        if (mode != 1) {
            return null;
        }
        return new Response(db.updateInspectionStatus((long) args[1], (String) args[2]));
    }
}
