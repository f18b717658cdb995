/*
 * Shows the current visit's notes in a scrollable text view and edits them through a note dialog.
 * onCreateView takes the visit from the application, and a click opens the dialog with the current
 * notes. handleAction applies a confirmed edit to the visit, to the view and, through saveToComm
 * command 1, to the visit database.
 */
package app.task.fragments;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.ui.NoteEvent;
import app.comm.session.Response;
import app.issue.ui.IssueFragmentBase;
import app.sync.VisitDatabase;

import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.model.Visit;

public class VisitNotesFragment extends IssueFragmentBase implements View.OnClickListener {
	public TextView notesView;
	public Visit visit;

	@Override
	public Response saveToComm(Object... params) {
		int command = (Integer) params[0];
		// Command 1 expects the visit id as a Long in params[1] and the notes string in params[2];
		// other commands go to the base class.
		VisitDatabase visitDbHelper = VisitDatabase.getOrCreateInstance(getContext().getApplicationContext());
		final Response responseWrapper;
		switch (command) {
			case 1: {
				Long visitId = (Long) params[1];
				String notes = (String) params[2];
				boolean success = visitDbHelper.updateVisitNotes(visitId, notes);
				responseWrapper = new Response(Boolean.valueOf(success));
			}
			break;
			default:
				responseWrapper = super.saveToComm(params);
		}
		return responseWrapper;
	}

	@Override
	public boolean handleAction(int action, int dialog, Object object) {
		if (action == -11) {
			NoteEvent event = (NoteEvent) object;
			// A canceled dialog changes nothing and counts as handled; a type 1 event and any
			// other event return false.
			if (event.canceled) {
				return true;
			}
			else if (event.type == 1) {
				visit.mNotes = event.value;
				// Fires a change with an empty property name so that listeners on the visit learn
				// the notes changed.
				visit.pCSupport.firePropertyChange("", null, null);
				notesView.setText(event.value);
				// Matches saveToComm command 1 with the visit id and the new notes.
				Object[] params = { 1, visit.mId, event.value };
				if (host != null) host.executeTask(this, params);
				else logNotAttached("saveData");
			}
		}
		return false;
	}

	@Override
	public void onClick(final View view) {
		if (view.getId() == R.id.task_visit_notes) {
			// Opens the note dialog as action -11, seeded with the current notes; the result
			// returns through handleAction.
			showDialog(-11, -2, 1, visit.mNotes);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View screen = inflater.inflate(R.layout.task_visit_notes_fragment, container, false);
		// The visit comes from the application object, so host must be attached when the view is
		// created.
		visit = (((McareApplication) host.getApplicationContext()).getCurrentVisit());
		notesView = (TextView) MobileFormsUtils.requireView(screen, R.id.task_visit_notes);
		notesView.setText(visit.mNotes);
		notesView.setOnClickListener(this);
		notesView.setMovementMethod(new ScrollingMovementMethod());

		return screen;
	}
}
