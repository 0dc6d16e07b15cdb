/*
 * Each test drives Helper_DB or Object_Page through their public calls and checks what comes back.
 * Several tests read through a second instance or a reopened file to show the value was really
 * stored. The cases are settings, view modes, bookmarks, blocked users, the app code, top bar
 * buttons, the upgrade of a version-6 database and page lookup.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored rules the jobs rest on: settings, bookmarks, blocked users, app code, pages. */
@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Helper_DB db = new Helper_DB(context);

    @Test
    public void settingsExistOnlyForKnownKeysAndViewModesFallBackToCompact() {
        assertTrue(db.updateSetting("push_keyword", "ssd"));
        assertEquals("ssd", db.getSetting("push_keyword"));
        // An unknown key is refused with false, and reading it gives "".
        assertFalse(db.updateSetting("no_such_setting", "x"));
        assertEquals("", db.getSetting("no_such_setting"));
        assertEquals("compact", db.getViewMode("home"));
        db.setViewMode("bookmarks", "fulldes");
        // The test expects mini not to stick for notifications: the mode reads back as compact.
        db.setViewMode("notification", "mini");
        assertEquals("fulldes", db.getViewMode("bookmarks"));
        assertEquals("compact", db.getViewMode("notification"));
    }

    @Test
    public void bookmarksIgnoreTheFragmentAndStayUnique() {
        String deal = "https://www.ozbargain.com.au/node/101";
        db.addBookmark(deal, new Object_OzItem());
        // This add differs only by its fragment, so the list still holds one entry.
        db.addBookmark(deal + "#comment-3", new Object_OzItem());
        assertEquals("[" + deal + "]", db.getAllBookmarks().toString());
        assertTrue(db.isBookmarked(deal + "#comment-3"));
        // node/10 is a prefix of node/101 but must not match it.
        assertFalse(db.isBookmarked("https://www.ozbargain.com.au/node/10"));
        db.removeBookmark(deal + "#comment-3");
        assertFalse(db.isBookmarked(deal));
        // getItem still returns the stored item's JSON after the bookmark is removed, and an unset
        // vote count is written as -1.
        assertTrue(db.getItem(deal).contains("\"voteup\":-1"));
    }

    @Test
    public void blockingTwiceNeedsTwoUnblocksAndIsKeptAcrossInstances() {
        db.setBlockUser("bob", true);
        // Blocks are counted: two blocks and one unblock still leave bob blocked, and a second
        // Helper_DB sees the same.
        db.setBlockUser("bob", true);
        db.setBlockUser("bob", false);
        assertTrue(db.isUserBlocked("bob"));
        assertTrue(new Helper_DB(context).isUserBlocked("bob"));
        db.setBlockUser("bob", false);
        assertFalse(db.isUserBlocked("bob"));
        // An empty name is never blocked.
        assertFalse(db.isUserBlocked(""));
    }

    @Test
    public void theAppCodeKeepsItsIdAndRewritesItsSuffix() throws Exception {
        String code = db.getAppCode(context);
        // 36 characters of hex digits and dashes, the length of a UUID, then the fixed -f66
        // suffix.
        assertTrue(code.matches("[0-9a-f-]{36}-f66"));
        assertEquals(code, db.getAppCode(context));
        String id = code.substring(0, 36);
        // A changed suffix in the stored setting reads back as -f66 again, with the id part kept.
        db.updateSetting("appCode", id + "-p41");
        assertEquals(id + "-f66", db.getAppCode(context));
    }

    @Test
    public void topBarButtonsDefaultToTheFirstSixPages() {
        assertArrayEquals(new String[]{"id1", "id2", "id3", "id4", "id5", "id6"}, db.getTopbarButtons());
        db.setTopbarButtons(new ArrayList<>(Arrays.asList("id10", "id3")));
        assertEquals("id10,id3", db.getSetting("topbar_buttons"));
        // An empty list falls back to the six default buttons.
        db.setTopbarButtons(new ArrayList<>());
        assertEquals(6, db.getTopbarButtons().length);
    }

    @Test
    public void anOlderDatabaseIsUpgradedAndCleanedUp() {
        // Deleting first lets the test build the older file from scratch: one settings table at
        // version 6.
        context.deleteDatabase("ozbargain_data");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ozbargain_data"), null);
        old.execSQL("create table ozbargain (setting text not null, value text NOT NULL);");
        // retired_setting is a key the current code does not know, so cleanUpDb is expected to
        // remove it.
        old.execSQL("INSERT INTO ozbargain(setting, value) VALUES('username','alice'), ('password','pw'), ('retired_setting','x')");
        old.setVersion(6);
        old.close();

        // Opening the file through Helper_DB upgrades it; afterwards the newer setting keys,
        // bookmarks, the item cache and notifications all work.
        assertTrue(db.updateSetting("home_w_expired", "true"));
        assertTrue(db.updateSetting("bookmarks", "[]"));
        db.addItemCache("https://www.ozbargain.com.au/node/1", new Object_OzItem());
        db.addNotification("https://www.ozbargain.com.au/node/1", "t", "d");
        assertEquals(1, db.getAllNotifications().size());
        // The old username and password rows survive the upgrade.
        assertArrayEquals(new String[]{"alice", "pw"}, db.getUser());
        db.cleanUpDb();
        // Flag 0 is OPEN_READWRITE; the file is reopened directly so the raw rows can be queried.
        SQLiteDatabase now = SQLiteDatabase.openDatabase(context.getDatabasePath("ozbargain_data").getPath(), null, 0);
        android.database.Cursor retired = now.rawQuery("select * from ozbargain where setting = ?", new String[]{"retired_setting"});
        assertEquals(0, retired.getCount());
        retired.close();
        now.close();
    }

    @Test
    public void pagesAreFoundByIdAndByCategoryPath() {
        Object_Page page = new Object_Page();
        assertEquals("", page.getPageUrl());
        // Ids match without regard to case.
        page.setTypeById("ID10");
        assertEquals("https://www.ozbargain.com.au/cat/computing", page.getPageUrl());
        // An unknown id leaves the page as it was, still Computing.
        page.setTypeById("id99");
        assertEquals("Computing", page.getPageName());
        page.setTypeByCatUrl("/cat/pets");
        assertEquals("id23", page.getPageId());
        // A new item's category resolves to the Home page.
        page.setTypeByCatUrl(new Object_OzItem().getCategory());
        assertEquals("Home", page.getPageName());
        assertEquals(27, page.getFullPageList().size());
    }
}
