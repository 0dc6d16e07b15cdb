/*
 * Drives the deal details view of a running activity and checks what it shows and does. Each test
 * opens deal 101 first; later steps click, follow description links or press back and check the
 * fields, comment threads, clipboard, bookmark store and request log. Assertions lean on view
 * state left by earlier steps in the same test, such as which comment threads are expanded and
 * which deal was shown before, so the order of steps inside a test matters.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class DetailsTest extends AppTestBase {
    /**
     * Turns the view's CharSequence into a String, so assertEquals compares text and not object
     * types.
     */
    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void detailsShowTheDealItsCommentsAndTheirPages() {
        startApp();
        Widget_Description d = openDeal("101");
        assertEquals("Laptop stand, aluminium, half price", text(d.BigText));
        // The expected strings keep the spaces the view text carries, so trimming these values in
        // the view would fail these checks.
        assertEquals("bob ", text(d.User));
        assertEquals("on 10/12/2026 - 09:15 ", text(d.PostDate));
        assertEquals(" shop.example", text(d.Website));
        assertEquals(" 340 clicks", text(d.Go));
        assertEquals("25", text(d.VoteUp));
        assertEquals("2", text(d.VoteDown));
        assertEquals("2026-12-31", text(d.Expire));
        // SmallText is a WebView that gets its description through loadDataWithBaseURL, so the
        // check reads the last data handed to it.
        assertTrue(shadowOf(d.SmallText).getLastLoadDataWithBaseURL().data.contains("the keyboard deal"));
        assertEquals("STAND50", text(d.Coupon));
        // Clicking the coupon copies its code to the clipboard, which the next lines read back.
        d.Coupon.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("STAND50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The bookmark toggle lives in mainLayout; its effect is checked in the database under the
        // deal's node URL.
        d.mainLayout.findViewById(R.id.toggleBookmark).performClick();
        assertTrue(activity.mDbHelper.isBookmarked("https://www.ozbargain.com.au/node/101"));

        // page 1: threads 1 (replies 2, 3, 4), 5 and 6; level1 collapsed, replies hidden
        LinearLayout list = d.commentList;
        // Children 0 to 3 are thread 1 and its three replies, and children 4 and 5 are the other
        // two top-level comments; the indexes below rely on this layout.
        assertEquals(6, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.introText).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.mainText).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).getVisibility());
        // Expanding the first comment also shows its replies, so child 3, the deepest reply,
        // becomes visible.
        list.getChildAt(0).findViewById(R.id.introText_msg).performClick();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.mainText).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).getVisibility());
        assertEquals("Thanks for checking.", texts(list.getChildAt(3), R.id.introText_msg).get(0));
        assertEquals("1", text(list.getChildAt(3).findViewById(R.id.Votes)));
        // This reply's vote value is -1, shown as the number 1 next to the down-vote image.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.VoteDownImg).getVisibility());
        // Expanding one thread leaves the next top-level comment collapsed.
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.mainText).getVisibility());

        // the page selector loads the second page of comments
        assertEquals(View.VISIBLE, d.commentSelectorContainer1.getVisibility());
        // Three entries, one per comment page of this deal.
        assertEquals(3, d.pageCommentSelector1.getCount());
        settle();
        long now = SystemClock.uptimeMillis();
        // A touch reaches the selector before its selection changes, as it would when a user picks
        // a page.
        d.pageCommentSelector1.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        d.pageCommentSelector1.setSelection(1);
        // The request uses page=1 for the second page, since page numbers start at 0; that page
        // holds four comments.
        waitUntil("second comment page", () -> server.log.contains("GET www.ozbargain.com.au/node/101?page=1") && list.getChildCount() == 4);
        assertEquals("Delivery took two days.", texts(list.getChildAt(0), R.id.introText_msg).get(0));
    }

    @Test
    public void whatOneDealHidesOrRestylesTheNextDealShowsAsItsOwn() {
        startApp();
        Widget_Description d = openDeal("101");
        // Calling shouldOverrideUrlLoading on the view's client acts like tapping a link in the
        // description.
        android.webkit.WebViewClient links = shadowOf(d.SmallText).getWebViewClient();
        links.shouldOverrideUrlLoading(d.SmallText, "https://www.ozbargain.com.au/node/105");
        waitUntil("the expired deal", () -> text(d.BigText).equals("USB-C charger 65W"));
        assertEquals("2026-12-15", text(d.Expire));
        links.shouldOverrideUrlLoading(d.SmallText, "https://www.ozbargain.com.au/node/100");
        waitUntil("the deal without website", () -> text(d.BigText).equals("Dog bed, washable cover"));
        // Deal 100 has no website, so the website, click count and expiry fields are hidden.
        assertEquals(View.GONE, d.Website.getVisibility());
        assertEquals(View.GONE, d.Go.getVisibility());
        assertEquals(View.GONE, d.Expire.getVisibility());
        assertTrue(shadowOf(d.SmallText).getLastLoadDataWithBaseURL().data.contains("Dog bed 50% off, model #3."));
        links.shouldOverrideUrlLoading(d.SmallText, "https://www.ozbargain.com.au/node/101");
        waitUntil("the first deal", () -> text(d.BigText).equals("Laptop stand, aluminium, half price"));
        assertEquals(View.VISIBLE, d.Website.getVisibility());
        assertEquals(View.VISIBLE, d.Go.getVisibility());
        assertEquals(View.VISIBLE, d.Expire.getVisibility());
        // Deal 105, shown earlier, was expired; the null background shows its expiry styling did
        // not carry over to deal 101.
        assertEquals(null, d.Expire.getBackground());
    }

    @Test
    public void aNodeLinkOpensInsideAndBackWalksTheHistoryThenCloses() {
        startApp();
        Widget_Description d = openDeal("101");
        shadowOf(d.SmallText).getWebViewClient().shouldOverrideUrlLoading(d.SmallText, "https://www.ozbargain.com.au/node/102");
        waitUntil("the linked deal", () -> text(d.BigText).equals("Mechanical keyboard with brown switches"));
        // The first back returns to the deal opened before the linked one; the second one, with no
        // history left, closes the details view.
        activity.onBackPressed();
        waitUntil("back to the first deal", () -> text(d.BigText).equals("Laptop stand, aluminium, half price"));
        activity.onBackPressed();
        assertEquals(View.GONE, activity.scrollUpContent_description.getVisibility());
        // isUp holds "none" once no panel is open.
        assertEquals("none", activity.isUp);
    }
}
