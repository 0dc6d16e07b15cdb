/*
 * Tests the options panel opened from a front-page row: going to the site, copying the link,
 * sharing, bookmarking, blocking and reporting. The options helper starts the app on the first
 * call of a test and reopens the panel for every action, since an action closes it. Positions are
 * looked up by deal id, so ads in the list do not shift them.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OptionsTest extends AppTestBase {
    private Fragment_Home home;

    /** Opens the options panel from the row of this front-page deal. */
    private View options(String id) {
        // Only the first call in a test starts the app; later calls reuse the loaded list.
        if (home == null) {
            startApp();
            home = tab(0);
            waitUntil("front page", () -> home.items.size() > 1);
        }
        // The options button is taken from the default row layout.
        home.arrayAdapter.getView(position(id), null, home.lstTest).findViewById(R.id.layout_default)
                .findViewById(R.id.moreOptions).performClick();
        assertEquals(View.VISIBLE, activity.scrollUpContent_options.getVisibility());
        return activity.scrollUpContent_options;
    }

    private int position(String id) {
        // Index into the full item list, ads included, as the adapter expects.
        return home.items.indexOf(home.items.stream().filter(i -> i.getId().equals(id)).findFirst().get());
    }

    @Test
    public void goToSiteCopyShareAndSave() {
        options("106").findViewById(R.id.gotoSite).performClick();
        // The site link is opened as a VIEW intent on the deal's goto URL, and the panel closes.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.ozbargain.com.au/goto/106", view.getDataString());
        assertEquals(View.GONE, activity.scrollUpContent_options.getVisibility());

        options("106").findViewById(R.id.copyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.ozbargain.com.au/node/106", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        options("106").findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser; the share intent itself sits in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("External SSD 1TB\n\nLink: https://www.ozbargain.com.au/goto/106"));

        options("106").findViewById(R.id.toggleBookmark).performClick();
        assertTrue(activity.mDbHelper.isBookmarked("https://www.ozbargain.com.au/node/106"));
    }

    @Test
    public void blockingHidesThePostersRowsUntilUnblockedAndReportsReachTheReportServer() {
        // Blocking the poster of deal 106, bob, also hides deal 112, while deal 107 stays shown.
        options("106").findViewById(R.id.blockUser).performClick();
        View blocked = home.arrayAdapter.getView(position("112"), null, home.lstTest);
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.layout_blocked).getVisibility());
        assertEquals("Hidden deal from blocked user \"bob\"", texts(blocked, R.id.blockUserMsg).get(0));
        assertEquals(View.GONE, home.arrayAdapter.getView(position("107"), null, home.lstTest).findViewById(R.id.layout_blocked).getVisibility());
        // The unblock button on the hidden row shows it again.
        blocked.findViewById(R.id.unblockUser).performClick();
        assertEquals(View.GONE, home.arrayAdapter.getView(position("112"), null, home.lstTest).findViewById(R.id.layout_blocked).getVisibility());

        // The deal report reaches the server without any dialog button being pressed.
        options("105").findViewById(R.id.reportPost).performClick();
        assertEquals("Report deal", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        options("104").findViewById(R.id.reportUser).performClick();
        // Reports arrive in click order: first the deal, then the user with the name.
        waitUntil("two reports", () -> server.reports.size() == 2);
        assertEquals("{report=105}", server.reports.get(0).toString());
        assertEquals("{report=104, user=alice}", server.reports.get(1).toString());
        // Reporting a user also blocks them, so deal 107 is now hidden.
        assertTrue(activity.mDbHelper.isUserBlocked("alice"));
        assertEquals(View.VISIBLE, home.arrayAdapter.getView(position("107"), null, home.lstTest).findViewById(R.id.layout_blocked).getVisibility());
    }
}
