/*
 * Covers the profile tab at index 4: signing in by form, showing the profile and its activities,
 * keeping the session across a restart, signing out, wrong passwords, too many failed attempts and
 * a second-factor link. signInWithTheForm starts the app, fills the form and submits it; the tests
 * then wait on which controls the tab shows. logins counts login posts, which proves a restart
 * reused the stored cookie instead of posting the form again.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestBase {
    /**
     * Root view of the profile tab; the login form or the profile is shown inside it, so
     * findViewById returning null or not tells which one is up.
     */
    private View profile;

    private Helper_DB db() {
        return ((OzBargainApplication) RuntimeEnvironment.getApplication()).getmDbHelper();
    }

    private void signInWithTheForm(String name, String password) {
        startApp();
        activity.tabLayout.getTabAt(4).select();
        profile = tab(4).getView();
        ((EditText) profile.findViewById(R.id.user_input)).setText(name);
        ((EditText) profile.findViewById(R.id.password_input)).setText(password);
        profile.findViewById(R.id.btnSubmit).performClick();
    }

    private long logins() {
        // Counts only the login form posts in the server log.
        return server.log.stream().filter(l -> l.equals("POST www.ozbargain.com.au/ozbapi/login/")).count();
    }

    @Test
    public void signInShowsTheProfileKeepsTheSessionAndSignsOut() throws Exception {
        signInWithTheForm("alice", "alicepass");
        // The logout button exists only once the profile is shown.
        waitUntil("profile", () -> profile.findViewById(R.id.btnSubmitLogout) != null);
        assertEquals("alice", ((TextView) profile.findViewById(R.id.pageTitle)).getText().toString());
        assertEquals("https://www.ozbargain.com.au/img/user1.png", activity.user.getUserImage());
        assertEquals("1", activity.user.getUid());
        LinearLayout activities = profile.findViewById(R.id.activities);
        assertEquals(5, activities.getChildCount());
        assertEquals("commented on Mechanical keyboard with brown switches", texts(activities.getChildAt(0), R.id.User).get(0));
        // The session cookie is stored in the database, which the restart below depends on.
        assertTrue(db().getSetting("cookies").contains("SESS"));

        // an activity follows the site's redirect to its deal
        activities.getChildAt(0).findViewById(R.id.User).performClick();
        waitUntil("the deal", () -> activity.descriptionLoader.isViewing.endsWith("/node/102"));

        pullToRefresh(profile);
        // The count reaches 3 only once the refresh has fetched /user/ again after the earlier
        // fetches.
        waitUntil("refreshed", () -> server.log.stream().filter(l -> l.equals("GET www.ozbargain.com.au/user/")).count() == 3);

        // a restart signs in again with the stored session cookie, posting no form; as in a new
        // process, the user starts signed out and the cookies are only in the database
        activity.user.setSignin(false);
        // A new activity signs in with the stored cookie; the fourth /user/ fetch is its own, and
        // the login count stays at 1.
        OzBargainActivity again = Robolectric.buildActivity(OzBargainActivity.class).setup().get();
        waitUntil("session kept", () -> server.log.stream().filter(l -> l.equals("GET www.ozbargain.com.au/user/")).count() == 4);
        settle();
        assertTrue(again.user.isSignin());
        assertEquals(1, logins());

        // Signing out clears the stored username, and the server ends the session.
        profile.findViewById(R.id.btnSubmitLogout).performClick();
        waitUntil("signed out", () -> profile.findViewById(R.id.password_input) != null);
        assertFalse(activity.user.isSignin());
        assertEquals("", db().getSetting("username"));
        waitUntil("session ended", () -> server.sessions.isEmpty());
    }

    @Test
    public void anActivityWithoutABoldNameStillShows() {
        signInWithTheForm("alice", "alicepass");
        waitUntil("profile", () -> profile.findViewById(R.id.btnSubmitLogout) != null);
        Fragment_Profile fragment = tab(4);
        // The loader callback gets hand-written HTML whose activity has no bold name, and its text
        // still shows in full.
        fragment.OzHttpLoaderDone("<a id=\"menu-user\" href=\"/user/1\">alice</a><div class=\"user-activities\"><div class=\"activity\">"
                + "<div class=\"left\"></div><div class=\"action\">Voted on <a href=\"/node/101\">Laptop stand</a></div></div></div>",
                "https://www.ozbargain.com.au/user/", "getLoginForm");
        View shown = fragment.getView();
        assertEquals("[Voted on Laptop stand]", texts(shown.findViewById(R.id.activities), R.id.User).toString());
    }

    @Test
    public void aWrongPasswordAlertsAndClearsTheStoredCredentials() {
        // A wrong password clears both stored credentials and leaves the user signed out.
        signInWithTheForm("alice", "wrong");
        waitUntil("alert", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Sorry. Unrecognised username or password.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("", db().getSetting("username"));
        assertEquals("", db().getSetting("password"));
        assertFalse(activity.user.isSignin());
    }

    @Test
    public void tooManyFailedSignInsAreReported() {
        // Five earlier failures for alice make the server answer the next sign-in with the
        // too-many-attempts message.
        server.failedLogins.put("alice", 5);
        signInWithTheForm("alice", "alicepass");
        waitUntil("alert", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("There have been too many failed attempts"));
        assertFalse(activity.user.isSignin());
    }

    @Test
    public void theSecondFactorLinkIsCheckedThenSignsIn() {
        signInWithTheForm("carol", "carolpass");
        waitUntil("second factor panel", () -> activity.login_2ndFactor.getVisibility() == View.VISIBLE);
        EditText link = activity.login_2ndFactor.findViewById(R.id.user_input);
        // A deal URL is not a confirmation link, so the panel stays open with the invalid-link
        // message.
        link.setText("https://www.ozbargain.com.au/node/101");
        activity.login_2ndFactor.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.login2FAMsgInvalidLink), activity.loginInfo.getText().toString());
        assertEquals(View.VISIBLE, activity.login_2ndFactor.getVisibility());

        // The confirmation link is read from the server log, where the server writes it.
        String mailed = server.log.stream().filter(l -> l.startsWith("login confirmation link for carol: "))
                .findFirst().get().substring("login confirmation link for carol: ".length());
        link.setText(mailed);
        activity.login_2ndFactor.findViewById(R.id.btnSubmit).performClick();
        // A valid link closes the panel and signs carol in, with uid 3.
        assertEquals(View.GONE, activity.login_2ndFactor.getVisibility());
        waitUntil("signed in", () -> activity.user.isSignin());
        assertEquals("3", activity.user.getUid());
    }
}
