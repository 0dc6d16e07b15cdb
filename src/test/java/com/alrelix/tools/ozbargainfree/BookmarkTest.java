/*
 * Checks saved deals end to end through the UI. Deals are bookmarked by tapping their rows on the
 * front page, and the saved tab is then inspected through its filtered list, its category buttons
 * and the database. The cases cover newest-first order, filtering by category, removing what a
 * filter shows, fetching full descriptions in that view mode, and dropping deals the server
 * reports deleted on refresh.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BookmarkTest extends AppTestBase {
    /**
     * The saved-deals tab, set by saveFromHome.
     */
    private Fragment_Bookmark saved;

    /** Taps "Save" on the rows of these deals of the front page, in this order. */
    private void saveFromHome(String... ids) {
        startApp();
        Fragment_Home home = tab(0);
        waitUntil("front page", () -> home.items.size() > 1);
        for (String id : ids) {
            // get() throws NoSuchElementException if the front page lacks this id.
            int position = home.items.indexOf(home.items.stream().filter(i -> i.getId().equals(id)).findFirst().get());
            home.arrayAdapter.getView(position, null, home.lstTest).findViewById(R.id.layout_default)
                    .findViewById(R.id.toggleBookmark).performClick();
        }
        saved = tab(2);
    }

    private List<String> savedIds() {
        List<String> out = new ArrayList<>();
        // Ad rows share the list, so they are left out of the ids compared.
        for (Object_OzItem item : saved.filtered_items) if (!item.isAd()) out.add(item.getId());
        return out;
    }

    @Test
    public void savedDealsShowNewestFirstByCategoryAndRemoveAllEmptiesTheShownOne() {
        saveFromHome("106", "104", "105");
        // Saved as 106, 104, 105, and shown with the most recently saved first.
        assertEquals("[105, 104, 106]", savedIds().toString());
        assertEquals(4, saved.buttons.getChildCount());
        activity.tabLayout.getTabAt(2).select();
        topButton(saved.buttons, "Computing (1)").performClick();
        assertEquals("[106]", savedIds().toString());
        // Back clears the category filter and the tab shows all saved deals again.
        activity.onBackPressed();
        assertEquals("[105, 104, 106]", savedIds().toString());
        topButton(saved.buttons, "Computing (1)").performClick();
        // With the Computing filter on, this button removes only what the filter shows, 106; 104
        // and 105 stay.
        saved.getView().findViewById(R.id.mangeViewsSettingBtn).performClick();
        assertEquals("[105, 104]", savedIds().toString());
        assertEquals("All (2)", topButton(saved.buttons, "All (2)").getText().toString().trim());
        assertEquals(2, activity.mDbHelper.getAllBookmarks().size());
        // The lookups carry a comment fragment, which bookmark matching ignores.
        assertFalse(activity.mDbHelper.isBookmarked("https://www.ozbargain.com.au/node/106#comment-3"));
        assertTrue(activity.mDbHelper.isBookmarked("https://www.ozbargain.com.au/node/104#comment-3"));
    }

    @Test
    public void fullDescriptionModeDownloadsMissingDescriptionsAndRefreshDropsDeletedDeals() throws Exception {
        saveFromHome("106", "105");
        ((android.widget.RadioButton) saved.getView().findViewById(R.id.display_fullDes)).performClick();
        waitUntil("full descriptions", () -> saved.filtered_items.size() == 2
                && saved.filtered_items.stream().allMatch(i -> !i.getFulldes().isEmpty()));
        // Saved as 106 then 105 and shown newest first, so row 1 is 106.
        View row = saved.arrayAdapter.getView(1, null, saved.lstTest);
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_fulldes).getVisibility());
        assertTrue(texts(row.findViewById(R.id.layout_fulldes), R.id.SmallText).get(0).contains("three year warranty"));

        server.deals.get(105).deleted = true;
        // The refresh drops the deal the server now reports deleted, from the list and from the
        // database.
        pullToRefresh(saved.getView());
        waitUntil("deleted deal dropped", () -> savedIds().toString().equals("[106]"));
        assertEquals(1, activity.mDbHelper.getAllBookmarks().size());
    }
}
