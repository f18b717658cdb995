/*
 * Base of the form section screens: newInstance picks a subclass from the section's table type and
 * packs its inputs into an argument bundle, which onCreate unpacks again. onViewCreated looks up
 * the title and footer buttons that updateTitle and updateButtons later drive, and onResume
 * refreshes the title. The parent fragment becomes the callback while attached; before onAttach
 * and after onDetach the shared emptyCallback stands in, so button clicks never need a null check.
 * Subclasses supply bindData to show refreshed results.
 */
package app.forms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.base.ui.ViewHostFragment;
import app.form.model.FormConfig;
import app.form.model.FormLink;
import app.form.model.FormSection;
import app.form.model.TypedBitSetList;
import app.forms.data.EmptyFormSectionCallback;
import app.forms.data.FormNavigator;
import app.forms.data.FormViewCallbacks;
import app.forms.section.SectionAdapter;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.res.StringIds;

/**
 * Base form fragments. The sub types of this base correspond to the section types {@link FormSection}.
 * Each type has it's different view and layout in which either a single form or more than one forms are displayed.
 */
abstract public class FormSectionFragment extends ViewHostFragment implements SectionAdapter.SectionListener, View.OnClickListener {

    /**
     * Shared do-nothing callback, used whenever no parent fragment is attached.
     */
    public final static EmptyFormSectionCallback emptyCallback = new EmptyFormSectionCallback();

    //Arguments
    public FormConfig displayConfig;
    public String formId;
    public FormSection formSection;
    public FormLink formLink;
    public FormNavigator sectionData;
    public FormViewCallbacks callback = emptyCallback;

    public TextView titleView;
    public Button nextButton;
    public Button previousButton;

    /**
     * Factory method to create the form fragment specific instance.
     *
     * @param type specific form fragment type
     * @return specific fragment instance suited to render the given form fragment
     */
    public static FormSectionFragment newInstance(FormConfig displayConfig, @NonNull FormSection type,
            @Nullable FormLink link, String keyN) {

        final FormSectionFragment fragment;
        // "Select" gives a SelectSectionFragment, "SingleRow" a GridSectionFragment, and any other
        // value, "Maintenance" included, a NormalSectionFragment.
        switch (type.tableType) {
            case "Select":
                fragment = new SelectSectionFragment();
                break;
            case "SingleRow":
                fragment = new GridSectionFragment();
                break;
            case "Maintenance":
            default:
                fragment = new NormalSectionFragment();
        }
        fragment.setArguments(createArguments(displayConfig, type, link, keyN));
        return fragment;
    }

    /**
     * The keys written here must match the ones read back in onCreate; the link may be null.
     */
    public static Bundle createArguments(FormConfig displayConfig, @NonNull FormSection type, @Nullable FormLink link, String keyN) {
        Bundle b = new Bundle();
        b.putParcelable("displayConfig", displayConfig);
        b.putParcelable("fs", type);
        b.putParcelable("fl", link);
        b.putString("fid", keyN);
        return b;
    }

    abstract public void bindData(TypedBitSetList result);

    /**
     * Needs nextButton, previousButton and sectionData to be set, and the buttons are only bound
     * when displayConfig.showButtons is true. Previous becomes INVISIBLE rather than GONE on the
     * start section, so the footer keeps its layout.
     */
    public void updateButtons() {
        previousButton.setVisibility(formSection != null && !formSection.startSection ? View.VISIBLE : View.INVISIBLE);

        // canFinish is true when the form reports the current section id visible for the section's
        // invalid-field state; in a read-only config that hides Next, otherwise Next is relabelled
        // as complete.
        final boolean canFinish = formSection != null && sectionData.form != null
                && sectionData.form.isVisible(sectionData.currentSectionId, formSection.hasInvalidFields());

        if (canFinish && displayConfig.readOnly) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(canFinish ? StringIds.mobile_forms_complete : StringIds.mobile_forms_next);
        }
    }

    /**
     * Set the appropriate title based on configuration and form section value.
     */
    public void updateTitle() {
        // The title shows only if the config asks for it and a section is known; titleView may be
        // null if the inflated layout lacks the id.
        if (displayConfig.showTitle && formSection != null && titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(formSection.title);
        } else if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment target = getParentFragment();
        // Only a parent fragment is used as callback; an activity host leaves emptyCallback in
        // place and only logs.
        if (target != null && target instanceof FormViewCallbacks) {
            callback = (FormViewCallbacks) target;
        } else {
            Logger.error("SectionFragment", "Parent fragment should implement FormSectionCallBack");
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Next forwards to callback.showError and Previous to callback.showLoading; with
        // emptyCallback both do nothing.
        if (id == IdRes.mobile_form_section_next) {
            callback.showError();
        } else if (id == IdRes.mobile_form_section_previous) {
            callback.showLoading();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace();
        Bundle b = getArguments();
        displayConfig = b.getParcelable("displayConfig");
        formSection = b.getParcelable("fs");
        formLink = b.getParcelable("fl");
        formId = b.getString("fid");
        // On a fresh start the section comes from the arguments; when restoring, it is taken from
        // sectionData.currentSection, so sectionData must already be assigned by then.
        if (savedInstanceState == null) {
            formSection = b.getParcelable("fs");
        } else {
            formSection = sectionData.currentSection;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.mobile_forms_section, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the reference to the old parent so later calls go to the no-op callback.
        callback = emptyCallback;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
    }

    /**
     * Subclasses must call super, since the button and title fields they rely on are bound here.
     */
    @CallSuper
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View buttonFrame = view.findViewById(IdRes.mobile_form_section_footer);
        // Without buttons the whole footer is hidden and both button fields stay null.
        if (displayConfig.showButtons) {
            nextButton = (Button) view.findViewById(IdRes.mobile_form_section_next);
            previousButton = (Button) view.findViewById(IdRes.mobile_form_section_previous);
            nextButton.setOnClickListener(this);
            previousButton.setOnClickListener(this);
        } else {
            buttonFrame.setVisibility(View.GONE);
        }
        titleView = (TextView) view.findViewById(IdRes.mobile_form_section_title);

        //focus listener on the base layout that forces the keyboard to hide
        view.setOnFocusChangeListener(focusListener);
    }

    /**
     * Runs on both gaining and losing focus of the root view, hiding the soft keyboard each time.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            MobileFormsUtils.hideKeyboard(view.getContext(), view, true);
        }
    };
}
