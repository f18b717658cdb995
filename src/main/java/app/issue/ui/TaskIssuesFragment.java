/*
 * Shows one visit's issues as cards and lets the user grade, open or delete them.
 * IssuesCursorLoader queries VisitDatabase in the background, with a different filter in task
 * mode, and reloads when the visit's content URI changes. onLoadFinished gives the cursor to
 * TaskIssueAdapter and scrolls back to the position that onPause stored in the application.
 * Grading a card saves the issue through the DataHost with action 1. The bin icon asks for
 * confirmation with dialog -7, after which handleAction passes a delete request to the host in the
 * layout that saveToComm's action 2 reads. Subclasses supply the layout and the mode.
 */
package app.issue.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseActivity;
import app.base.ui.DataHost;
import app.comm.session.Response;
import app.forms.util.MobileFormsUtils;
import app.sync.VisitDatabase;
import app.task.fragments.TaskIssueListFragment;
import app.ui.list.CursorRecyclerAdapter;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.taskactions.TaskIssueActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.inspection.InspectionIssueActivity;
import com.belroren.mcare.model.CustomerCareTask;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.TaskInspectionIssue;
import com.belroren.mcommons.widget.BaseCardView;

/**
 * Raw LoaderCallbacks, so onLoadFinished receives Object and casts it. The fragment is also the
 * adapter's DataHost and the click listener for the bin icon.
 */
public abstract class TaskIssuesFragment extends IssueFragmentBase implements LoaderManager.LoaderCallbacks, View.OnClickListener
{
    /**
     * Keeps no cached result: every start runs the query again on a background thread.
     */
    public static class IssuesCursorLoader extends AsyncTaskLoader
    {
        public long visitId;
        public boolean taskMode;
        /**
         * Registered on each returned cursor; a change notification makes the loader load again.
         */
        public final Loader.ForceLoadContentObserver changeObserver;

        public IssuesCursorLoader(Context context, long visitId, boolean taskMode)
        {
            super(context);
            this.visitId = visitId;
            this.taskMode = taskMode;
            changeObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        protected void onStartLoading()
        {
            forceLoad();
        }

        @Override
        public Cursor loadInBackground()
        {
            Context context = getContext();
            ContentResolver resolver = context.getContentResolver();
            VisitDatabase db = VisitDatabase.getOrCreateInstance(context);

            // The two modes filter on different issue_type values, and both bind parent_id to
            // visitId. Task mode keeps a row only when his_status IS NULL or his_closed = 0.
            String where = (taskMode) ?
                    "  (  Issues.issue_type = 2 OR Issues.issue_type = 5 )  AND Issues.parent_id = ? AND  (Issues.his_status IS NULL OR Issues.his_closed =  0 ) " :
                    "Issues.issue_type = 6 AND Issues.parent_id = ?";

            // Rows are ordered by his_ref.
            Cursor cursor = db.queryTaskIssues(where, new String[] { String.valueOf(visitId) }, "his_ref");
            // Calling getCount makes the query actually run here, on the background thread, rather
            // than on first access on the main thread.
            cursor.getCount();
            cursor.registerContentObserver(changeObserver);
            // Ties the cursor to the visit's URI, so a notifyChange on
            // CustomerCareTask.buildUri(visitId), as handleAction sends after a save, reaches
            // changeObserver and triggers a reload.
            cursor.setNotificationUri(resolver, CustomerCareTask.buildUri(visitId));
            return cursor;
        }
    }

    public static class TaskIssueAdapter extends CursorRecyclerAdapter implements View.OnClickListener
    {
        public class IssueViewHolder extends RecyclerView.ViewHolder implements RadioGroup.OnCheckedChangeListener
        {
            public TextView descriptionView;
            public TextView referenceView;
            public TextView photoCountView;
            public BaseCardView card;
            public ImageView photoImage;
            public ImageView binImage;
            public RadioButton completeButton;
            public RadioButton incompleteButton;
            public RadioGroup completionGroup;

            public IssueViewHolder(View itemView)
            {
                super(itemView);
                card = (BaseCardView) MobileFormsUtils.requireView(itemView, R.id.task_issue_card);
                descriptionView = (TextView) MobileFormsUtils.requireView(itemView, R.id.taskIssueDesc);
                referenceView = (TextView) MobileFormsUtils.requireView(itemView, R.id.issueRef);
                completeButton = (RadioButton) MobileFormsUtils.requireView(itemView, R.id.isComplete);
                incompleteButton = (RadioButton) MobileFormsUtils.requireView(itemView, R.id.isIncomplete);
                completionGroup = (RadioGroup) MobileFormsUtils.requireView(itemView, R.id.completion_radio_group);
                photoImage = (ImageView) MobileFormsUtils.requireView(itemView, R.id.task_issue_photo_image);
                photoCountView = (TextView) MobileFormsUtils.requireView(itemView, R.id.issue_photos_numbertext);
                binImage = (ImageView) MobileFormsUtils.requireView(itemView, R.id.taskIssueBinImage);
            }

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                Boolean incomplete;

                // Only the two buttons count as a grade; any other checked id returns without
                // saving.
                if (checkedId == R.id.isComplete)
                    incomplete = false;
                else
                if (checkedId == R.id.isIncomplete)
                    incomplete = true;
                else
                    return;

                // The group's tag holds the issue object from bindView. It is changed in place and
                // passed to saveDataLegacy with action 1, the action that saveToComm handles as a
                // save.
                TaskInspectionIssue issue = (TaskInspectionIssue) group.getTag();
                long photosCount = issue.mPhotosCount;
                issue.mIssueIncomplete = incomplete;
                issue.mProcessingStatus = 1;
                navigator.saveDataLegacy(1, issue);
                // bindView passes completeNewIssue || !isSpecialIssueType() instead.
                // statusColorRes ORs in completeNewIssue itself, so both calls give the same
                // colour.
                boolean enableRating = !issue.isSpecialIssueType();
                Context context = application.getApplicationContext();

                // Recolours this card at once, without waiting for a reload: gray when incomplete,
                // green when complete; the photo icon is re-tinted with statusColorRes.
                card.setStatusColor(context.getResources().getColor(incomplete == null ? R.color.coins_card_blue
                        : incomplete ? R.color.coins_card_gray : R.color.coins_card_green));
                photoImage.setColorFilter(context.getResources().getColor
                        (statusColorRes(incomplete, enableRating, photosCount)));
            }
        }

        public boolean isTaskIssue;
        public View.OnClickListener cardClickListener;
        public final DataHost navigator;
        public boolean mandatoryPhotos;
        public boolean completeNewIssue;
        /**
         * minPhotos is the count below which statusColorRes shows red when photos are mandatory;
         * maxPhotos is only shown in the "n of max" label.
         */
        public int minPhotos;
        public int maxPhotos;
        public McareApplication application;

        public TaskIssueAdapter(Context context, DataHost navigator, View.OnClickListener listener, boolean taskMode)
        {
            super(context, null);
            cardClickListener = listener;
            application = (McareApplication) context.getApplicationContext();
            this.navigator = navigator;
            isTaskIssue = taskMode;
            // Config values are read once, when the adapter is built; a config change takes effect
            // only in a new adapter.
            mandatoryPhotos = application.getConfigBoolean("CCPHOTOMANDATORY", null);
            completeNewIssue = application.getConfigBoolean("CCCOMPLETENEWISSUE", null);
            minPhotos = MobileFormsUtils.parseIntOrZero
                        (application.getConfigString("CCPHOTOMINNUMBER", null));
            maxPhotos = MobileFormsUtils.parseIntOrZero
                        (application.getConfigString("CCPHOTOMAXNUMBER", null));
        }

        public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor)
        {
            IssueViewHolder issueHolder = (IssueViewHolder) holder;
            TaskInspectionIssue issue = new TaskInspectionIssue(cursor);

            Boolean incomplete = issue.mIssueIncomplete;
            String reference = issue.mReference;
            // Issues of the special type get the grading buttons only when completeNewIssue is
            // set; other issues always get them.
            boolean isNew = issue.isSpecialIssueType();
            boolean gradingEnabled = completeNewIssue || !isNew;
            long photosCount = issue.mPhotosCount;

            // An issue without a reference shows the new label and a bin icon tagged with its Long
            // id, which the fragment's onClick reads to start a delete. Issues with a reference
            // hide the bin.
            if (TextUtils.isEmpty(reference))
            {
                issueHolder.referenceView.setText(context.getString(R.string.new_label));
                issueHolder.binImage.setVisibility(View.VISIBLE);
                issueHolder.binImage.setOnClickListener(cardClickListener);
                issueHolder.binImage.setTag(issue.mId);
            }
            else
            {
                issueHolder.referenceView.setText(reference);
                issueHolder.binImage.setVisibility(View.GONE);
            }

            issueHolder.descriptionView.setText(issue.getDescription());
            int photoStatusColorId = statusColorRes(incomplete, gradingEnabled, photosCount);
            issueHolder.photoImage.setColorFilter(context.getResources().getColor(photoStatusColorId));
            issueHolder.photoImage.setVisibility(View.VISIBLE);
            // With 2 photos and maxPhotos 5, the label reads "2 of 5".
            issueHolder.photoCountView.setText(photosCount + " of " + maxPhotos);
            // The card stripe is blue when ungraded (null), gray when incomplete and green when
            // complete.
            int statusColorId = (incomplete == null) ? R.color.coins_card_blue
                    : incomplete ? R.color.coins_card_gray : R.color.coins_card_green;
            issueHolder.card.setStatusColor(context.getResources().getColor(statusColorId));
            issueHolder.card.setTag(issue);
            // Card taps go to this adapter's onClick, which reads the issue from the tag set on
            // the line above.
            issueHolder.card.setOnClickListener(this);

            if (gradingEnabled)
            {
                issueHolder.completionGroup.setVisibility(View.VISIBLE);
                // The listener is detached while check() applies the stored state, so binding a
                // recycled row does not fire onCheckedChanged and save the issue again. It is
                // attached again after the check.
                issueHolder.completionGroup.setOnCheckedChangeListener(null);
                issueHolder.completionGroup.setTag(issue);

                // A null state clears the group with check(-1), so neither button shows as chosen.
                if (incomplete != null && incomplete)
                    issueHolder.completionGroup.check(issueHolder.incompleteButton.getId());
                else
                if (incomplete != null && !incomplete)
                    issueHolder.completionGroup.check(issueHolder.completeButton.getId());
                else
                    issueHolder.completionGroup.check(-1);

                issueHolder.completionGroup.setOnCheckedChangeListener(issueHolder);
            }
            else
                issueHolder.completionGroup.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.task_issue_list_item_layout, parent, false);
            return new IssueViewHolder(itemView);
        }

        // Grading applies when new issues may be completed or the issue is a regular one
        public final int statusColorRes(Boolean inc, boolean regularIssue, long photoCount)
        {
            // Example: completeNewIssue false, a regular issue and inc null gives the dark primary
            // colour, because it is still ungraded. inc false with mandatory photos, minPhotos 3
            // and 1 photo gives red, and 3 photos gives green. When grading does not apply, only
            // the photo rule decides.
            boolean inspIncomplete = (completeNewIssue || regularIssue) && (inc == null || inc);
            int ret;

            if (inspIncomplete)
               ret = R.color.primary_dark_material_light;
            else
            if (mandatoryPhotos && photoCount < minPhotos)
                ret = R.color.coins_flat_red;
            else
                ret = R.color.coins_card_green;

            return ret;
        }

        @Override
        public void onClick(View v)
        {
            // Only the card id is handled. The tapped issue becomes the application's current
            // issue, the current inspection item is cleared, and the task or inspection issue
            // screen opens according to the mode.
            switch (v.getId())
            {
            case R.id.task_issue_card:
                TaskInspectionIssue issue = (TaskInspectionIssue) v.getTag();
                application.setCurrentInspectionItem(null);
                application.setCurrentIssue(issue);
                Class<?> target = (isTaskIssue) ? TaskIssueActivity.class : InspectionIssueActivity.class;
                navigator.navigateTo(target, false);
                break;
            }
        }
    }

    public long visitId;
    public TaskIssueAdapter adapter;
    public RecyclerView listView;
    /**
     * The id waiting for delete confirmation, or -1 when none is pending; it is kept across
     * recreation.
     */
    public long issueIdToDelete = -1L;
    public McareApplication application;
    /**
     * Work type from the application; it travels with the delete request to onIssueDeleted.
     */
    public int workType;

    public static TaskIssueListFragment createIssueQuery()
    {
        return new TaskIssueListFragment();
    }

    public abstract int getLayoutResId();
    public abstract boolean isTaskMode();

    @Override
    public boolean handleAction(int complexId, int resultCode, Object result)
    {
        boolean ret = false;

        switch (complexId)
        {
        // remove-issue confirmation dialog
        case -7:
            // Answers the confirmation that onClick shows with id -7. On "OK" it sends {2,
            // workType, id} to the host, in the order saveToComm's delete case reads it. Any
            // result code 1 then clears the pending id; other codes leave it pending.
            if (resultCode == 1)
            {
                if (result.equals("OK"))
                {
                    Object[] data = { 2, workType, issueIdToDelete };

                    if (host != null)
                        host.executeTask(this, data);
                    else
                        logNotAttached("saveData");
                }

                issueIdToDelete = -1L;
                ret = true;
            }
            break;

        // issue saved
        case -2:
            // After a save, notifies the visit URI that IssuesCursorLoader's cursors watch, so the
            // list reloads, and also notifies a fixed content URI.
            if (resultCode == 2)
            {
                ContentResolver resolver = getContext().getContentResolver();
                resolver.notifyChange(CustomerCareTask.buildUri(visitId), null);
                Uri uri = Uri.parse("content://com.belroren.mcare/controller/InspectionWithItemsLoader/");
                MobileFormsUtils.notifyContentChanged(getContext(), uri);
                ret = true;
            }
            break;

        default:
            break;
        }

        return ret;
    }

    public void swapCursorAndScroll(Cursor cursor)
    {
        // Closes the replaced cursor. A stored position other than -1 is scrolled to once, and -1
        // is then passed to setPosition so that later reloads do not jump back.
        Cursor oldCursor = adapter.swapCursor(cursor);

        if (oldCursor != null)
            oldCursor.close();

        int position = ((McareSession) application.session).position;

        if (position != -1)
        {
            RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
            layoutManager.scrollToPosition(position);
            application.setPosition(-1);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        swapCursorAndScroll((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Clears and closes the adapter's cursor, so the adapter does not keep reading one the
        // loader is done with.
        Cursor oldCursor = adapter.swapCursor(null);

        if (oldCursor != null)
            oldCursor.close();
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.taskIssueBinImage)
        {
            // The tag is the issue id that bindView set; the delete itself waits for the dialog
            // result in handleAction.
            issueIdToDelete = (Long) v.getTag();
            String msg = getString(R.string.remove_issue_confirm_message, "");
            showDialog(-7, 1, msg, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity here, or the cast throws.
        application = ((BaseActivity)host).application;
        workType = application.getKco();

        // On recreation the visit id comes from saved state rather than from the application's
        // current visit, so the list stays on the same visit.
        if (savedInstanceState != null)
        {
            issueIdToDelete = savedInstanceState.getLong("ISSUE_ID_TO_DELETE_ARG");
            visitId = savedInstanceState.getLong("VISIT_ID_ARG");
        }
        else
            visitId = application.getCurrentVisit().mId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Takes the visit id from the loader arguments that onCreateView built, not from the
        // field.
        long visitId = args.getLong("VISIT_ID_ARG");
        Loader<Cursor> loader = new IssuesCursorLoader(getContext(), visitId, isTaskMode());
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutResId(), container, false);
        listView = (RecyclerView) MobileFormsUtils.requireView(view, R.id.task_issues_cards);
        adapter = new TaskIssueAdapter(getContext(), this, this, isTaskMode());
        listView.setAdapter(adapter);
        Bundle args = new Bundle();
        args.putLong("VISIT_ID_ARG", visitId);
        // Loader id 0; on recreation initLoader reconnects to the existing loader instead of
        // building a new one.
        getLoaderManager().initLoader(0, args, this);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        // Stores the first visible row in the application, so that the next finished load scrolls
        // back to it; the layout's manager must be a LinearLayoutManager.
        application.setPosition(layoutManager.findFirstVisibleItemPosition());
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("ISSUE_ID_TO_DELETE_ARG", issueIdToDelete);
        outState.putLong("VISIT_ID_ARG", visitId);
    }

    @Override
    public Response saveToComm(Object... params)
    {
        Response ret;
        // params[0] selects the action: 1 saves the issue in params[1] under its parent id. 2
        // deletes the issue whose id is in params[2], using the work type in params[1]. Any other
        // action goes to the superclass.
        int action = (Integer) params[0];
        VisitDatabase visitDb = VisitDatabase.getOrCreateInstance(getContext());

        switch (action)
        {
        // save issue
        case 1:
            Issue issue = (TaskInspectionIssue) params[1];
            long rows = visitDb.saveIssue(issue.mParentId, issue);
            ret = new Response(rows);
            break;

        // delete issue
        case 2:
            int woType = (Integer) params[1];
            long id = (Long) params[2];
            // The issue is read before the row is deleted, because onIssueDeleted needs its uuid
            // and type afterwards; the Response carries the count of deleted rows.
            Issue tmpIssue = visitDb.getIssueById(id);
            String issueUuid = tmpIssue.mUuid;
            long deleted = visitDb.getDatabase().delete("Issues", "Issues._id = ?", new String[]{ String.valueOf(id) });
            visitDb.onIssueDeleted(woType, issueUuid, tmpIssue.mIssueType);
            ret = new Response(deleted);
            break;

        default:
            ret = super.saveToComm(params);
            break;
        }

        return ret;
    }
}
