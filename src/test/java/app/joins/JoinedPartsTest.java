package app.joins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.DialogManager;
import app.comm.session.SaveDataExecutor;
import app.inspection.actions.IssueSummaryFragment;
import app.photo.PhotoListTest;
import app.model.SearchCriteria;
import app.resources.IdRes;
import app.sync.VisitDatabase;

import c.k.b.e.photolist.InspectionItemsFragment;

import com.belroren.mcare.activity.SummaryAndSignActivity;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcare.inspection.items.InspectionItemsActivity;
import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mcommons.mforms.ui.issues.AddEditIssueActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import search.ui.SearchFilterFragment;
import testsupport.Session;
import testsupport.StandIn;

/** Parts of the first commit that nothing reached before, driven through the screens that now use them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class JoinedPartsTest {

    /** The first item's description in the items list, once the list shows both KITCH items. */
    private static String firstItem(InspectionItemsFragment items) {
        ListView list = items.getView().findViewById(com.belroren.mcare.R.id.inspection_items_list);
        if (list.getAdapter() == null || list.getAdapter().getCount() < 2) {
            return null;
        }
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        return row.getString(row.getColumnIndexOrThrow("hii_desc"));
    }

    private static InspectionItemsFragment openItems() {
        InspectionItemsActivity activity = Robolectric.buildActivity(InspectionItemsActivity.class).setup().get();
        InspectionItemsFragment items = (InspectionItemsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("InspectionItemsFragment");
        Session.await(() -> items.searchController.searchMenuItem != null && items.searchController.searchMenuItem.isVisible()
                ? true : null);
        return items;
    }

    /**
     * The items' search panel (SearchFilterHelper -> SearchFilterFragment): the sort picked there
     * is kept in the Filter table (SearchPresenter.setCriteria), so the screen opens with it next time.
     */
    @Test
    public void itemSortPickedInTheFilterPanelIsSavedAndReloaded() {
        StandIn.fresh();
        SaveDataExecutor.instance = null;
        Session.signInAndLoad("ALICE", "alice123");
        McareApplication app = (McareApplication) RuntimeEnvironment.getApplication();
        VisitDatabase db = VisitDatabase.getOrCreateInstance(app);
        app.setCurrentVisit(db.getVisitByReference(1, "ALICE", 1, "I5001"));
        app.setCurrentLocation(db.getLocationByCode(1, "KITCH"));

        InspectionItemsFragment items = openItems();
        Session.await(() -> firstItem(items));
        assertEquals("[hii_desc]", items.searchController.criteria.sortBy.toString());
        shadowOf(items.getActivity()).clickMenuItem(IdRes.mcm_menu_search);
        SearchFilterFragment panel = Session.await(() -> (SearchFilterFragment) items.getChildFragmentManager()
                .findFragmentByTag("SearchFilterFragment"));
        LinearLayout root = Session.await(() -> (LinearLayout) panel.getView());
        Spinner sort = (Spinner) root.getChildAt(0);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        LinearLayout buttons = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
        ((Button) buttons.getChildAt(1)).performClick();

        SearchCriteria saved = Session.await(() -> {
            SearchCriteria c = app.commHelper.cacheHelper.getFilter(1L);
            return c != null && c.sortBy.contains("him_seq") ? c : null;
        });
        assertEquals("[him_seq]", saved.sortBy.toString());

        items.getActivity().finish();
        InspectionItemsFragment again = openItems();
        Session.await(() -> firstItem(again));
        assertEquals("[him_seq]", again.searchController.criteria.sortBy.toString());
    }

    /**
     * The task's user picker (dialog -15 with UserFactory): the rows come from UserSearchCursor,
     * filtered by the typed text, and the picked user is assigned to the task.
     */
    @Test
    public void userPickerFindsUsersByTypedTextAndAssignsThePick() {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        AddEditIssueActivity screen = Robolectric.buildActivity(AddEditIssueActivity.class).setup().get();
        // The task's assigned user is listed beside the signed-in one.
        screen.activity.userId = "BOB";
        screen.activity.userName = "Bob Builder";
        screen.setAdditionalUsers(Collections.emptyMap());
        screen.userTextView.performClick();
        ListWithSearchDialog picker = Session.await(() -> (ListWithSearchDialog) ((DialogManager) screen.dialogManager).fragments.get(-15));
        Session.await(() -> picker.adapter != null && picker.adapter.getItemCount() == 2 ? true : null);
        EditText search = (EditText) ((LinearLayout) picker.getView()).getChildAt(1);
        search.setText("ali");
        Session.await(() -> picker.adapter.getItemCount() == 1 ? true : null);
        RecyclerView rows = (RecyclerView) ((LinearLayout) picker.getView()).getChildAt(2);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.onDialogResult(picker, -1);
        String alice = screen.getApplication() instanceof McareApplication
                ? ((McareApplication) screen.getApplication()).getCurrentUser().id : null;
        Session.await(() -> alice.equals(screen.activity.userId) ? true : null);
        assertEquals(screen.activity.userName, screen.userTextView.getText().toString());
    }

    /** The bottom navigation of the sign screen (NavigationItemListener) switches to the visit's issue summary. */
    @Test
    public void bottomNavigationOpensTheIssueSummary() {
        StandIn.fresh();
        Session.signIn("ALICE", "alice123");
        long visitId = PhotoListTest.seedCurrentVisit((McareApplication) RuntimeEnvironment.getApplication());
        android.content.ContentValues adHoc = new android.content.ContentValues();
        adHoc.put("uuid", "U1");
        adHoc.put("parent_id", visitId);
        adHoc.put("issue_type", 6);
        adHoc.put("his_desc", "Cracked tile");
        VisitDatabase.getInstance().getDatabase().insert("Issues", null, adHoc);
        SummaryAndSignActivity activity = Robolectric.buildActivity(SummaryAndSignActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(com.belroren.mcare.R.id.navigationView);
        navigation.findViewById(com.belroren.mcare.R.id.action_summary).performClick();
        Fragment shown = Session.await(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.currentFragmentTag));
        assertTrue(shown instanceof IssueSummaryFragment);
        // the visit's ad-hoc issue is listed as a card (the summary list has a layout manager)
        RecyclerView cards = shown.getView().findViewById(com.belroren.mcare.R.id.cardsSummaryRecyclerView);
        Session.await(() -> cards.getChildCount() == 1 ? true : null);
    }
}
