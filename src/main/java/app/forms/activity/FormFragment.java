/*
 * Hosts a mobile form in child fragments and does what its FormNavigator asks for: fetching the
 * form, validating and saving sections, stepping back through section history, and switching
 * between a section view and a table row list. Its arguments come from createArguments. onCreate
 * restores the navigator, the pending photo row and the photo URI, makes this fragment the
 * navigator's listener and service, and sets up the photo processor. Taking and picking a photo
 * share one request code built from opMask, and photoUri and pendingPosition stay set from the
 * request until onActivityResult, onPhotoProcessed or a permission denial clears them. Table
 * sections either load linked rows into navigator contexts or show a list fragment from the
 * resolver on the child back stack.
 */
package app.forms.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.ui.AppConfig;
import app.base.ui.ViewHostFragment;

import app.forms.data.DocumentRef;
import app.forms.data.DummyFormResolver;
import app.forms.data.FormEventListener;
import app.forms.data.FormFieldRow;
import app.forms.data.FormGateway;
import app.forms.data.FormIdentity;
import app.forms.data.FormNavigator;
import app.forms.data.FormRef;
import app.forms.data.FormServiceHandle;
import app.forms.data.FormViewCallbacks;
import app.forms.data.MobileFormResolver;

import app.form.model.FormConfig;
import app.form.model.FormDatabaseLink;
import app.form.model.FormField;
import app.form.model.FormLink;
import app.form.model.FormSection;
import app.form.model.PropertyMap;
import app.form.model.FormData;
import app.form.model.TypedBitSetList;

import app.model.ValidationResult;

import app.photo.CallbackProcessingTask;
import app.photo.PhotoProcessor;
import app.photo.ResizeOptions;

import app.support.AppUtilsKt;
import app.forms.util.MobileFormsUtils;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.logging.Logger;
import app.util.StringUtils;


import com.belroren.mcommons.location.LocationService;
import com.belroren.mcommons.mforms.model.Form;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Container fragment that hosts a mobile form and handles the events
 * raised by it. Table sections are shown as linked record lists.
 */
public class FormFragment extends ViewHostFragment implements
        FormViewCallbacks,
        PhotoProcessor.ProcessingListener,
        FormServiceHandle, PhotoSourceDialog.PhotoSourceListener {

    private static final String LOG_TAG = "FormFragment";

    /**
     * Bundle keys for arguments and saved state; ARG_MANAGER, ARG_PENDING_POS and ARG_SOURCE_URI
     * are written only by onSaveInstanceState.
     */
    private static final String ARG_CODE = "code";
    private static final String ARG_FORM_LINK = "fl";
    private static final String ARG_FORM_ID = "formId";
    private static final String ARG_DISPLAY_CONFIG = "displayConfig";
    private static final String ARG_RESIZE_OPTS = "ppc";
    private static final String ARG_FROM_TABLE_LIST = "tlpi";
    private static final String ARG_MANAGER = "ma";
    private static final String ARG_OP_MASK = "opmask";
    private static final String ARG_PENDING_POS = "pp";
    private static final String ARG_SOURCE_URI = "so";

    /**
     * Also handed to the navigator as formState in onCreate, so its readOnly flag decides whether
     * showError validates the section.
     */
    public FormConfig displayConfig;

    /**
     * Current mobile form code.
     */
    public String formCode;

    public String formId;

    /**
     * A mask that is ORed into the request and message codes.
     */
    public int opMask;

    /**
     * The form link that started this edit context.
     */
    public FormLink formLink;

    /**
     * Used to get the forms at the time of creation and
     * provides other resolved information.
     */
    public FormGateway formsResolver = new DummyFormResolver();

    /**
     * Fragment showing the current section.
     */
    public FormSectionFragment sectionFragment;

    /**
     * Fragment receiving the photo results of table links.
     */
    public Fragment pendingFragment;

    /**
     * Fragment for list of table rows.
     */
    public FormSectionBase tableListFragment;

    /**
     * Navigates through the sections of the form.
     */
    public FormNavigator formManager;

    /**
     * Target file of the photo being taken or picked.
     */
    public Uri photoUri;

    /**
     * Position in the attachment adapter that we last added a photo, used to
     * coordinate on activity results.
     * -1 means no pending photo.
     */
    public int pendingPosition = -1;

    /**
     * Handler for photo processing operations.
     */
    public PhotoProcessor photoDelegate;

    /**
     * Receives the events of the form.
     */
    public FormEventListener managerListener;

    /**
     * Returns true whether or not a listener is set, so every section is allowed.
     */
    @Override
    public boolean isSectionAllowed(int opMask, int lcf, boolean currentOnly) {
        if (managerListener == null)
            return true;
        String type = formManager.formId;
        return true;
    }

    /**
     * Resumes the navigator's section and pops the table row list that isSectionAvailable pushed
     * on the child back stack; with no list fragment held, it logs an error after resuming.
     */
    @Override
    public void hideLoading() {
        formManager.resumeSection();
        Logger.debug();
        if (tableListFragment != null) {
            getChildFragmentManager().popBackStack();
            tableListFragment = null;
        }
        else {
            Logger.error(LOG_TAG, "Table link list fragment is null");
        }
    }

    /**
     * Steps back one section. It does nothing while the navigator is loading, and a Finished
     * status becomes Displaying. When history is not empty, the previous section id is popped, the
     * current section saved, contexts cleared and that id loaded, with skipNextPush set first.
     */
    @Override
    public void showLoading() {
        FormNavigator manager = this.formManager;
        if (manager.loading) {
            Logger.warning("MobileFormManager", "Loading ignoring");
            return;
        }
        if ("Finished".equals(manager.status) && manager.status != "Displaying") {
            Logger.debug();
            manager.status = "Displaying";
        }
        if (!manager.history.isEmpty()) {
            manager.skipNextPush = true;
            int prevId = manager.history.pop();
            manager.saveSection();
            manager.contexts = null;
            manager.loadSectionById(prevId);
        }
    }

    /**
     * Validates the current section before moving on. With no current section the form finishes,
     * and a read-only form changes section without checks. Otherwise each visible field refreshes
     * its checklist counts and validates; failing results merge into one summary and set the
     * field's visible index in its selection, e.g. errors on fields 0 and 2 of 4 set bits 0 and 2.
     * The summary is bound either way, and only an empty one lets the section save and change.
     */
    @Override
    public void showError() {
        FormNavigator manager = this.formManager;
        if (manager.loading) {
            Logger.warning("MobileFormManager", "Loading ignoring");
            return;
        }

        FormSection section = manager.currentSection;
        if (section == null) {
            manager.listener.onFormFinished();
            return;
        }

        if (manager.formState.readOnly) {
            manager.handleSectionChange();
            return;
        }

        int fieldCount = section.getVisibleFields().size();
        TypedBitSetList summary = new TypedBitSetList(section.formCode, section.sequence, fieldCount, section.currentPage);
        for (int i = 0; i < fieldCount; i++) {
            FormField field = section.getVisibleFields().get(i);
            field.updateChecklistCounts();
            ValidationResult result = field.validate();
            if (!result.isEmpty()) {
                summary.merge(result);
                summary.selection.set(i);
            }
        }

        manager.listener.bindData(summary);
        if (summary.isEmpty()) {
            manager.saveSection();
            manager.handleSectionChange();
        }
    }

    /**
     * Only what == -2 is handled, with lcf matched against opMask ORed with a low code; e.g. with
     * opMask 0x100 the form result comes as 0x10d and section loads as 0x103 or 0x105. It returns
     * true only for section loads.
     */
    @Override
    public boolean handleAction(int what, int lcf, Object value) {
        Logger.debug();
        if (what == -2) {
            if (lcf == (opMask | 0xd)) {
                Form form = (Form) value;
                if (form == null) {
                    showMissingForm();
                }
                else if (form.graph.sections.get(0) != null) {
                    String code = form.code;
                    FormNavigator manager = this.formManager;
                    manager.form = form.graph;
                    manager.formId = code;
                    if (manager.status != "Selected") {
                        manager.status = "Selected";
                    }
                    FormNavigator navigator = this.formManager;
                    if ("Selected".equals(navigator.status) && navigator.status != "Started") {
                        navigator.status = "Started";
                    }
                    navigator.loadSectionById(0);
                    if (managerListener != null)
                        managerListener.onAnswerSaved(code, formLink, formId, form.description);
                }
                else {
                    showMissingForm();
                }
            }
            else if (lcf == (opMask | 3)) {
                // Both section codes take the value as a FormSection and pass it to the navigator.
                FormSection section = (FormSection) value;
                String message = "Loading section " + section;
                formManager.loadSection(section);
                return true;
            }
            else if (lcf == (opMask | 5)) {
                FormSection section = (FormSection) value;
                String message = "Loading section " + section;
                formManager.loadSection(section);
                return true;
            }
        }
        return false;
    }

    /**
     * Show a message that the form is missing.
     */
    public final void showMissingForm() {
        Logger.error(LOG_TAG, StringUtils.newBuilder("The mobile form '").append(formCode).append("' is missing").toString());
        FormEventListener formEventListener = managerListener;
        if (formEventListener != null)
            formEventListener.onReset();
    }

    /**
     * Replaces the child fragment with one showing the current section.
     */
    public final void showSectionFragment() {
        FormSection section = formManager.currentSection;
        String message = "Showing section " + section;
        Logger.debug();
        // A new section fragment is built on every call and replaces the container content without
        // a back stack entry, so popBackStack elsewhere removes only entries such as the table
        // list.
        FormSectionFragment fragment = FormSectionFragment.newInstance(displayConfig, section, formLink, formId);
        FragmentManager root = getChildFragmentManager();
        FragmentTransaction trans = root.beginTransaction();
        trans.replace(IdRes.mobile_forms_container, fragment, "section");
        trans.commit();
        // The commit runs later, so the field is set here ahead of onAttachFragment, which sets it
        // again and gives the fragment the navigator.
        sectionFragment = fragment;
    }

    @Override
    public void showMessage(int code, String message, boolean blocking) {
        // The listener is cast, so it must be a FormSessionListener; the message text is stored on
        // it before it refreshes.
        FormEventListener eventListener = managerListener;
        if (eventListener != null) {
            String navFormId = formManager.formId;
            FormSessionListener sessionListener = (FormSessionListener) eventListener;
            sessionListener.message = message;
            sessionListener.refreshMessage();
        }
    }

    /**
     * Makes the loaded row the navigator's only context. A link is built from the row's identity,
     * the data source loads and wraps the record, and a PropertyMap row also copies its attributes
     * into the context variables before the section reloads. The resolver's session must be a
     * DatabaseFormDataSource.
     */
    @Override
    public void onFieldsLoaded(String table, FormIdentity row) {
        FormLink link = new FormLink(table, row.getFormCode(), row.getFormName(), row.getStatusCode());
        FormRef session = formsResolver.getSession();
        String navFormId = this.formManager.formId;
        String currentFormId = this.formId;
        MobileFormResolver.DatabaseFormDataSource dataSource = (MobileFormResolver.DatabaseFormDataSource) session;
        FormDatabaseLink record = dataSource.loadForm(navFormId, link, currentFormId);
        FormData context = dataSource.wrapForm(record);
        if (row instanceof PropertyMap) {
            context.putVariables(((PropertyMap) row).getAttributes());
        }
        String message = "New database link: " + record;
        Logger.debug();
        FormNavigator manager = this.formManager;
        AppUtilsKt.checkNotNull(context);
        ArrayList<FormData> contexts = new ArrayList<>();
        manager.contexts = contexts;
        contexts.add(context);
        this.formManager.reloadSection();
    }

    @Override
    public void onSectionChanged(int sectionId, String title, boolean isTable) {
        // FormActivity hides the title inside the section, so it shows the title of the section
        // now displayed as its subtitle.
        if (getActivity() instanceof FormActivity) {
            FormActivity<?, ?> activity = (FormActivity<?, ?>) getActivity();
            activity.subTitle = title;
            activity.applyTitles();
        }
    }

    /**
     * Pops the top child back stack entry, which is the table list when isSectionAvailable has
     * pushed one.
     */
    @Override
    public void refreshForm() {
        Logger.debug();
        FragmentManager manager = getChildFragmentManager();
        manager.popBackStack();
    }

    @Override
    public void refreshView() {
        showSectionFragment();
    }

    @Override
    public void onSectionSaved() {
        // With no section fragment, one is created. Otherwise the existing one, which must be a
        // NormalSectionFragment, is pointed at the navigator's current section and reloaded, and
        // the keyboard is hidden.
        if (sectionFragment == null) {
            showSectionFragment();
        }
        else {
            NormalSectionFragment fragment = (NormalSectionFragment)sectionFragment;
            fragment.formSection = fragment.sectionData.currentSection;
            fragment.loadSection();
            MobileFormsUtils.hideKeyboard(fragment.getContext(), fragment.getView(), true);
        }
    }

    @Override
    public void onFormFinished() {
        FormEventListener eventListener = managerListener;
        if (eventListener != null) {
            FormSection currentSection = this.formManager.currentSection;
            // Reports the current section's sequence, or 0 when no section is current.
            int index = currentSection == null ? 0 : currentSection.sequence;
            eventListener.onAnswerRecorded(this.formManager.formId, formLink, formId, index);
        }
    }

    /**
     * Returns false on every path that does not throw. Select and SingleRow tables clear the
     * contexts and post a DatabaseLinkTask to the view's queue, so rows load after this call
     * returns, and getView must not be null. Any other section that is not a maintenance table
     * throws.
     */
    @Override
    public boolean isSectionAvailable(FormSection section) {
        if (section.isTable() && "Select".equalsIgnoreCase(section.tableType) ||
                section.isTable() && "SingleRow".equalsIgnoreCase(section.tableType)) {
            formManager.contexts = null;
            getView().post(new DatabaseLinkTask(section));
            return false;
        }

        if (!section.isMaintenanceTable())
            throw new RuntimeException("Invalid section ref table type");

        Logger.debug();
        String tableName = section.table;
        FormGateway resolver = formsResolver;
        // A list fragment is asked for only when the resolver enables the table; otherwise
        // tableListFragment keeps any earlier value, including one restored in onCreate.
        if (resolver.isEnabled(tableName))
            tableListFragment = resolver.createRequest(formLink, formId, formManager.formId, section.sequence, tableName);
        if (tableListFragment != null) {
            FragmentManager root = getChildFragmentManager();
            FragmentTransaction trans = root.beginTransaction();
            trans.replace(IdRes.mobile_forms_container, tableListFragment, "tablelist");
            // The back stack entry lets hideLoading and refreshForm remove the list with
            // popBackStack.
            trans.addToBackStack(null);
            trans.commit();
        }
        else {
            Logger.error(LOG_TAG, "This resolver do not support table list for '" + tableName + "'");
            // With no list to show, the navigator resumes the section at once.
            formManager.resumeSection();
        }
        return false;
    }

    @Override
    public void onPhotoProcessed(PhotoProcessor.ProcessingResult result) {
        // Writes the processed file path into the row recorded by takePhoto or pickPhoto; the
        // pending state is cleared even when no section fragment exists.
        if (sectionFragment != null) {
            String path = result.uri.getPath();
            NormalSectionFragment fragment = (NormalSectionFragment)sectionFragment;
            fragment.adapter.setTextValue(path, pendingPosition);
        }
        photoUri = null;
        pendingPosition = -1;
    }

    @Override
    public void bindData(TypedBitSetList data) {
        // showError reaches this through the navigator's listener, which onCreate sets to this
        // fragment; a section fragment must exist.
        FormSectionFragment fragment = this.sectionFragment;
        fragment.bindData(data);
    }

    @Override
    public void takePhoto(String requestId, int rowIdx) {
        // The photoUri set by prepareImageFile is the camera target. Permission is checked with
        // request code 1, which onRequestPermissionsResult handles by launching the camera with
        // the same photoUri.
        pendingPosition = rowIdx;
        prepareImageFile(requestId);
        if (checkOrRequestPermission(Manifest.permission.CAMERA, 1))
            MobileFormsUtils.dispatchTakePictureIntent(this, new File(photoUri.getPath()), opMask | 0xa);
    }

    @Override
    public void pickPhoto(String suggestedName, int rowIdx) {
        pendingPosition = rowIdx;
        prepareImageFile(suggestedName);
        // Uses the same request code as the camera, so onActivityResult handles both, and the
        // picked image's URI takes the place of photoUri there.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, opMask | 0xa);
    }

    @Override
    public void onValueSet(String requestId, int rowIdx) {
        // Ignored while a photo request is pending. A dialog already shown under the tag is
        // removed first so only one is open, and request code 1 ties the dialog to this fragment.
        if (pendingPosition != -1) {
            return;
        }
        FragmentManager root = getFragmentManager();
        Fragment fragment = root.findFragmentByTag("AddPhotoSourceDialog");
        if (fragment != null) {
            FragmentTransaction trans = root.beginTransaction();
            trans.remove(fragment);
            trans.commit();
        }
        PhotoSourceDialog dialog = PhotoSourceDialog.newInstance(requestId, rowIdx);
        dialog.setTargetFragment(this, 1);
        dialog.show(root, "AddPhotoSourceDialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetches the form only while the navigator status is Ready, using opMask | 0xd, the code
        // handleAction treats as a form result.
        if ("Ready".equals(formManager.status)) {
            Logger.warning(LOG_TAG, "selectedMobileFormCode is null");
            String code = formCode;
            fetchData(true, opMask | 0xd, code, formId);
        }
    }

    @Override
    public void onActivityResult(int code, int resultCode, Intent data) {
        // Delegate to embedded form
        if (code == (opMask | 9) && pendingFragment != null) {
            pendingFragment.onActivityResult(code, resultCode, data);
            return;
        }
        // Camera and gallery results share opMask | 0xa.
        if (code == (opMask | 0xa)) {
            if (resultCode != Activity.RESULT_OK) {
                // Ensure it is tidy when we failed
                photoUri = null;
                pendingPosition = -1;
            }
            else {
                // note a null data will be returned if provided URI was used...
                Uri newPhoto = photoUri;
                if (data != null && data.getData() != null) {
                    newPhoto = data.getData();
                }

                AppConfig config = (AppConfig) Objects.requireNonNull(getContext()).getApplicationContext();
                // The size limits come from app config, so the application context must be an
                // AppConfig.
                int maxWidth = config.getConfigInt("MFPHOTOMAXWIDTH", null);
                int maxHeight = config.getConfigInt("MFPHOTOMAXHEIGHT", null);
                ResizeOptions options = new ResizeOptions(maxWidth, maxHeight, false, false);
                AppUtilsKt.checkNotNull(newPhoto);
                int pos = pendingPosition;
                // When the result URI differs from the prepared one, as after a gallery pick, the
                // prepared photoUri goes into the request as delete; a camera result that used
                // photoUri passes null.
                Uri delete = newPhoto != photoUri ? photoUri : null;
                PhotoProcessor photoProcessor = photoDelegate;
                PhotoProcessor.ProcessingRequest request = new PhotoProcessor.ProcessingRequest(newPhoto, code, pos, delete, options);
                PhotoProcessor.ProcessingFragment delegate = photoProcessor.delegate;
                Context context = delegate.getActivity().getApplicationContext();
                // The request's options are used unless they are the DEFAULT instance and the
                // processing fragment holds its own options from onCreate.
                ResizeOptions whichOptions = request.options == ResizeOptions.DEFAULT && delegate.options != null
                                             ? delegate.options : request.options;
                CallbackProcessingTask processingTask = new CallbackProcessingTask(delegate, context, whichOptions);
                // The task is built with the processing fragment and run on its shared executor.
                processingTask.executeOnExecutor(PhotoProcessor.ProcessingFragment.executor, request);
            }
            return;
        }
    }

    /**
     * An empty title falls back to a default photo file from host; otherwise the title is used as
     * a file path. photoUri is set as a side effect, and the camera launches in takePhoto and
     * onRequestPermissionsResult read it.
     */
    public final File prepareImageFile(String title) {
        File file;
        if (TextUtils.isEmpty(title)) {
            file = AppUtilsKt.createPhotoFileOrDefault(host);
        }
        else {
            file = new File(title);
        }
        photoUri = Uri.fromFile(file);
        return file;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Without a FormGateway host, formsResolver keeps its current value, by default the
        // DummyFormResolver, and only an error is logged.
        if (activity instanceof FormGateway) {
            formsResolver = (FormGateway)activity;
        }
        else {
            Logger.error(LOG_TAG, StringUtils.newBuilder("Parent activity ").append(activity.getLocalClassName()).append(" should implement MobileFormsResolver").toString());
        }
    }

    @Override
    public void onAttachFragment(Fragment f) {
        // Runs for each attached child section fragment, including ones the fragment manager
        // recreates, and gives it the navigator as sectionData; formManager must already exist.
        if (f instanceof FormSectionFragment) {
            sectionFragment = (FormSectionFragment)f;
            sectionFragment.sectionData = formManager;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        /*
        Prepare form specific logic.
         */
        if (savedInstanceState != null) {
            // The navigator is restored or created before super.onCreate, which can restore child
            // fragments that reach onAttachFragment.
            formManager = savedInstanceState.getParcelable(ARG_MANAGER);
        }
        if (formManager == null)
            formManager = new FormNavigator();
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments must come from createArguments; a null bundle would throw here.
        formCode = args.getString(ARG_CODE);
        opMask = args.getInt(ARG_OP_MASK);
        formLink = args.getParcelable(ARG_FORM_LINK);
        formId = args.getString(ARG_FORM_ID);
        displayConfig = args.getParcelable(ARG_DISPLAY_CONFIG);

        ResizeOptions options = args.getParcelable(ARG_RESIZE_OPTS);

        /*
        Restore a pending photo request from the saved state.
         */
        if (savedInstanceState != null) {
            // Restores a photo request that was in progress when state was saved, so its activity
            // result still lands on the right row.
            pendingPosition = savedInstanceState.getInt(ARG_PENDING_POS, -1);
            photoUri = savedInstanceState.getParcelable(ARG_SOURCE_URI);
        }

        /*
        Initialise the resource managers and the processing delegate.
         */
        FormNavigator manager = this.formManager;
        // Makes this fragment both the navigator's listener and its service, and gives the
        // navigator the display config as form state.
        manager.listener = this;
        manager.service = this;
        manager.formState = displayConfig;
        photoDelegate = new PhotoProcessor(this);
        PhotoProcessor photoHandler = photoDelegate;
        if (options == null) {
            Logger.error("PhotoProcessingDelegate", "Configuration is null, using the default");
        }
        else {
            PhotoProcessor.ProcessingFragment delegate = photoHandler.delegate;
            delegate.options = options;
            // Location tracking is needed only when crop and upscale are both on. A change is
            // stored, and tracking that turns on while the processing fragment is resumed starts
            // location updates at once.
            boolean geoRequired = options.cropEnabled && options.upscale;
            if (delegate.locationTracking != geoRequired) {
                delegate.locationTracking = geoRequired;
                if (delegate.isResumed() && delegate.locationTracking) {
                    LocationService.startLocationUpdates(delegate.getContext());
                }
            }
        }

        PhotoProcessor.ProcessingFragment delegate = photoDelegate.delegate;
        // The processing fragment refers back through a weak reference, so it does not keep this
        // fragment alive.
        delegate.listener = new WeakReference<>(this);

        /*
        Handle previous fragments.
         */
        Logger.debug();
        FragmentManager fm = getChildFragmentManager();
        fm.findFragmentByTag("tablelinkedit");
        // References to child fragments restored by the fragment manager are picked up by tag.
        tableListFragment = (FormSectionBase) fm.findFragmentByTag("tablelist");
        pendingFragment = fm.findFragmentByTag("tablelinkphotos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.mobile_forms_container, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity as resolver once detached.
        formsResolver = new DummyFormResolver();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        if (code == 1) {
            // Request code 1 matches takePhoto. A grant launches the camera with the prepared
            // photoUri; a denial or an empty result clears the pending photo.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                MobileFormsUtils.dispatchTakePictureIntent(this, new File(photoUri.getPath()), opMask | 0xa);
            }
            else {
                pendingPosition = -1;
                photoUri = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three values are read back in onCreate.
        outState.putInt(ARG_PENDING_POS, pendingPosition);
        outState.putParcelable(ARG_SOURCE_URI, photoUri);
        outState.putParcelable(ARG_MANAGER, formManager);
    }

    /**
     * Builds the arguments bundle for the fragment.
     */
    public static Bundle createArguments(int opMask, String formCode, FormLink formLink, String formId, FormConfig config, ResizeOptions options) {

        // An empty formId is replaced with a random UUID, so each new form gets its own id; the
        // navigator and pending photo keys are set only by onSaveInstanceState.
        if (TextUtils.isEmpty(formId))
            formId = UUID.randomUUID().toString();

        Bundle args = new Bundle();
        args.putString(ARG_CODE, formCode);
        args.putString(ARG_FORM_ID, formId);
        args.putInt(ARG_OP_MASK, opMask);
        args.putParcelable(ARG_FORM_LINK, formLink);
        args.putBoolean(ARG_FROM_TABLE_LIST, false);
        args.putParcelable(ARG_DISPLAY_CONFIG, config);
        args.putParcelable(ARG_RESIZE_OPTS, options);
        return args;
    }

    /**
     * Loads the linked rows of a Select or SingleRow table section. isSectionAvailable posts it to
     * the view's queue, so it runs on the main thread after that call. Each row becomes a FormData
     * context, e.g. three cursor rows give three contexts, and these replace the navigator's
     * contexts before the section reloads.
     */
    public class DatabaseLinkTask implements Runnable {

        public final FormSection section;

        public DatabaseLinkTask(FormSection section) {
            this.section = section;
        }

        @Override
        public void run() {
            List docs = queryLinkRows(FormFragment.this, section);
            List<FormData> links = wrapForms(FormFragment.this, docs, section.table);
            FormNavigator manager = formManager;
            AppUtilsKt.checkNotNull(links);
            manager.contexts = new ArrayList<>();
            manager.contexts.addAll(links);
            formManager.reloadSection();
        }
    }

    /**
     * Builds one FormData per row, in order, the same way onFieldsLoaded does for one row; the
     * resolver's session must be a DatabaseFormDataSource.
     */
    private static List<FormData> wrapForms(FormFragment fragment, List<FormIdentity> rows, String database) {
        List<FormData> forms = new ArrayList<>(rows.size());
        for (FormIdentity row : rows) {
            FormLink link = new FormLink(database, row.getFormCode(), row.getFormName(), row.getStatusCode());
            FormRef session = fragment.formsResolver.getSession();
            FormNavigator navigator = fragment.formManager;
            String navFormId = navigator.formId;
            String formId = fragment.formId;
            FormDatabaseLink record = ((MobileFormResolver.DatabaseFormDataSource) session).loadForm(navFormId, link, formId);
            FormData context = ((MobileFormResolver.DatabaseFormDataSource) session).wrapForm(record);
            if (row instanceof PropertyMap) {
                context.putVariables(((PropertyMap) row).getAttributes());
            }
            String message = "New database link: " + record;
            Logger.debug();
            forms.add(context);
        }
        return forms;
    }

    /**
     * Returns the rows read from the data source's cursor for the section's table, or an empty
     * list when the cursor or row reader is null. The reader must be a FormFieldCursorReader, and
     * the cursor is closed in finally even if reading a row throws.
     */
    public static List queryLinkRows(FormFragment fragment, FormSection section) {
        List docs = new ArrayList();
        String table = section.table;
        FormRef session = fragment.formsResolver.getSession();
        String navFormId = fragment.formManager.formId;
        FormLink link = fragment.formLink;
        String formId = fragment.formId;
        int sequence = section.sequence;
        Cursor cursor = ((MobileFormResolver.DatabaseFormDataSource) session).queryForms(navFormId, link, formId, sequence, table);
        DocumentRef reader = fragment.formsResolver.findDocument(fragment.formManager.formId, table, fragment.formId);
        try {
            if (cursor != null && reader != null) {
                while (cursor.moveToNext()) {
                    FormFieldRow.FormFieldCursorReader rowReader = (FormFieldRow.FormFieldCursorReader) reader;
                    docs.add(rowReader.read(cursor));
                }
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return docs;
    }
}
