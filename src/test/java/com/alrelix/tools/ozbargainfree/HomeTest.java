/*
 * Exercises the front-page list fragment on tab 0: the fields of a row, loading further pages by
 * scrolling, pull-to-refresh, dropping late or failed loads, the expired filter, top buttons and
 * categories with their back stack, and the saved top-bar layout and view modes. Each test calls
 * openHome, which starts the app and waits for the list to fill. The titles helper skips ad items,
 * so title counts measure deals only, while positions used with the adapter index the full item
 * list, ads included.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {
    /**
     * Set by openHome, which every test calls before using it.
     */
    private Fragment_Home home;

    private void openHome() {
        startApp();
        home = tab(0);
        waitUntil("front page", () -> home.items.size() > 1);
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        // Ad items have no deal title, so only non-ad items are counted.
        for (Object_OzItem item : home.items) if (!item.isAd()) out.add(item.getBigtitle());
        return out;
    }

    @Test
    public void rowsShowTheDealsAndScrollingLoadsTheNextPages() throws Exception {
        openHome();
        // The row is found by title and turned into an adapter position with indexOf, because ads
        // shift positions in the list.
        View row = home.arrayAdapter.getView(home.items.indexOf(home.items.stream()
                .filter(i -> i.getBigtitle().startsWith("External SSD")).findFirst().get()), null, home.lstTest);
        View full = row.findViewById(R.id.layout_default);
        assertEquals(View.VISIBLE, full.getVisibility());
        assertEquals("[External SSD 1TB]", texts(full, R.id.BigText).toString());
        assertEquals("[bob ]", texts(full, R.id.User).toString());
        assertEquals("[on 12/12/2026 - 10:10 ]", texts(full, R.id.PostDate).toString());
        assertEquals("[31]", texts(full, R.id.VoteUp).toString());
        assertEquals("[2]", texts(full, R.id.VoteDown).toString());
        assertEquals("[SSD1TB]", texts(full, R.id.Coupon).toString());
        assertEquals("[2027-01-10]", texts(full, R.id.Expire).toString());
        // Index 3 counts every item of the list, ads included.
        assertEquals("https://www.ozbargain.com.au/img/deal106.png", home.items.get(3).getImage());

        // Selecting past the last row scrolls to the end, which makes the fragment request the
        // next page, page=1.
        home.lstTest.setSelection(home.arrayAdapter.getCount());
        waitUntil("page 2", () -> server.log.contains("GET www.ozbargain.com.au/?page=1"));
        waitUntil("page 2 rows", () -> titles().contains("Laptop stand, aluminium, half price"));
        // The five deals of the first page plus three from the second give 8.
        assertEquals(8, titles().size());
        assertEquals("2", home.items.stream().filter(i -> i.getId().equals("102")).findFirst().get().getComments_count());

        pullToRefresh(home.getView());
        // The reload replaces the list instead of appending to it, so the count drops back to the
        // five deals of the first page.
        waitUntil("reload", () -> home.items.size() > 1 && titles().size() == 5);
        assertEquals("Rain jacket clearance", titles().get(0));
    }

    @Test
    public void aLoadRunningAtAPageChangeOrAFailedLoadAddsNoRows() throws Exception {
        openHome();
        settle();
        // The scroll request and the page change both happen while the server's lock is held, so
        // the reply to page 2 comes in only after the list shows New Deals.
        synchronized (server) {         // the site answers page 2 only after the change
            home.lstTest.setSelection(home.arrayAdapter.getCount());
            settle();
            topButton(home.buttons, "New Deals").performClick();
        }
        // Exactly five New Deals rows prove the late page-2 reply added nothing.
        waitUntil("new deals", () -> titles().size() == 5 && titles().get(0).equals("Laptop sleeve 14 inch"));

        // With the server stopped the Freebies load fails; the title still changes, but the list
        // stays empty instead of keeping or gaining rows.
        server.stop();
        topButton(home.buttons, "Freebies").performClick();
        settle();
        assertEquals("Freebies", home.pageTitle.getText().toString());
        assertTrue(titles().isEmpty());
    }

    @Test
    public void includeExpiredHidesExpiredRowsAndIsSaved() {
        openHome();
        CheckBox includeExpired = home.getView().findViewById(R.id.includeExpired);
        // The box starts checked, so expired deals are listed.
        assertTrue(includeExpired.isChecked());
        int expired = home.items.indexOf(home.items.stream().filter(Object_OzItem::isExpire).findFirst().get());
        assertEquals(View.VISIBLE, home.arrayAdapter.getView(expired, null, home.lstTest).getVisibility());
        includeExpired.performClick();
        // Unchecking hides only the expired row: the one after it stays visible, and the choice is
        // stored as the string "false".
        assertEquals(View.GONE, home.arrayAdapter.getView(expired, null, home.lstTest).getVisibility());
        assertEquals(View.VISIBLE, home.arrayAdapter.getView(expired + 1, null, home.lstTest).getVisibility());
        assertEquals("false", activity.mDbHelper.getSetting("home_w_expired"));
    }

    @Test
    public void topButtonsAndCategoriesChangeThePageAndBackReturns() {
        openHome();
        settle();
        topButton(home.buttons, "New Deals").performClick();
        waitUntil("new deals", () -> titles().size() == 5 && titles().get(0).equals("Laptop sleeve 14 inch"));
        assertEquals("New Deals", home.pageTitle.getText().toString());

        home.getView().findViewById(R.id.topbar_views_list).performClick();
        assertEquals(View.VISIBLE, home.category_container.getVisibility());
        // The 27 categories are split over two columns; child 9 of the first column opens
        // Computing.
        assertEquals(27, home.categoryContent1.getChildCount() + home.categoryContent2.getChildCount());
        home.categoryContent1.getChildAt(9).performClick();
        assertEquals(View.GONE, home.category_container.getVisibility());
        waitUntil("computing", () -> home.pageTitle.getText().toString().equals("Computing") && titles().contains("Wireless mouse, silent clicks"));
        // The Computing page shows only computing deals, so the freebie row is gone.
        assertFalse(titles().contains("Free coffee sample pack"));

        // Back walks the pages in reverse: Computing, then New Deals, then Home.
        activity.onBackPressed();
        waitUntil("back to new deals", () -> home.pageTitle.getText().toString().equals("New Deals") && titles().contains("Monitor arm, dual"));
        activity.onBackPressed();
        waitUntil("back to home", () -> home.pageTitle.getText().toString().equals("Home") && titles().contains("Rain jacket clearance"));
        // At the root, the first back only shows a toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinManageViewsAndViewModeAreSavedAndShown() {
        openHome();
        topButton(home.buttons, "Freebies").performClick();
        waitUntil("freebies", () -> home.pageTitle.getText().toString().equals("Freebies") && !titles().isEmpty());
        home.getView().findViewById(R.id.topbar_menu_toggle).performClick();
        home.pinViewBtn.performClick();
        // Pinning moves the current view, Freebies with id3, to the front and keeps the rest in
        // their order.
        assertEquals("id3,id1,id2,id4,id5,id6", activity.mDbHelper.getSetting("topbar_buttons"));
        assertEquals("Freebies", ((TextView) home.buttons.getChildAt(0).findViewById(R.id.button)).getText().toString());

        home.getView().findViewById(R.id.topbar_menu_toggle).performClick();
        home.getView().findViewById(R.id.mangeViewsSettingBtn).performClick();
        LinearLayout rows = home.manageViewsContent;
        // One row for each of the 27 views.
        assertEquals(27, rows.getChildCount());
        rows.getChildAt(1).findViewById(R.id.view_drag_up).performClick();     // Home above Freebies
        ((CheckBox) rows.getChildAt(5).findViewById(R.id.view_enabled)).setChecked(false);   // drop Deals Starting Soon
        ((CheckBox) rows.getChildAt(9).findViewById(R.id.view_enabled)).setChecked(true);    // add Computing
        rows.getChildAt(9).findViewById(R.id.view_drag_up).performClick();
        // Clicking the background closes the panel and saves the order: Home dragged above
        // Freebies gives id1,id3; id6 is unchecked and dropped; Computing, id10, is checked and
        // ends up after id5.
        home.generalBackground.performClick();
        assertEquals("id1,id3,id2,id4,id5,id10", activity.mDbHelper.getSetting("topbar_buttons"));
        assertEquals(6, home.buttons.getChildCount());
        assertEquals("Computing", ((TextView) home.buttons.getChildAt(5).findViewById(R.id.button)).getText().toString());

        // The list reloads after the views change, and getView below needs its rows.
        waitUntil("home again", () -> !titles().isEmpty());
        ((android.widget.RadioButton) home.getView().findViewById(R.id.display_mini)).performClick();
        // The mode is stored per page, here under "home", and each row switches which layout is
        // visible.
        assertEquals("mini", activity.mDbHelper.getViewMode("home"));
        View row = home.arrayAdapter.getView(1, null, home.lstTest);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_mini).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.layout_default).getVisibility());
        ((android.widget.RadioButton) home.getView().findViewById(R.id.display_full)).performClick();
        assertEquals(View.VISIBLE, home.arrayAdapter.getView(1, null, home.lstTest).findViewById(R.id.layout_full).getVisibility());
        assertEquals("full", activity.mDbHelper.getViewMode("home"));
    }
}
