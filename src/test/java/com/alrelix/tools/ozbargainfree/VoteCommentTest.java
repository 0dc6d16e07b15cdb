package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ozserver.OzServer;

public class VoteCommentTest extends AppTestBase {
    /** Signs alice in with stored credentials, as the app does at start, then opens the deal. */
    private Widget_Description signedInDeal(String id) {
        // Credentials are written before startApp() so that sign-in at start finds them.
        Helper_DB db = ((OzBargainApplication) RuntimeEnvironment.getApplication()).getmDbHelper();
        db.updateSetting("username", "alice");
        db.updateSetting("password", "alicepass");
        startApp();
        waitUntil("signed in", () -> activity.user.isSignin());
        return openDeal(id);
    }

    /** The deal's page as the signed-in app gets it now. */
    private String lastPage(Widget_Description d) {
        // A one-slot array lets the callback lambda hand back the page, since a local would have
        // to be effectively final.
        String[] html = {null};
        Helper_HttpGet get = new Helper_HttpGet();
        get.setCallback((page, url, tag) -> html[0] = page);
        get.getPage(activity, d.isViewing, "loadItem");
        waitUntil("the page", () -> html[0] != null);
        return html[0];
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void votesOnTheDealAndItsCommentsShowTheNewCounts() {
        Widget_Description d = signedInDeal("102");
        d.VoteUpImg.performClick();
        // Deal 102 shows 18 before and 19 after: rpc() answers pos = up + the count of positive
        // votes, 18 + 1.
        waitUntil("vote up", () -> text(d.VoteUp).equals("19"));
        assertEquals(R.drawable.thumb_up, shadowOf(d.VoteUpImg.getDrawable()).getCreatedFromResId());
        Fragment_Home home = tab(0);
        // The home tab's copy of the deal must carry the new count as well.
        assertEquals(19, home.items.stream().filter(i -> i.getId().equals("102")).findFirst().get().getVoteup());

        d.VoteDownImg.performClick();   // already voted: asks to revoke
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming sends node_revoke_vote, which removes alice's entry from the votes map, so
        // pos falls back to 18 + 0.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("revoked", () -> text(d.VoteUp).equals("18"));
        assertEquals(R.drawable.thumb_up_unselected, shadowOf(d.VoteUpImg.getDrawable()).getCreatedFromResId());

        // comment 12 is alice's own: the site refuses, the app shows its message
        d.commentList.getChildAt(0).findViewById(R.id.comment_up).performClick();
        // Waits for any dialog other than the revoke confirmation, comparing by identity.
        waitUntil("refusal", () -> ShadowDialog.getLatestDialog() != confirm);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("own comment"));
        d.commentList.getChildAt(1).findViewById(R.id.comment_up).performClick();
        waitUntil("comment vote", () -> text(d.commentList.getChildAt(1).findViewById(R.id.comment_up)).equals("Liked"));
        assertEquals("1", text(d.commentList.getChildAt(1).findViewById(R.id.Votes)));
        // Comment 13's votes map now holds alice's uid 1 with +1.
        assertEquals(1, (int) server.comments.get(13).votes.get(1));
    }

    @Test
    public void aNewCommentIsStoredAndShown() {
        Widget_Description d = signedInDeal("102");
        ((EditText) d.mainLayout.findViewById(R.id.commentText)).setText("Typing on it now");
        d.submitComment.performClick();
        // The text is checked before the wait below, so it must appear at once, before the server
        // has stored it.
        assertEquals("Typing on it now", texts(d.commentList.getChildAt(2), R.id.Comment).get(0).trim());
        // New cids are the highest existing cid plus one, so 13 comments become 14.
        waitUntil("stored", () -> server.comments.size() == 14);
        OzServer.Comment c = server.comments.get(14);
        assertEquals(102, c.nid);
        // parent 0 marks a top-level comment.
        assertEquals(0, c.parent);
        assertEquals(1, c.uid);
        assertTrue(lastPage(d).contains("Typing on it now"));
    }

    @Test
    public void aReplyToTheSecondCommentOnAPageLandsUnderThatComment() {
        Widget_Description d = signedInDeal("101");
        d.commentList.getChildAt(1).findViewById(R.id.comment_reply).performClick();
        waitUntil("reply form", () -> d.reply_to_container.getVisibility() == android.view.View.VISIBLE);
        assertEquals("@bob", text(d.reply_to_container.findViewById(R.id.reply_to_name)));
        ((EditText) d.mainLayout.findViewById(R.id.commentText)).setText("It folds flat, yes");
        d.submitComment.performClick();
        // A settle() instead of waitUntil(), so the checks read the state straight after it.
        settle();
        OzServer.Comment reply = server.comments.get(14);
        assertTrue("reply stored", reply != null);
        assertEquals(2, reply.parent);
        // renderComment() draws each child right after its parent one level deeper, so the reply
        // to the level-2 comment at index 1 lands at index 2 as level3.
        assertEquals("level3", d.commentItems.get(2).getLevel());
    }

    @Test
    public void anOpenReplyEndsWithItsDealAndAFormWithoutTokenOpensNoReply() {
        Widget_Description d = signedInDeal("101");
        d.commentList.getChildAt(1).findViewById(R.id.comment_reply).performClick();
        waitUntil("reply form", () -> d.reply_to_container.getVisibility() == android.view.View.VISIBLE);
        // Following a link to another deal must end the open reply. Otherwise the text would post
        // as a reply on deal 101 instead of a top-level comment on 102.
        shadowOf(d.SmallText).getWebViewClient().shouldOverrideUrlLoading(d.SmallText, "https://www.ozbargain.com.au/node/102");
        waitUntil("the linked deal", () -> d.isViewing.endsWith("/node/102"));
        ((EditText) d.mainLayout.findViewById(R.id.commentText)).setText("Still in stock");
        d.submitComment.performClick();
        waitUntil("stored", () -> server.comments.size() == 14);
        assertEquals(102, server.comments.get(14).nid);
        assertEquals(0, server.comments.get(14).parent);

        // the session ended on the site: the reply form comes without its token
        server.sessions.clear();
        d.commentList.getChildAt(0).findViewById(R.id.comment_reply).performClick();
        waitUntil("reply form asked", () -> server.log.contains("GET www.ozbargain.com.au/ozbapi/comment/12/replyform"));
        settle();
        assertEquals(android.view.View.GONE, d.reply_to_container.getVisibility());
    }
}
