/*
 * Shows an information screen about the running app and its session: the app name or a general
 * label, the session user's id, kco and domain, the background update frequency, the installation
 * id, the version, when the session started and how many submissions are pending. Below that, a
 * RecyclerView lists configuration values, built by ConfigLoader as an in-memory cursor and bound
 * by ConfigAdapter. The lifecycle order matters: onCreate fetches the AppConfig and the loading
 * tracker, onCreateView reads app and finds the list view, and onViewCreated creates the adapter
 * and starts loader 0, whose result reaches updateCursor. One action code in canHandle restarts
 * that loader, and the options menu can clear pending requests.
 */
package app.base.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comm.session.CommunicationHelper;
import app.comm.session.Config;
import app.comm.session.QueryCursorLoader;
import app.forms.util.MobileFormsUtils;
import app.resources.Ids;
import app.resources.LayoutRes;
import app.resources.ids.MenuIds;
import app.resources.Plurals;
import app.resources.Strings;
import app.m1x.submit.WebServiceConsumer;
import app.support.LoadingStateManager;
import app.ui.list.CursorRecyclerAdapter;

import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class InfoFragment extends ViewHostFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Chooses between the app label and the general label in onCreateView; it is fixed at
     * construction.
     */
    public final boolean showAppName;
    /**
     * Created and restored in onCreate; shows loading until the first cursor arrives, then empty
     * or content.
     */
    public LoadingStateManager tracker;
    /**
     * Found in onCreateView, so it is null until that runs and onViewCreated must come after it.
     */
    public RecyclerView configList;
    public ConfigAdapter adapter;
    /**
     * The host's application, set in onCreate; onCreateView and the menu code read it, so they
     * depend on onCreate having run first.
     */
    public AppConfig app;

    public InfoFragment() {
        showAppName = true;
    }

    /**
     * If the framework re-creates this fragment it uses the no-argument constructor, so a false
     * value passed here is not kept across re-creation.
     */
    @SuppressLint("ValidFragment")
    public InfoFragment(boolean showAppName) {
        this.showAppName = showAppName;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the single loader (id 0) always rebuilds the full
        // configuration list.
        return new ConfigLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        updateCursor(data);
    }

    /**
     * Needs adapter, so it only works after onViewCreated; a cursor with no rows switches the
     * tracker to its empty state.
     */
    public void updateCursor(Cursor data) {
        adapter.swapCursor(data);
        tracker.setEmpty(adapter.getItemCount() == 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Ignore
    }

    @Override
    public boolean handleAction(int action, int status, Object data) {
        // This fragment takes no part in action handling, so every action is reported as
        // unhandled.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built here rather than in onCreate because configList only exists once onCreateView has
        // run.
        adapter = new ConfigAdapter(getContext());
        configList.setLayoutManager(new LinearLayoutManager(getContext()));
        configList.setHasFixedSize(true);
        // Auto-measure plus disabled nested scrolling let the list size itself to all its rows
        // inside the surrounding layout instead of scrolling on its own.
        configList.setNestedScrollingEnabled(false);
        configList.getLayoutManager().setAutoMeasureEnabled(true);
        configList.setAdapter(adapter);
        // Loading stays visible until onLoadFinished passes the cursor to updateCursor.
        tracker.showLoading();

        // initLoader reuses an existing loader with id 0 and redelivers its data, so a re-created
        // view does not query again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public boolean canHandle(int what, boolean shouldTakeAction) {
        // Reload the configuration list for this action
        if (what == -2147483645) {
            // restartLoader throws away the old loader's result and builds the cursor again from
            // the current configuration; shouldTakeAction is not consulted.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host's application must be an AppConfig, or this cast throws.
        app = (AppConfig) host.getApplication();

        if (app.hasInfoMenu()) {
            // The menu is requested only when the app offers it; onCreateOptionsMenu checks the
            // same flag before inflating.
            setHasOptionsMenu(true);
        }

        getContext();
        tracker = LoadingStateManager.create(true);
        // Restoring after create lets the tracker keep its state across re-creation; a null bundle
        // leaves the fresh state.
        tracker.restoreState(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (app.hasInfoMenu()) {
            inflater.inflate(MenuIds.mcm_info, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Ids.mcm_menu_clear_buffer) {
            // Clears the pending requests but does not refresh the pending count shown in
            // onCreateView.
            WebServiceConsumer.clearPendingRequests();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.mcm_info, container, false);

        TextView applicationName = root.findViewById(Ids.info_app_name);
        TextView user = root.findViewById(Ids.info_user);
        TextView kco = root.findViewById(Ids.info_kco);
        TextView domain = root.findViewById(Ids.info_domain);
        TextView updateFrequencyLabel = root.findViewById(Ids.info_update_frequency_label);
        TextView updateFrequency = root.findViewById(Ids.info_update_frequency);
        TextView installationId = root.findViewById(Ids.info_installation_id);
        TextView version = root.findViewById(Ids.info_version);
        TextView session = root.findViewById(Ids.info_session);
        TextView pendingSubmissions = root.findViewById(Ids.info_pending_submissions);

        configList = root.findViewById(Ids.info_configuration_recyclerview);

        // The user's id, kco and domain are read directly from this object, so a session user must
        // exist when the view is built.
        User loggedUser = app.getSessionUser();
        if (showAppName) {
            applicationName.setText(app.getAppLabel());
        } else {
            applicationName.setText(Strings.mcm_general);
        }
        user.setText(loggedUser.id);
        kco.setText(Integer.toString(loggedUser.kco));
        domain.setText(loggedUser.domain);

        if (AppConfig.backgroundUpdatesEnabled) {
            updateFrequencyLabel.setVisibility(View.VISIBLE);
            updateFrequency.setVisibility(View.VISIBLE);

            // The frequency in minutes is split into days, hours and minutes. For 1530: 1530 >=
            // 1440 gives 1 day with 90 left, 90 >= 60 gives 1 hour with 30 left, so minutes is 30.
            int frequencyMins = MobileFormsUtils.getUpdateFrequency(app);

            int days = 0;
            int hours = 0;
            int minutes = 0;

            long temp = frequencyMins;

            if (temp >= 24 * 60) { // if at least a day
                days = (int) (temp / (24 * 60));
                temp -= days * 24 * 60;
            }

            if (temp >= 60) { // if at least an hour
                hours = (int) (temp / 60);
                temp -= hours * 60;
            }

            minutes = (int) temp;

            Resources res = app.getResources();

            // A zero part is passed as null, so for 60 minutes only the hour plural is supplied
            // and days and minutes add no text.
            String updateFrequencyText = MobileFormsUtils.joinNonEmptyValues(" ",
                    days > 0 ? res.getQuantityString(Plurals.time_duration_days, days, days) : null,
                    hours > 0 ? res.getQuantityString(Plurals.time_duration_hours, hours, hours) : null,
                    minutes > 0 ? res.getQuantityString(Plurals.time_duration_minutes, minutes, minutes) : null);

            updateFrequency.setText(updateFrequencyText);
        } else {
            updateFrequencyLabel.setVisibility(View.GONE);
            updateFrequency.setVisibility(View.GONE);
        }

        installationId.setText(app.getInstallationId());
        version.setText(app.getAppVersion());
        // startTime is epoch milliseconds; it is shown relative to now, such as a number of
        // minutes ago.
        session.setText(DateUtils.getRelativeTimeSpanString(new Date(app.session.startTime).getTime()));
        // Read once when the view is created; later changes to the count are not reflected here.
        pendingSubmissions.setText(Long.toString(WebServiceConsumer.getPendingRequestCount()));

        return root;
    }

    /**
     * Holds the code, company and value views of one configuration row, looked up once per
     * inflated item.
     */
    public static class ConfigViewHolder extends RecyclerView.ViewHolder {
        public final TextView codeView;
        public final TextView companyView;
        public final TextView valueView;

        public ConfigViewHolder(View itemView) {
            super(itemView);
            codeView = itemView.findViewById(Ids.info_configuration_code);
            companyView = itemView.findViewById(Ids.info_configuration_company);
            valueView = itemView.findViewById(Ids.info_configuration_value);
        }
    }

    /**
     * Builds an in-memory cursor from the configuration, so no database query is involved. The
     * loader's context (the application) must be an AppConfig: the keys are its preference keys
     * and the values its loaded configuration.
     */
    public static class ConfigLoader extends QueryCursorLoader {

        public ConfigLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor queryCursor() {
            AppConfig<?> app = (AppConfig<?>) getContext();

            // The cursor carries an _id column along with code, company and value, which
            // ConfigAdapter looks up by name.
            String[] columns = {"_id", "code", "company", "value"};
            MatrixCursor cursor = new MatrixCursor(columns);
            Collection keys = app.getPreferenceKeys(false);
            Map configs = Collections.unmodifiableMap(app.configMap);
            List<String> sortedKeys = new ArrayList<>(keys);
            // Keys are sorted so that each code's rows sit together and the list order is stable
            // between loads.
            Collections.sort(sortedKeys);

            int id = 0;
            for (String code : sortedKeys) {
                // A key with no loaded configuration still gets a default row with an empty value
                // and no company rows.
                Config config = (Config) configs.get(code);
                String defaultValue = config == null ? "" : config.resolve(null);

                // Ids run on without gaps across all rows. For key A with company values c1="x"
                // and c2="", the rows are 0 (A, *, default) and 1 (A, c1, x), and the next key
                // starts at 2.
                int nextId = id + 1;
                // The default row applies to all companies
                cursor.addRow(new Object[]{id, code, "*", defaultValue});

                Set<Map.Entry<String, String>> companyValues;
                if (config == null) {
                    companyValues = null;
                } else {
                    companyValues = config.contractValues.entrySet();
                }
                if (companyValues != null) {
                    for (Map.Entry<String, String> entry : companyValues) {
                        String company = entry.getKey();
                        String value = entry.getValue();
                        // Null or empty company values are skipped, so only real overrides get a
                        // row and an id.
                        if (value != null && !value.isEmpty()) {
                            cursor.addRow(new Object[]{nextId, code, company, value});
                            nextId++;
                        }
                    }
                }
                id = nextId;
            }
            return cursor;
        }
    }

    /**
     * Binds ConfigLoader's cursor rows to ConfigViewHolder; it starts with no cursor, and the
     * first data arrives through swapCursor.
     */
    public static class ConfigAdapter extends CursorRecyclerAdapter {

        /**
         * Column indexes are cached by updateColumnIndex so bindView does not look up names for
         * every row; they are -1 while there is no cursor.
         */
        public int codeColumn;
        public int companyColumn;
        public int valueColumn;

        public ConfigAdapter(Context context) {
            super(context, null);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.mcm_info_config_item, viewGroup, false);
            return new ConfigViewHolder(v);
        }

        @Override
        public void bindView(RecyclerView.ViewHolder viewHolder, int position, Cursor cursor) {
            ConfigViewHolder holder = (ConfigViewHolder) viewHolder;
            holder.codeView.setText(cursor.getString(codeColumn));
            holder.companyView.setText(cursor.getString(companyColumn));
            holder.valueView.setText(cursor.getString(valueColumn));
        }

        @Override
        public void updateColumnIndex() {
            // The superclass update runs first, then the three indexes are re-read for the current
            // cursor, or reset to -1 when it is null.
            super.updateColumnIndex();

            if (cursor != null) {
                codeColumn = cursor.getColumnIndex("code");
                companyColumn = cursor.getColumnIndex("company");
                valueColumn = cursor.getColumnIndex("value");
            } else {
                codeColumn = -1;
                companyColumn = -1;
                valueColumn = -1;
            }
        }
    }
}
