/*
 * Tracks where the user is within a multi-section form and moves between sections. loadSection
 * does most of the work: it ends the form, returns to a pending maintenance table, keeps a back
 * history, and binds FormData contexts to a table section's fields before asking the listener to
 * redraw. loadSectionById, resetForm and saveSection hand fetching and submitting to the service,
 * cast to FormFragment, while handleSectionChange and goBack choose the target id. The fields
 * status, loading, contexts, pendingSectionId and history are shared by these calls, and most of
 * the state is written to and rebuilt from a Parcel.
 */
package app.forms.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.form.model.FormConfig;
import app.form.model.FormData;
import app.form.model.FormField;
import app.form.model.FormSection;
import app.form.model.ResponseImageList;
import app.form.model.NormalSectionResponseLink;
import app.form.model.ViewOptions;
import app.forms.activity.FormFragment;
import app.support.AppUtilsKt;
import app.logging.Logger;
import app.forms.util.MobileFormsUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class FormNavigator implements Parcelable {
    public FormConfig formState = FormConfig.DEFAULT;
    /**
     * When true, the next loadSection that changes section skips the history push, and the flag is
     * then cleared.
     */
    public boolean skipNextPush = false;
    public boolean loading;
    /**
     * Set here only to "Ready", "Displaying" or "Finished"; "Started" is tested but not set in
     * this class.
     */
    public String status;

    public String formId;
    public FormSection currentSection;
    public int currentSectionId;
    /**
     * Sequence of the maintenance table to return to; 0 means none. goBack loads it and then
     * resets it to 0.
     */
    public int pendingSectionId;
    /**
     * The first section found with flagged answers, set by handleSectionChange only while this is
     * 0.
     */
    public int savedSectionId;
    /**
     * Previous section ids, with the most recent at the head.
     */
    public Deque<Integer> history;

    /**
     * Data records for the current table. Null means none are loaded, which is what hasContexts
     * tests, so an empty list still counts as present.
     */
    public List<FormData> contexts;
    public ViewOptions form;

    public FormViewCallbacks listener;
    public FormServiceHandle service;

    public FormNavigator() {
        status = "Ready";
        currentSection = null;
        currentSectionId = 0;
        pendingSectionId = 0;
        savedSectionId = 0;
        loading = false;
        history = new ArrayDeque<>();
    }

    public final FormData getCurrentContext() {
        return MobileFormsUtils.firstOrNull(contexts);
    }

    public final boolean hasContexts() {
        return contexts != null;
    }

    public void loadSection(FormSection newSection) {
        String loadingMessage = "Loading new section " + newSection;
        Logger.trace();
        String contextMessage = "CurrentContext = " + getCurrentContext();

        String oldState = status;

        // A null section covers three cases. If the form is already "Finished", only the listener
        // is told. With no current section or a maintenance table, the navigator returns to the
        // pending table if contexts exist, or else warns that the start section is missing.
        // Otherwise the form has ended, so contexts are dropped and status becomes "Finished".
        if (newSection == null) {
            if ("Finished".equals(oldState)) {
                loading = false;
                listener.onFormFinished();
            } else if (currentSection == null || currentSection.isMaintenanceTable()) {
                if (hasContexts() && pendingSectionId != 0) {
                    goBack();
                } else {
                    Logger.warn("MobileFormManager", "Form missing start section");

                    loading = false;
                    listener.onFormFinished();
                }
            } else {
                contexts = null;

                if (status != "Finished") {
                    Logger.trace();
                    status = "Finished";
                }

                loading = false;

                listener.onFormFinished();
            }
        } else {
            boolean limitedContexts = !newSection.isTable();

            // Leaving a maintenance table for a non-table section while contexts are still loaded
            // returns to that table instead.
            if (hasContexts() && limitedContexts && pendingSectionId != 0) {
                goBack();
            } else {
                // The push happens only on a real change that is not suppressed; the first id 0
                // and moves into a start section are not pushed. For example, with history [5] and
                // current 5, a move to 7 only warns "Duplicated"; with current 3, history becomes
                // [3, 5].
                if (currentSectionId != newSection.sequence &&
                        !skipNextPush) {
                    if (currentSectionId != 0 && !newSection.startSection) {
                        Integer first = history.isEmpty() ? null : history.peek();

                        if (first == null || first.intValue() != currentSectionId) {
                            history.push(currentSectionId);
                        } else {
                            Logger.warn("MobileFormManager", "Duplicated");
                        }
                    }

                    String historyMessage = "History = " + history;
                    Logger.trace();
                } else {
                    skipNextPush = false;
                }

                // A non-table section is shown directly when no contexts exist. If contexts exist,
                // they are dropped and the section is fetched again by id.
                if (limitedContexts) {
                    if (!hasContexts()) {
                        newSection.resetPages(null);

                        pendingSectionId = 0;
                        currentSection = newSection;

                        listener.refreshView();

                        if (status != "Displaying") {
                            Logger.trace();
                            status = "Displaying";
                        }
                        loading = false;
                    } else {
                        contexts = null;
                        loadSectionById(newSection.sequence);
                    }
                } else {
                    boolean reloadContexts = !hasContexts();
                    boolean resetPages = newSection.pages == null && newSection.isTable();

                    if (reloadContexts) {
                        showSection(newSection);
                    } else if (resetPages) {
                        // A maintenance table of the same type as the current one is rebuilt from
                        // the first context alone.
                        boolean canReloadSection = newSection.tableType.equalsIgnoreCase(currentSection.tableType)
                                && newSection.isMaintenanceTable();

                        if (canReloadSection) {
                            newSection.resetPages(getCurrentContext());

                            currentSection = newSection;
                            listener.refreshView();

                            if (status != "Displaying") {
                                Logger.trace();
                                status = "Displaying";
                            }

                            loading = false;
                        } else if (!AppUtilsKt.isSameOrEqual(currentSection, newSection)) {
                            showSection(newSection);
                        } else {
                            // The same table again: the fields are split into equal blocks, one
                            // per context.
                            if (contexts == null) {
                                newSection.pages = null;
                            } else {
                                newSection.pages = new ArrayList<>();
                                newSection.pages.addAll(contexts);

                                int fieldPosition = 0;
                                int size = newSection.fields.size();

                                // Fields per context, by integer division. For example, 10 fields
                                // and 3 contexts give 3 each, so indexes 0 to 8 are bound and
                                // field 9 keeps its old data.
                                newSection.currentPage = newSection.pages.size() == 0 ? 0 : (size / newSection.pages.size());

                                // Each context gets the next block of currentPage fields
                                for (final FormData context : newSection.pages) {
                                    for (int i = 0; i < newSection.currentPage; i++) {
                                        FormField f = newSection.fields.get(fieldPosition + i);
                                        f.setFormData(context);
                                    }

                                    fieldPosition += newSection.currentPage;
                                }
                            }

                            currentSection = newSection;
                            listener.refreshView();

                            if (status != "Displaying") {
                                Logger.trace();
                                status = "Displaying";
                            }

                            loading = false;
                        }
                    }

                    // The first maintenance table entered becomes the return target for goBack.
                    if (pendingSectionId == 0 && newSection.isMaintenanceTable()) {
                        pendingSectionId = newSection.sequence;
                    }
                }

                // This runs on every non-goBack path, even when showSection was refused, so the
                // current id and section still move to the new one.
                int newSectionId = newSection.sequence;
                currentSectionId = newSectionId;
                currentSection = newSection;

                listener.onSectionChanged(newSectionId, newSection.title, newSection.isTable());
            }
        }
    }

    public final void loadSectionById(int targetSectionId) {
        // Cleared again by the display paths of loadSection, by showSection, or by resumeSection.
        loading = true;

        Logger.trace();

        // Outside the "Started" state, a target of 0 means there is no next section and is handled
        // as the end of the form.
        boolean firstUse = "Started".equals(status) || targetSectionId != 0;

        if (!firstUse) {
            loadSection(null);
        } else {
            // Moving away from an ordinary section drops its contexts. Moving away from a
            // maintenance table keeps them, so their orders are sent with the fetch.
            if (currentSectionId != targetSectionId && currentSection != null
                    && !currentSection.isMaintenanceTable()) {
                contexts = null;
            }

            boolean hasEmptyIdentity;
            ArrayList<Integer> ids = new ArrayList<>();

            // For example, contexts with orders 2 and 4 send [2, 4]; with no contexts a single 0
            // is sent.
            if (contexts != null) {
                for (FormData context : contexts) {
                    ids.add(context.databaseLink.order);
                }
            }

            hasEmptyIdentity = ids.isEmpty();
            if (hasEmptyIdentity) {
                ids.add(0);
            }

            String contextMessage = "We have a current context linked to table in orders " + ids;

            // The service must be a FormFragment, otherwise this cast throws ClassCastException.
            FormFragment fragment = (FormFragment) this.service;
            String formId = this.formId;
            fragment.fetchData(false, fragment.opMask | 3, fragment.formId, formId, ids, targetSectionId);
        }
    }

    public void resetForm() {
        Logger.trace();

        // Drops the pending table and contexts before the refresh, so the refetch of the current
        // section starts without them.
        pendingSectionId = 0;
        contexts = null;

        listener.refreshForm();

        FormFragment fragment = (FormFragment) this.service;
        fragment.fetchData(false, fragment.opMask | 5, formId, currentSectionId, fragment.formId);
    }

    public final void handleSectionChange() {
        int targetSectionId;

        // True when a field of the section holds a flagged answer. In that case the first such section
        // is kept in savedSectionId until it is cleared elsewhere.
        boolean hasFlaggedAnswers = currentSection.hasInvalidFields();

        if (hasFlaggedAnswers) {
            if (savedSectionId == 0) {
                savedSectionId = currentSection.sequence;
            }

            // findIndex picks the next section id, given whether flagged answers are present.
            targetSectionId = form.findIndex(currentSection.sequence, true);
            Logger.trace();
        } else {
            targetSectionId = form.findIndex(currentSection.sequence, false);
            Logger.trace();
        }
        Logger.trace();

        // The listener can veto the move, in which case loading is not started.
        if (listener.isSectionAllowed(currentSection.sequence, targetSectionId, hasFlaggedAnswers)) {
            loadSectionById(targetSectionId);
        }
    }

    public final void goBack() {
        Logger.trace();

        // With contexts gone, loadSectionById sends the single order 0.
        contexts = null;

        final int targetSectionId = pendingSectionId;
        final Deque<Integer> history = this.history;

        // Pops every copy of the target at the head, so returning does not leave it there. For
        // example, [8, 8, 3] with pending 8 becomes [3].
        while (!history.isEmpty()) {
            Integer top = history.peek();
            if (top != null && top.intValue() == targetSectionId) {
                history.pop();
            } else break;
        }
        // If no table is pending this loads id 0, which outside "Started" ends the form.
        loadSectionById(pendingSectionId);
        pendingSectionId = 0;
    }

    public void reloadSection() {
        // The section is kept only when the id matches, its root page is the current context by
        // reference, and its pages are set; otherwise it is fetched again.
        boolean sectionReset = currentSection == null || currentSectionId != currentSection.sequence || getCurrentContext() != currentSection.getRootPage() || currentSection.pages == null;

        if (!sectionReset) {
            loading = false;
        } else {
            Logger.trace();
            loadSectionById(currentSectionId);
        }

    }

    public final void showSection(FormSection section) {
        // If the listener refuses, nothing changes here and loading keeps its value.
        boolean available = listener.isSectionAvailable(section);
        if (available) {
            // An equal section gets onSectionSaved instead of a full refresh.
            boolean samePageFromSection = section.equals(currentSection);
            currentSection = section;

            if (samePageFromSection) {
                listener.onSectionSaved();
            } else {
                listener.refreshView();
            }

            if (status != "Displaying") {
                Logger.trace();
                status = "Displaying";
            }
            loading = false;
        }
    }

    /**
     * Lets navigation go on while a section is not shown by the navigator itself (a table list
     * was closed, or none could be shown): the loading state set by loadSectionById is cleared.
     */
    public void resumeSection() {
        if (status != "Displaying") {
            Logger.trace();
            status = "Displaying";
        }
        loading = false;
    }

    /**
     * Saves the current section's fields first, then its workflow answers and extra photos
     * under a reference. With no current section this only traces.
     */
    public void saveSection() {
        FormSection section = this.currentSection;
        if (section != null) {
            FormFragment fragment = (FormFragment) this.service;
            String formId = this.formId;

            String message = "Saving section " + section;
            Logger.trace();

            // Only the visible fields are submitted.
            List<FormField> fields = section.getVisibleFields();
            fragment.submitToComm(fragment.opMask | 7, formId, fragment.formId, fields);

            NormalSectionResponseLink reference = new NormalSectionResponseLink(formId, fragment.formId, section.sequence);
            // A read-only view of answers, not a copy, so later changes to section.workflowOrder show
            // through.
            Map answers = Collections.unmodifiableMap(section.workflowOrder);
            // Extra photos are passed as the section holds them, keyed by Integer.
            Map<Integer, ResponseImageList> tableRecords = section.extraPhotos;
            fragment.submitToComm(fragment.opMask | 0xe, reference, answers, tableRecords);
        } else {
            Logger.trace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly; changing
        // one means changing the other.
        dest.writeString(status);
        dest.writeString(formId);
        dest.writeParcelable(currentSection, flags);

        dest.writeInt(currentSectionId);
        dest.writeTypedList(contexts);

        dest.writeInt(pendingSectionId);
        dest.writeInt(savedSectionId);

        dest.writeByte((byte) (skipNextPush ? 1 : 0));
        dest.writeByte((byte) (loading ? 1 : 0));

        // History is written as a list from head to tail, and new ArrayDeque(list) restores the
        // same order.
        ArrayList<Integer> list = new ArrayList<>(history);
        dest.writeList(list);

        dest.writeParcelable(form, flags);
    }

    /**
     * listener, service and formState are not parcelled. After restoring, formState is DEFAULT,
     * and listener and service are null until they are set again.
     */
    private FormNavigator(Parcel in) {
        this();

        status = in.readString();
        formId = in.readString();
        currentSection = in.readParcelable(FormSection.class.getClassLoader());

        currentSectionId = in.readInt();
        // writeTypedList writes a marker for null, so a null contexts list comes back null rather
        // than empty.
        contexts = in.createTypedArrayList(FormData.CREATOR);

        pendingSectionId = in.readInt();
        savedSectionId = in.readInt();

        skipNextPush = in.readByte() > 0;
        loading = in.readByte() > 0;

        ArrayList<Integer> list = new ArrayList<>();
        in.readList(list, Integer.class.getClassLoader());

        history = new ArrayDeque<>(list);
        form = in.readParcelable(ViewOptions.class.getClassLoader());
    }

    public static final Parcelable.Creator<FormNavigator> CREATOR = new Parcelable.Creator<FormNavigator>() {
        @Override
        public FormNavigator createFromParcel(Parcel source) {
            return new FormNavigator(source);
        }

        @Override
        public FormNavigator[] newArray(int size) {
            return new FormNavigator[size];
        }
    };
}
