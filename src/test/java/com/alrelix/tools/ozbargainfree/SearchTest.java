package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchTest extends AppTestBase {
    private Fragment_Search search;
    private SearchView box;

    /**
     * Must run first in every test: it sets search and box, which every other helper reads, and
     * they stay null until it does.
     */
    private void openSearch() {
        startApp();
        activity.tabLayout.getTabAt(1).select();
        search = tab(1);
        box = search.getView().findViewById(R.id.searchItems);
    }

    private List<String> found() {
        List<String> out = new ArrayList<>();
        for (Object_OzItem item : items()) if (!item.isAd()) out.add(item.getLinkview().replace("https://www.ozbargain.com.au/node/", ""));
        return out;
    }

    private ListView list() {
        return search.getView().findViewById(R.id.item_list);
    }

    private List<Object_OzItem> items() {
        List<Object_OzItem> out = new ArrayList<>();
        // ListView.getCount also counts header and footer rows, whose items are not Object_OzItem,
        // so the instanceof check drops them.
        for (int i = 0; i < list().getCount(); i++) {
            if (list().getItemAtPosition(i) instanceof Object_OzItem) out.add((Object_OzItem) list().getItemAtPosition(i));
        }
        return out;
    }

    private LinearLayout buttons() {
        return search.getView().findViewById(R.id.topbar_buttons);
    }

    private void searchFor(String words, String expected) {
        // Passing true submits the query, as pressing search would.
        box.setQuery(words, true);
        // Waits on the rendered list rather than on the request, so the check also covers how the
        // page is parsed.
        waitUntil(words, () -> found().toString().equals(expected));
    }

    private List<String> recent() {
        LinearLayout list = search.getView().findViewById(R.id.recent_search_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.search_keyword)).getText().toString());
        return out;
    }

    @Test
    public void resultsLeaveExpiredOutUnlessChosenAndLoadNextPages() {
        openSearch();
        searchFor("free", "[103]");
        // The app adds "type:ozbdeal option:noexpired" to the words. The server's search() strips
        // these same tokens before matching and uses noexpired to hide expired deals, which is why
        // 110 is missing here.
        assertTrue(server.log.contains("GET www.ozbargain.com.au/search/node/free%20type%3Aozbdeal%20option%3Anoexpired"));
        Object_OzItem coffee = items().get(1);
        assertEquals("Free coffee sample pack", coffee.getBigtitle());
        assertEquals("bob", coffee.getPoster());
        assertEquals(40, coffee.getVoteup());
        assertEquals("https://www.ozbargain.com.au/node/103", coffee.getLinkview());
        ((CheckBox) search.getView().findViewById(R.id.includeExpired)).performClick();
        waitUntil("with expired", () -> found().toString().equals("[103, 110]"));
        assertTrue(items().stream().filter(i -> i.getLinkview().endsWith("/110")).findFirst().get().isExpire());

        searchFor("with", "[102, 105, 106, 108, 109]");
        // Selecting past the end scrolls to the bottom, which makes the app ask for page=1. The
        // server sends PER_PAGE 5 results per page, so the 6 deals matching "with" arrive as 5 and
        // then 1. The checkbox is still ticked, so the second request has no noexpired.
        list().setSelection(list().getCount());
        waitUntil("second page", () -> found().size() == 6);
        assertTrue(server.log.contains("GET www.ozbargain.com.au/search/node/with%20type%3Aozbdeal?page=1"));

        box.setQuery("zzzz", true);
        // An empty result leaves the list empty, so the wait is on the footer message instead.
        waitUntil("nothing found", () -> !texts(search.footerView, R.id.footerMessage).isEmpty());
        assertTrue(found().isEmpty());
        assertTrue(texts(search.footerView, R.id.footerMessage).get(0).startsWith("Nothing found."));
    }

    @Test
    public void aNewSearchDropsTheAnswerToTheSearchBefore() {
        openSearch();
        // OzServer.handle() routes every request inside synchronized(this). While the test holds
        // the server's monitor, no answer can be built, so the laptop answer can only arrive after
        // "free" has been submitted. Expecting [103] alone proves that the late answer is thrown
        // away.
        synchronized (server) {         // the site answers only once both searches are asked
            box.setQuery("laptop", true);
            settle();
            box.setQuery("free", true);
        }
        waitUntil("free alone", () -> found().toString().equals("[103]"));
    }

    @Test
    public void recentSearchesRerunRemoveAndClear() {
        openSearch();
        searchFor("laptop", "[101, 114]");
        searchFor("free", "[103]");
        // Newest search first.
        assertEquals("[free, laptop]", recent().toString());
        LinearLayout list = search.getView().findViewById(R.id.recent_search_list);
        // Child 1 is "laptop": clicking it reruns that search and moves it to the front.
        list.getChildAt(1).findViewById(R.id.search_keyword).performClick();
        waitUntil("rerun", () -> found().toString().equals("[101, 114]"));
        assertEquals("[laptop, free]", recent().toString());
        // After the move, child 1 is "free", so removing it leaves only laptop.
        list.getChildAt(1).findViewById(R.id.removeRecentSearch).performClick();
        assertEquals("[laptop]", recent().toString());
        search.getView().findViewById(R.id.removeAllRecentSearches).performClick();
        assertEquals("[]", recent().toString());
        // Clearing also stores an empty JSON array under recent_search.
        assertEquals("[]", activity.mDbHelper.getSetting("recent_search"));
    }

    @Test
    public void savedSearchesBecomeTopButtonsAndBackReturnsToThePreviousSearch() {
        openSearch();
        TextView save = search.getView().findViewById(R.id.pinViewBtn);
        searchFor("laptop", "[101, 114]");
        save.performClick();
        searchFor("free", "[103]");
        save.performClick();
        assertEquals(2, buttons().getChildCount());
        // Laptop was saved first and sits at index 1.
        TextView laptop = buttons().getChildAt(1).findViewById(R.id.button);
        assertEquals("laptop", laptop.getText().toString());
        laptop.performClick();
        waitUntil("saved search", () -> found().toString().equals("[101, 114]"));
        activity.onBackPressed();
        waitUntil("back to the previous search", () -> found().toString().equals("[103]"));

        // After going back, the current search is "free", which is saved too. So the delete
        // control shows, and clicking it removes "free", leaving only laptop in saved_search.
        TextView delete = search.getView().findViewById(R.id.deleteSaveSearch);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertEquals(1, buttons().getChildCount());
        assertEquals("[{\"m_first\":\"laptop\",\"m_second\":\"laptop\"}]", activity.mDbHelper.getSetting("saved_search"));
    }
}
