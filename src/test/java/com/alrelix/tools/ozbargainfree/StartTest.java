package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsFiveTabsWithTheirScreensAndTheFrontPage() {
        startApp();
        assertEquals(5, activity.tabLayout.getTabCount());
        // One view id per tab in tab order: tabs 0 and 2 both use item_list.
        int[] firstViewOfEachTab = {R.id.item_list, R.id.searchItems, R.id.item_list, R.id.push_activate, R.id.pageContainerProfile};
        // Tab fragments may not have views right away, so the test waits until all five do before
        // looking inside them.
        waitUntil("all five tabs", () -> {
            for (int i = 0; i < 5; i++) if (tab(i).getView() == null) return false;
            return true;
        });
        for (int i = 0; i < 5; i++) assertNotNull(tab(i).getView().findViewById(firstViewOfEachTab[i]));
        assertNotNull(activity.scrollUpContent_description.findViewById(R.id.commentList));
        assertNotNull(activity.scrollUpContent_options.findViewById(R.id.reportUser));
        assertNotNull(activity.login_2ndFactor.findViewById(R.id.user_input));
        assertNotNull(tab(4).getView().findViewById(R.id.password_input));

        Fragment_Home home = tab(0);
        waitUntil("front page", () -> home.items.size() > 1);
        assertTrue(server.log.contains("GET www.ozbargain.com.au/"));
        assertEquals("Home", home.pageTitle.getText().toString());
        // Index 0 is the ad row the app puts first, so the first deal is at index 1.
        assertTrue(home.items.get(0).isAd());
        assertEquals("Rain jacket clearance", home.items.get(1).getBigtitle());
        // the ad SDK reported itself ready, so the ad row holds the ad view
        View adRow = home.arrayAdapter.getView(0, null, home.lstTest);
        TextView ad = (TextView) ((android.view.ViewGroup) adRow.findViewById(R.id.itemContainer_ads)).getChildAt(0);
        assertEquals("Ad", ad.getText().toString());
    }
}
