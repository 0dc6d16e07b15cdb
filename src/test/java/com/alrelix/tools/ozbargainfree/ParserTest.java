/*
 * Runs the HTML parsers on pages fetched from the server's ozbargain URLs, or on inline markup,
 * and checks the fields they fill. Listing pages go through the category parser, deal pages
 * through the full-item and comment-page parsers, and search markup through the search fragment's
 * own parser. The database the parsers get is filled first with a bookmark, a blocked user and a
 * view mode, so those flags on the parsed items come from it.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The parsers on pages the stand-in server renders. */
public class ParserTest extends AppTestBase {
    /**
     * Created on the application context; the parsers read bookmarks, blocked users and view modes
     * from it.
     */
    private final Helper_DB db = new Helper_DB(RuntimeEnvironment.getApplication());

    /**
     * Reads the whole body as UTF-8; paths must start with a slash, since the host is fixed.
     */
    private static String page(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://www.ozbargain.com.au" + path).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void listingRowsCarryWhatTheRowsShow() throws Exception {
        // Each of these three settings shows up on a parsed row: deal 111 is bookmarked, alice's
        // deal is from a blocked user, and every row takes the mini view mode.
        db.addBookmark("https://www.ozbargain.com.au/node/111", new Object_OzItem());
        db.setBlockUser("alice", true);
        db.setViewMode("home", "mini");
        List<Object_OzItem> items = Helper_Tools.parseCategoryPage(page("/deals"), db, "home");
        // Rows keep page order.
        assertEquals("[114, 112, 111, 110, 109]", items.stream().map(Object_OzItem::getId).collect(Collectors.toList()).toString());
        // By the id order above, arm is 111, tea is 110 and jacket is 112.
        Object_OzItem arm = items.get(2), tea = items.get(3), jacket = items.get(1);
        assertEquals("ARM20", arm.getCcode());
        assertEquals("90 clicks", arm.getClicks());
        assertEquals("/cat/computing", arm.getCategory());
        assertEquals("https://www.ozbargain.com.au/goto/111", arm.getLinkdeal());
        assertTrue(arm.isBookmarked());
        assertFalse(arm.isExpire());
        assertTrue(tea.isExpire());
        assertEquals("2026-12-01", tea.getExpiredate());
        assertTrue(tea.isFromBlockedUser());
        assertEquals(2, jacket.getVoteup());
        assertEquals(6, jacket.getVotedown());
        // A deal with no comments gives the string "0", not an empty value.
        assertEquals("0", jacket.getComments_count());
        assertEquals("Waterproof rain jacket at clearance price.", jacket.getQuickdes());
        assertEquals("mini", jacket.getViewMode());
        assertEquals("https://www.ozbargain.com.au/img/user2.png", jacket.getPosterImg());
    }

    @Test
    public void aDealPageGivesTheDealItsCommentLevelsAndVotes() throws Exception {
        Object_Pair<Object_OzItem, ArrayList<Object_Comment>> result =
                Helper_Tools.parseFullItemPageHTML(page("/node/101"), "https://www.ozbargain.com.au/node/101", db);
        Object_OzItem deal = result.first();
        assertFalse(deal.isDeleted());
        assertEquals("101", deal.getId());
        // Three comment pages, as the details view's page selector lists.
        assertEquals(3, deal.getComments_max_page());
        assertTrue(deal.getFulldes().contains("<a href=\"https://www.ozbargain.com.au/node/102\">the keyboard deal</a>"));
        // The vote mode and reply token come back as empty strings rather than null.
        assertEquals("", deal.getVoteMode());
        assertEquals("", deal.getReplyToken());
        List<Object_Comment> comments = result.second();
        // Levels and vote strings follow page order; votes keep their sign, except 0.
        assertEquals("[level1, level2, level3, level4, level1, level1]", comments.stream().map(Object_Comment::getLevel).collect(Collectors.toList()).toString());
        assertEquals("[+3, +1, 0, -1, -2, +2]", comments.stream().map(Object_Comment::getVotes).collect(Collectors.toList()).toString());
        assertEquals("2", comments.get(1).getCommentID());
        assertEquals("bob", comments.get(1).getUser());
        assertEquals("2", comments.get(1).getUserId());
        assertEquals("on 10/12/2026 - 10:30", comments.get(1).getPosttime());

        Object_Pair<ArrayList<Object_Comment>, HashMap<String, String>> last =
                Helper_Tools.parseCommentsPageHTML(page("/node/101?page=2"), "https://www.ozbargain.com.au/node/101?page=2", db);
        assertEquals("11", last.first().get(0).getCommentID());
        assertTrue(last.second().isEmpty());
    }

    @Test
    public void unpublishedOrMissingDealsAreMarkedDeleted() throws Exception {
        assertTrue(Helper_Tools.parseFullItemPageHTML(page("/node/113"), "https://www.ozbargain.com.au/node/113", db).first().isDeleted());
        // Even empty HTML gives an item marked deleted that keeps the URL it was asked for.
        Object_OzItem none = Helper_Tools.parseFullItemPageHTML("", "https://www.ozbargain.com.au/node/999", db).first();
        assertTrue(none.isDeleted());
        assertEquals("https://www.ozbargain.com.au/node/999", none.getLinkview());
    }

    @Test
    public void searchResultsWithoutAPictureOrALinkAreKept() {
        startApp();
        activity.tabLayout.getTabAt(1).select();
        Fragment_Search search = tab(1);
        // The first entry has no image source and the second no link; both are kept.
        List<Object_OzItem> items = search.parseAllItems("<dl class=\"search-results\">"
                + "<dt><a href=\"/node/108\"><img alt=\"Garden hose 30 m\"></a></dt><dd><p>Hose.</p></dd>"
                + "<dt><a><img src=\"/img/deal109.png\" alt=\"Wireless mouse\"></a></dt><dd><p>Mouse.</p></dd></dl>");
        assertEquals("[Garden hose 30 m, Wireless mouse]", items.stream().map(Object_OzItem::getBigtitle).collect(Collectors.toList()).toString());
        // A relative node link is made absolute, while a missing link gives an empty string.
        assertEquals("https://www.ozbargain.com.au/node/108", items.get(0).getLinkview());
        assertEquals("", items.get(1).getLinkview());
    }
}
