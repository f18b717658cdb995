/*
 * Gives code in package app the view ids of the inspection screens, with each field reading its
 * value from the field of the same name in com.belroren.mcare.R.id. Because each line names that
 * resource directly, renaming or removing an id in the resources breaks compilation here until the
 * matching line is changed too. The class holds no state.
 */
package app;

/**
 * View ids of the inspection screens: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class ViewIds {

    /**
     * Fields are kept in alphabetical order by name, so a new id should go in its sorted place,
     * where a missing or duplicated alias is easy to spot.
     */
    public static final int amountOfIssues = com.belroren.mcare.R.id.amountOfIssues;
    public static final int cardsRecyclerView = com.belroren.mcare.R.id.cardsRecyclerView;
    public static final int cardsSummaryRecyclerView = com.belroren.mcare.R.id.cardsSummaryRecyclerView;
    public static final int description = com.belroren.mcare.R.id.description;
    public static final int details = com.belroren.mcare.R.id.details;
    public static final int entries_amount = com.belroren.mcare.R.id.entries_amount;
    /**
     * The history ids form one group by their prefix. Each must be declared in some resource, or
     * this line will not compile.
     */
    public static final int historyDetailsDescription = com.belroren.mcare.R.id.historyDetailsDescription;
    public static final int historyIssueCallPriority = com.belroren.mcare.R.id.historyIssueCallPriority;
    public static final int historyIssueCallReference = com.belroren.mcare.R.id.historyIssueCallReference;
    public static final int historyIssueCat = com.belroren.mcare.R.id.historyIssueCat;
    public static final int historyIssueDate = com.belroren.mcare.R.id.historyIssueDate;
    public static final int historyIssueDescription = com.belroren.mcare.R.id.historyIssueDescription;
    public static final int historyIssueItemStatus = com.belroren.mcare.R.id.historyIssueItemStatus;
    public static final int historyIssueLoc = com.belroren.mcare.R.id.historyIssueLoc;
    public static final int historyIssueNotes = com.belroren.mcare.R.id.historyIssueNotes;
    public static final int historyIssueReference = com.belroren.mcare.R.id.historyIssueReference;
    public static final int historyIssueSubCat = com.belroren.mcare.R.id.historyIssueSubCat;
    public static final int historyIssueSubLoc = com.belroren.mcare.R.id.historyIssueSubLoc;
    public static final int itemsAmount = com.belroren.mcare.R.id.itemsAmount;
    public static final int locationSubHeaderTextView = com.belroren.mcare.R.id.locationSubHeaderTextView;
    public static final int locationsFilterGroup = com.belroren.mcare.R.id.locationsFilterGroup;
    public static final int mcm_activity_toolbar = com.belroren.mcare.R.id.mcm_activity_toolbar;
    public static final int naSwitch = com.belroren.mcare.R.id.naSwitch;
    public static final int naSwitchLabel = com.belroren.mcare.R.id.naSwitchLabel;
    /**
     * The summary ids form a second group. summaryIssueSubLocRow has its own id, distinct from
     * summaryIssueSubLoc, so the two are looked up separately.
     */
    public static final int summaryIssueDescription = com.belroren.mcare.R.id.summaryIssueDescription;
    public static final int summaryIssueLoc = com.belroren.mcare.R.id.summaryIssueLoc;
    public static final int summaryIssueNotes = com.belroren.mcare.R.id.summaryIssueNotes;
    public static final int summaryIssueReference = com.belroren.mcare.R.id.summaryIssueReference;
    public static final int summaryIssueStatus = com.belroren.mcare.R.id.summaryIssueStatus;
    public static final int summaryIssueSubLoc = com.belroren.mcare.R.id.summaryIssueSubLoc;
    public static final int summaryIssueSubLocRow = com.belroren.mcare.R.id.summaryIssueSubLocRow;
    public static final int summaryPhotosAmount = com.belroren.mcare.R.id.summaryPhotosAmount;

    /**
     * A private constructor keeps this a holder of constants that other classes cannot
     * instantiate.
     */
    private ViewIds() {
    }
}
