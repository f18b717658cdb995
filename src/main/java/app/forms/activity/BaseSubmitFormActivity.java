/*
 * Collects the final choices for a form (a completion status, extra e-mail addresses, picked
 * device contacts and a copy-to-me flag) and sends them as one command through formLoader, then
 * finishes with RESULT_OK. Two loaders feed the screen. Integer.MAX_VALUE loads the allowed
 * statuses and the print flag. Integer.MAX_VALUE - 1 loads contacts that have an e-mail address.
 * Loaded lists and the selection go into the instance state, so a recreated activity reuses them
 * instead of loading again. Tapping the contacts field runs the permission check, the contact load
 * and the picker, in that order.
 */
package app.forms.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContentResolverCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.comm.session.CommunicationHelper;
import app.comm.session.ContentLoader;
import app.comm.session.Response;
import app.form.model.FormItem;
import app.form.model.FormLink;
import app.forms.data.MobileFormsDispatcher;
import app.forms.data.MobileFormsHelper;
import app.logging.Logger;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.res.MenuRes;
import app.res.StringIds;
import app.support.AppUtilsKt;

import com.belroren.mcommons.mforms.model.DeviceContact;
import com.belroren.mcommons.mforms.model.Form;
import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public abstract class BaseSubmitFormActivity extends BaseActivity<CommunicationHelper<?>, AppConfig<?>>
        implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Built in onCreate; every submitToComm call on this activity is forwarded to it.
     */
    public MobileFormsDispatcher formLoader;

    public String formId;

    public String smfCode;

    public FormLink formLink;

    public int sectionSequence;

    /**
     * Last item the spinner reported; null until a selection happens, and FormItem.EMPTY when the
     * blank first entry is chosen.
     */
    public FormItem selectedStatus;

    /**
     * Null means the status load has not finished. An empty list means the form has no statuses,
     * and submit then proceeds with "COMPLETED".
     */
    public ArrayList<FormItem> statuses;

    /**
     * When true, notificationContainer is shown after the status load or after a restore.
     */
    public boolean printFromSetUp;

    public View statusContainer;

    public ViewGroup notificationContainer;

    public Spinner statusSpinner;

    public CheckBox ccMeCheckBox;

    /**
     * All contacts with an e-mail address; null until the contact loader has run, which is what
     * onClick checks before loading.
     */
    public ArrayList<DeviceContact> deviceContacts;

    /**
     * Contacts returned by the picker through handleAction; their code values are added to the
     * recipients on submit.
     */
    public ArrayList<DeviceContact> selectedDeviceContacts;

    public TextView deviceContactsView;

    public EditText otherEmailField;


    /**
     * Writes the four extras under the same keys onCreate reads back, so starting the activity
     * needs these exact keys; a missing sequence reads as 0.
     */
    public static void putFormExtras(Intent intent, String formId, String smfCode, FormLink formLink, int sectionSequence) {
        intent.putExtra("form_id", formId);
        intent.putExtra("smf_code", smfCode);
        intent.putExtra("form_link_key", formLink);
        intent.putExtra("final_section_sequence_key", sectionSequence);
    }

    @Override
    public boolean handleAction(int actionId, int resultCode, Object result) {

        // -13 is the id launchContactPicker passes to showDialogFor, so this branch receives the
        // picker's result; a null result clears the field.
        if (actionId == -13 && resultCode == 1) {
            selectedDeviceContacts = (ArrayList<DeviceContact>) result;
            if (selectedDeviceContacts != null) {
                // Shows the picked contacts as their toString values joined with ", ".
                deviceContactsView.setText(TextUtils.join(", ", selectedDeviceContacts));
            } else {
                deviceContactsView.setText("");
            }
            return true;
        }

        return false;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {

        // Matches the two ids started in onCreate and in onClick or onRequestPermissionsResult.
        switch (loader.getId()) {
            case Integer.MAX_VALUE:
                StatusLoadResult result = (StatusLoadResult) data;
                printFromSetUp = result.printable;
                setStatuses((ArrayList) result.statusList);
                if (printFromSetUp) {
                    notificationContainer.setVisibility(View.VISIBLE);
                }
                break;
            case Integer.MAX_VALUE - 1:
                deviceContacts = (ArrayList) data;
                // The picker opens from a Runnable posted to the main looper, so it runs on a
                // later turn of the main thread rather than inside the loader callback.
                // ContactsLoadRunnable skips it if the activity is no longer active.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(new ContactsLoadRunnable(this));
                break;
        }
    }

    public final void launchContactPicker() {

        // Passes the full contact list and the current selection; the result comes back to
        // handleAction under the same id.
        showDialogFor(this, -13, 1, deviceContacts, selectedDeviceContacts);
    }

    public final void setStatuses(ArrayList<FormItem> statuses) {

        this.statuses = statuses;

        // An empty list hides the whole status row and drops the adapter, so no selection is
        // reported and submit falls back to "COMPLETED".
        if (!statuses.isEmpty()) {
            // Spinner reports its first position through onItemSelected once the adapter is set
            // and laid out. selectedStatus therefore starts as the first entry, which is
            // FormItem.EMPTY when the loader prepended it.
            ArrayAdapter<FormItem> adapter = new ArrayAdapter<FormItem>(this, LayoutRes.mcm_simple_spinner_item_dropdown, statuses);
            statusSpinner.setAdapter(adapter);
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            statusSpinner.setAdapter(null);
            statusContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {

        // Only deviceContactsView registers this listener. Null contacts means not loaded yet.
        // Without READ_CONTACTS it requests the permission with code 1, and the loader starts
        // later in onRequestPermissionsResult. With the permission, the loader starts now and
        // onLoadFinished opens the picker.
        if (deviceContacts == null) {
            boolean granted = true;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
            if (granted) {
                getSupportLoaderManager().initLoader(Integer.MAX_VALUE - 1, null, this);
            }
        } else if (deviceContacts.isEmpty()) {
            // Loaded but empty, so there is nothing to pick and a toast is shown instead of the
            // picker.
            Toast.makeText(this, StringIds.mobile_forms_no_device_contacts, Toast.LENGTH_LONG).show();
        } else {
            launchContactPicker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the content view before any of the findViewById calls below.
        AppUtilsKt.setupDialogWithToolbar(this, LayoutRes.mobile_forms_submit_form_activity);
        Intent intent = getIntent();

        this.formId = intent.getStringExtra("form_id");
        this.smfCode = intent.getStringExtra("smf_code");
        this.formLink = intent.getParcelableExtra("form_link_key");
        this.sectionSequence = intent.getIntExtra("final_section_sequence_key", 0);

        setTitle(StringIds.mobile_forms_complete_form);

        formLoader = new MobileFormsDispatcher(this, 16, 32);

        // Restored lists let a recreated activity skip both loaders. A null bundle leaves every
        // list null, which onClick and onOptionsItemSelected read as not loaded.
        if (savedInstanceState != null) {
            this.statuses = savedInstanceState.getParcelableArrayList("statuses");
            this.deviceContacts = savedInstanceState.getParcelableArrayList("device_contacts");
            this.selectedDeviceContacts = savedInstanceState.getParcelableArrayList("selected_device_contacts");
            this.printFromSetUp = savedInstanceState.getBoolean("is_print_from_set_up");
        }

        this.notificationContainer = (ViewGroup) findViewById(IdRes.mobile_forms_notificationContainer);
        this.deviceContactsView = (TextView) findViewById(IdRes.mobile_forms_device_contacts);
        this.deviceContactsView.setOnClickListener(this);
        // Re-shows a restored selection, because handleAction will not run again for it.
        if (this.selectedDeviceContacts != null) {
            this.deviceContactsView.setText(TextUtils.join(", ", this.selectedDeviceContacts));
        }
        this.otherEmailField = (EditText) findViewById(IdRes.mobile_forms_other_email_addresses);
        this.ccMeCheckBox = (CheckBox) findViewById(IdRes.mobile_forms_cc_me_checkbox);
        this.statusContainer = findViewById(IdRes.mobile_forms_completion_status_container);
        this.statusSpinner = (Spinner) findViewById(IdRes.mobile_forms_completion_status_spinner);
        this.statusSpinner.setOnItemSelectedListener(this);

        // Restored statuses are applied directly, together with the print container; otherwise the
        // status loader starts with the two codes it needs in its args.
        if (this.statuses != null) {
            setStatuses(statuses);
            if (printFromSetUp) {
                notificationContainer.setVisibility(View.VISIBLE);
            }
        } else {
            Bundle args = new Bundle();
            args.putString("smf_code", this.smfCode);
            args.putString("form_id", this.formId);
            // initLoader reuses a loader already running under this id, so its result still
            // reaches onLoadFinished.
            getSupportLoaderManager().initLoader(Integer.MAX_VALUE, args, this);
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {

        switch (id) {
            case Integer.MAX_VALUE:
                // Reads the same keys that onCreate put into the args bundle.
                String smfCode = args.getString("smf_code");
                String formId = args.getString("form_id");
                // StatusListLoader gets the shared MobileFormsHelper instance of the application.
                return (Loader<Object>) (Loader) new StatusListLoader(this, MobileFormsHelper.getInstance(application), smfCode, formId);
            case Integer.MAX_VALUE - 1:
                // The contact loader needs no args, and its Runnable parameter is passed as null.
                return (Loader<Object>) (Loader) new ContactEmailsLoader(this, null);
        }

        // Any other id yields no loader.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(MenuRes.mobile_forms_submit_form_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Adapter adapter = parent.getAdapter();
        // Keeps the FormItem itself rather than the position, because submit needs its code.
        this.selectedStatus = (FormItem) adapter.getItem(position);
    }

    // submits the form with the chosen status and the collected e-mail recipients
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == IdRes.mobile_forms_menu_submit_form) {

            // Until the status list has loaded, the tap is ignored.
            if (this.statuses == null) {
                return true;
            }
            // With statuses present, a missing selection or the blank entry blocks submit and
            // shows a message dialog; with an empty list no status is required.
            if (!this.statuses.isEmpty() && (this.selectedStatus == null || this.selectedStatus.equals(FormItem.EMPTY))) {
                showDialogFor(this, -7, -1, getString(StringIds.mobile_forms_please_select_status), Boolean.TRUE);
                return true;
            }

            List<String> addresses = Arrays.asList(otherEmailField.getText().toString().split("[\\s,;]+"));
            ArrayList<String> tempAddresses = new ArrayList<>();
            for (String email : addresses) {
                if (TextUtils.isEmpty(email)) {
                    continue;
                }
                tempAddresses.add(email);
            }
            tempAddresses.addAll(new ArrayList<String>());
            // Each picked contact contributes its code field, added after the typed addresses.
            ArrayList<String> cc = new ArrayList<>();
            if (this.selectedDeviceContacts != null) {
                for (DeviceContact contact : this.selectedDeviceContacts) {
                    cc.add(contact.code);
                }
            }
            tempAddresses.addAll(cc);
            // Copy-to-me adds the session user's e-mail, or the user id when that e-mail is empty.
            // Recipients are not deduplicated, so an address both typed and picked appears twice.
            if (this.ccMeCheckBox.isChecked()) {
                User user = application.getSessionUser();
                String mail = user.personnelData.swrEmail;
                tempAddresses.add(TextUtils.isEmpty(mail) ? user.id : mail);
            }
            // Null only when no selection was ever reported, which the check above allows only for
            // an empty status list.
            String statusCode = this.selectedStatus == null ? "COMPLETED" : this.selectedStatus.code;
            // The elements are positional, so their order is part of the contract with
            // formLoader.submitToComm.
            Object[] command = {24, this.smfCode, this.formId, statusCode,
                    tempAddresses, this.formLink, this.sectionSequence};
            submitToComm(command);
            // RESULT_OK is set whatever submitToComm does, as long as it returns.
            setResult(Activity.RESULT_OK);
            finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean granted = false;
        switch (requestCode) {
            case 1:
                // Only request code 1, from onClick, is handled. A denial or an empty result
                // leaves contacts unloaded, so the next tap asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                break;
        }

        if (granted) {
            getSupportLoaderManager().initLoader(Integer.MAX_VALUE - 1, null, BaseSubmitFormActivity.this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving all four lets onCreate skip the loaders after recreation; null lists are stored
        // as null and read back as null.
        outState.putParcelableArrayList("statuses", this.statuses);
        outState.putParcelableArrayList("device_contacts", this.deviceContacts);
        outState.putParcelableArrayList("selected_device_contacts", this.selectedDeviceContacts);
        outState.putBoolean("is_print_from_set_up", this.printFromSetUp);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    @Override
    public void submitToComm(Object... data) {

        // All sending goes through the dispatcher created in onCreate.
        this.formLoader.submitToComm(data);
    }

    @Override
    public Response fetchFromComm(Object... data) {
        // This activity only sends, so nothing is fetched here.
        return null;
    }

    /**
     * Carries both outputs of the status loader back to the main thread in one object.
     */
    public static class StatusLoadResult {

        public final List<FormItem> statusList;
        public final boolean printable;

        public StatusLoadResult(List<FormItem> statusList, boolean printable) {
            this.statusList = statusList;
            this.printable = printable;
        }
    }

    /**
     * Loads every contact e-mail row as a DeviceContact(name, email), sorted by display name; a
     * contact with two addresses gives two entries.
     */
    public static class ContactEmailsLoader extends ContentLoader {

        public ContactEmailsLoader(Context context, ContactsLoadRunnable startRunnable) {
            super(context);
        }

        @Override
        public Object loadInBackground() {

            ArrayList<DeviceContact> contacts = new ArrayList<>();
            String[] projection = new String[]{
                    ContactsContract.Contacts.DISPLAY_NAME,
                    Email.DATA
            };
            // The selection skips null and empty addresses. Columns are read by index in
            // projection order: 0 is the name and 1 is the address.
            Cursor c = ContentResolverCompat.query(getContext().getContentResolver(), Email.CONTENT_URI, projection,
                    Email.DATA + " NOTNULL AND " + Email.DATA + " != ''", null, ContactsContract.Contacts.DISPLAY_NAME, null);
            try {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    String email = c.getString(1);
                    if (email != null) {
                        contacts.add(new DeviceContact(name, email));
                    }
                }
            } finally {
                // Closed in finally, so a failed read still releases the cursor.
                c.close();
            }
            return contacts;
        }
    }

    /**
     * Builds the statuses the user may choose for the form, narrowed around its current status,
     * plus whether the form can be printed.
     */
    public static class StatusListLoader extends ContentLoader {

        public final MobileFormsHelper repository;
        public final String smfCode;
        public final String formId;

        public StatusListLoader(Context context, MobileFormsHelper repository, String smfCode, String formId) {
            super(context);
            this.repository = repository;
            this.formId = formId;
            this.smfCode = smfCode;
        }

        @Override
        public Object loadInBackground() {

            User user = repository.user;
            List<FormItem> statuses;
            if (user == null) {
                statuses = new ArrayList<>();
            } else {
                // Without a session user both lookups are skipped, giving an empty list and no
                // current status.
                statuses = repository.formService.getFieldRows(user.domain, user.kco, smfCode);
            }
            User currentUser = repository.user;
            String currentStatus;
            if (currentUser == null) {
                currentStatus = null;
            } else {
                currentStatus = repository.formService.getFormSequence(currentUser.domain, currentUser.kco, formId, smfCode);
            }
            String tag = currentStatus;
            // When the form has a current status, the list is cut down to that status, the one
            // after it in the full list, then every other status named in its nextCodes, matched
            // case-insensitively, in full-list order. For example, statuses A,B,C,D with current
            // "b" and B.nextCodes [d] give B, C, D.
            if (!TextUtils.isEmpty(currentStatus)) {
                int tagIndex;
                // Case-insensitive linear search; running off the end is turned into -1.
                for (tagIndex = 0; tagIndex < statuses.size(); tagIndex++) {
                    if (statuses.get(tagIndex).code.equalsIgnoreCase(tag)) {
                        break;
                    }
                }
                if (tagIndex >= statuses.size()) {
                    tagIndex = -1;
                }
                // An unknown current status is only logged, and the full list is kept.
                if (tagIndex == -1)
                    Logger.log("Status", "Current status not found - " + tag);
                else {
                    List<FormItem> availableStatuses = new ArrayList<>();
                    FormItem currentStatusItem = statuses.get(tagIndex);
                    availableStatuses.add(currentStatusItem);
                    if (tagIndex + 1 < statuses.size()) {
                        availableStatuses.add(statuses.get(tagIndex + 1));
                    }
                    List<String> nextCodes = currentStatusItem.nextCodes;
                    TreeSet<String> allowedCodes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                    allowedCodes.addAll(nextCodes);

                    List<FormItem> allowedItems = new ArrayList<>();
                    for (FormItem state : statuses) {
                        // contains on availableStatuses uses FormItem.equals to avoid adding the
                        // current or following status twice.
                        if (allowedCodes.contains(state.code) && !availableStatuses.contains(state)) {
                            allowedItems.add(state);
                        }
                    }

                    availableStatuses.addAll(allowedItems);
                    statuses = availableStatuses;
                }

            }

            Form form = repository.getForm(smfCode);
            // Printable needs a stored form whose printForm is non-empty.
            boolean printable = (form != null) && !TextUtils.isEmpty(form.printForm);
            // A blank first entry is added only when there is no current status and more than one
            // choice, which forces an explicit pick in onOptionsItemSelected; a single status
            // stays preselected.
            if ((statuses.size() > 1) && (TextUtils.isEmpty(tag))) {
                statuses.add(0, FormItem.EMPTY);
            }

            return new StatusLoadResult(statuses, printable);
        }
    }
}
