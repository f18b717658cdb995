/*
 * Runs an ordered list of operations one at a time and shows them in a list with a progress bar.
 * advance starts the operation at nextOperationIndex through showLoading with its id, and
 * handleAction receives completion (action -2, status being the finished id), records it in
 * doneOperations, refreshes progress and advances again. Work runs in two stages: a configuration
 * stage of up to two steps with an indeterminate bar, then a data stage of form and questionnaire
 * steps, after which onOperationsDone is called. The code casts this to StagedOperationsActivity
 * and, in the data stage, to LoginWaitActivity, so a concrete subclass must be both. The list, the
 * done set and the index are saved and restored across re-creation.
 */
package app.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import app.comm.session.CommunicationHelper;
import app.comm.session.Response;
import app.forms.activity.FormServices;
import app.forms.util.MobileFormsUtils;
import app.res.StringIds;
import app.resources.Ids;
import app.resources.LayoutRes;
import app.resources.Strings;

import com.belroren.mcare.R;
import com.belroren.mcare.activity.login.LoginWaitActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for activities which perform a number of sequential tasks on CommunicationHelper
 */
public abstract class OperationsActivity<T extends CommunicationHelper<?>, U extends AppConfig<?>> extends BaseActivity<T, U> {

    /**
     * Lists every operation; its position is scrolled to the next operation on each progress
     * update.
     */
    public RecyclerView recyclerView;
    /**
     * Indeterminate during the configuration stage, then counts nextOperationIndex out of the
     * total operation count.
     */
    public ProgressBar progressBar;
    public OperationsAdapter adapter;

    /**
     * Holds both stages in order; data steps are appended after the configuration steps, so
     * indexes keep counting across stages.
     */
    public ArrayList<Operation> operations = new ArrayList<>();
    /**
     * Holds operation ids, not positions; the adapter shows an operation as done when its id is in
     * this set.
     */
    public HashSet<Integer> doneOperations = new HashSet<>();

    // The position of the operation to execute next
    public int nextOperationIndex = 0;

    /**
     * Called by advance once the last data-stage operation has been started and reported done.
     */
    public abstract void onOperationsDone();

    @Override
    public Response fetchFromComm(Object... args) {
        return null;
    }

    public void onProgressUpdate(Object... args) {

    }

    @Override
    public boolean handleAction(int actionId, int status, Object data) {
        // Action -2 reports that the operation whose id is in status has finished.
        if (actionId == -2) {

            final int dones = doneOperations.size();
            // A repeated completion for the same id leaves the set size unchanged, so it neither
            // advances nor skips an operation; with {5} already done, status 5 again returns true
            // and does nothing else.
            doneOperations.add(status);

            // if it was added (i.e. it wasn't there)
            if (dones != doneOperations.size()) {
                updateProgress();
                advance();
            }
            return true;
        }
        return false;
    }

    public final void advance() {
        // Reaching the end means the last started operation has completed, since advance is only
        // called again from handleAction or loadOperations.
        if (nextOperationIndex == operations.size()) {
            StagedOperationsActivity stagedActivity = (StagedOperationsActivity) this;
            // After the configuration stage, queue the data stage
            if (stagedActivity.configLoaded) {
                stagedActivity.onOperationsDone();
            } else {
                // The flag is set before loadOperations so that call builds the data-stage list.
                // If the configuration stage had no steps, loadOperations calls advance at index 0
                // of an empty list, and the code moves straight to the data stage.
                stagedActivity.configLoaded = true;
                stagedActivity.loadOperations();
            }
        } else {
            // Starts the operation at the current index, then moves the index past it, so
            // nextOperationIndex is the count of operations started so far.
            showLoading(this, false, null, operations.get(nextOperationIndex).id);
            nextOperationIndex++;
        }
    }

    /**
     * Builds the step list for the current stage, appends it to operations, refreshes progress and
     * starts the next operation at the unchanged index, which now points at the first new step.
     */
    public void loadOperations() {
        ArrayList<Operation> operations = this.operations;
        StagedOperationsActivity stagedActivity = (StagedOperationsActivity) this;
        ArrayList list;
        if (stagedActivity.configLoaded) {
            new ArrayList<>();
            LoginWaitActivity activity = (LoginWaitActivity) stagedActivity;
            // The form services are created once and reused if the data stage is built again.
            if (activity.formServices == null) {
                CommunicationHelper helper = activity.helper;
                activity.formServices = new FormServices(helper, 32);
            }
            FormServices formServices = activity.formServices;
            StagedOperationsActivity.Step[] formSteps = new StagedOperationsActivity.Step[4];
            // The four form steps have ids derived from the form services' actionBase, so their
            // completions are told apart by those ids.
            formSteps[0] = new StagedOperationsActivity.Step(formServices.actionBase | 1, StringIds.mobile_forms);
            formSteps[1] = new StagedOperationsActivity.Step(formServices.actionBase | 0x13, StringIds.mobile_forms_action_types);
            formSteps[2] = new StagedOperationsActivity.Step(formServices.actionBase | 0x14, StringIds.mobile_forms_workflows);
            formSteps[3] = new StagedOperationsActivity.Step(formServices.actionBase | 0x15, StringIds.mobile_forms_checklists);
            list = new ArrayList<>(Arrays.asList(formSteps));
            // Steps 0 to 14 are always added, making 19 data steps in all, or 21 with the optional
            // two below.
            list.add(new StagedOperationsActivity.Step(0, R.string.loading_questionnaire));
            list.add(new StagedOperationsActivity.Step(1, R.string.loading_inspection_types));
            list.add(new StagedOperationsActivity.Step(2, R.string.loading_checklists));
            list.add(new StagedOperationsActivity.Step(3, R.string.loading_inspection_types_with_checklists));
            list.add(new StagedOperationsActivity.Step(4, R.string.loading_check_items));
            list.add(new StagedOperationsActivity.Step(5, R.string.loading_locations));
            list.add(new StagedOperationsActivity.Step(6, R.string.loading_priorities));
            list.add(new StagedOperationsActivity.Step(7, R.string.loading_categories));
            list.add(new StagedOperationsActivity.Step(8, R.string.loading_mobile_cancel_reasons));
            list.add(new StagedOperationsActivity.Step(9, R.string.loading_sub_categories));
            list.add(new StagedOperationsActivity.Step(10, R.string.loading_sub_locations));
            list.add(new StagedOperationsActivity.Step(11, R.string.loading_applicable_locations));
            list.add(new StagedOperationsActivity.Step(12, R.string.loading_standard_issue_desc));
            list.add(new StagedOperationsActivity.Step(13, R.string.loading_inspections));
            list.add(new StagedOperationsActivity.Step(14, R.string.loading_customer_care_tasks));
            // Steps 15 and 16 are added only when add-call (developments) is allowed.
            if (activity.application.isAddCallAllowed()) {
                list.add(new StagedOperationsActivity.Step(15, R.string.loading_plots_and_developments));
                list.add(new StagedOperationsActivity.Step(16, R.string.developments));
            }
        } else {
            // Up to two configuration steps, each added only when its static AppConfig flag is on;
            // with both off this list is empty.
            list = new ArrayList<>(2);
            if (AppConfig.updatesEnabled) {
                list.add(new StagedOperationsActivity.Step(-2130706429, Strings.mcm_loading_user_config));
            }
            if (AppConfig.domainSettingsEnabled) {
                list.add(new StagedOperationsActivity.Step(-2130706427, Strings.mcm_loading_terminology));
            }
        }
        operations.addAll(list);
        // Progress is refreshed before advance, so the bar shows the new total before the next
        // operation starts.
        updateProgress();
        advance();
    }

    public final void updateProgress() {
        // The configuration stage has no known length, so the bar stays indeterminate until
        // configLoaded is set.
        final boolean indeterminate = !((StagedOperationsActivity) this).configLoaded;

        progressBar.setIndeterminate(indeterminate);

        // Refreshes every row so newly done operations show their status view.
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(nextOperationIndex);

        if (!indeterminate) {
            // Progress counts started operations over all operations. With 2 configuration and 19
            // data steps, finishing the one at index 2 gives 3 out of 21.
            progressBar.setProgress(nextOperationIndex);
            progressBar.setMax(operations.size());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.mcm_loading_progress);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        recyclerView = (RecyclerView) MobileFormsUtils.requireActivityView(this, Ids.loading_progress_list);
        progressBar = (ProgressBar) MobileFormsUtils.requireActivityView(this, Ids.loading_progress_bar);

        if (savedInstanceState != null) {
            // State is restored before the adapter is made because the adapter keeps references to
            // these same collections; replacing them afterwards would leave it showing the old
            // ones.
            operations = savedInstanceState.getParcelableArrayList(OPERATIONS_KEY);
            doneOperations = (HashSet<Integer>) savedInstanceState.getSerializable(DONE_OPERATIONS_KEY);
            nextOperationIndex = savedInstanceState.getInt(NEXT_OPERATION_INDEX_KEY);
        }

        adapter = new OperationsAdapter(this, operations, doneOperations);

        recyclerView.setAdapter(adapter);

        // A fresh start builds the first stage and starts it; after re-creation only the display
        // is refreshed and nothing is started, so progress resumes with the next completion
        // received in handleAction.
        if (savedInstanceState == null) {
            loadOperations();
        } else {
            updateProgress();
        }
    }

    private static final String OPERATIONS_KEY = "operationsKey";
    private static final String DONE_OPERATIONS_KEY = "doneOperationsKey";
    private static final String NEXT_OPERATION_INDEX_KEY = "nextOperationIndex";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Operation is Parcelable for this list, and the done set is stored through Java
        // serialization.
        outState.putParcelableArrayList(OPERATIONS_KEY, operations);
        outState.putSerializable(DONE_OPERATIONS_KEY, doneOperations);
        outState.putInt(NEXT_OPERATION_INDEX_KEY, nextOperationIndex);
    }

    /**
     * One step in the list: the id passed to showLoading and matched against doneOperations, plus
     * a string resource for its label.
     */
    public static class Operation implements Parcelable {
        public static final Creator<Operation> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                // Reads the id and then labelRes, the same order writeToParcel writes them;
                // changing one order without the other swaps the fields.
                int id = source.readInt();
                int labelRes = source.readInt();
                return new Operation(id, labelRes);
            }

            @Override
            public Object[] newArray(int size) {
                return new Operation[size];
            }
        };
        public final int id;
        public final int labelRes;

        public Operation(int id, int labelRes) {
            this.id = id;
            this.labelRes = labelRes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Operation)) {
                return false;
            }
            Operation op = (Operation) o;
            return id == op.id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(labelRes);
        }
    }

    /**
     * Shares the activity's operation list and done set rather than copying them, so changes show
     * after notifyDataSetChanged.
     */
    public static class OperationsAdapter extends RecyclerView.Adapter {

        public List<Operation> operations;
        public Context context;
        public Set<Integer> doneOperations;

        public OperationsAdapter(Context context, List<Operation> operations, Set<Integer> doneOperations) {
            this.operations = operations;
            this.context = context;
            this.doneOperations = doneOperations;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(context).inflate(LayoutRes.mcm_loading_item, viewGroup, false);
            return new OperationViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            OperationViewHolder holder = (OperationViewHolder) viewHolder;
            Set<Integer> doneOperations = this.doneOperations;
            Operation operation = operations.get(position);
            // Operations not yet started and the one in progress both show the progress view; only
            // ids in the done set show the status view.
            final boolean done = doneOperations.contains(operation.id);

            holder.statusView.setVisibility(done ? View.VISIBLE : View.GONE);
            holder.progressView.setVisibility(done ? View.GONE : View.VISIBLE);
            // labelRes is a string resource id, so the text is looked up from resources.
            holder.descView.setText(operation.labelRes);
        }

        @Override
        public int getItemCount() {
            return operations.size();
        }

        public static class OperationViewHolder extends RecyclerView.ViewHolder {

            public final TextView descView;
            public final View statusView;
            public final View progressView;

            /**
             * Looks up the label, done-status and progress views once per inflated item.
             */
            public OperationViewHolder(View itemView) {
                super(itemView);
                descView = (TextView) MobileFormsUtils.requireView(itemView, Ids.loading_item_desc);
                statusView = MobileFormsUtils.requireView(itemView, Ids.loading_item_status);
                progressView = MobileFormsUtils.requireView(itemView, Ids.loading_item_progress_bar);
            }
        }
    }
}
