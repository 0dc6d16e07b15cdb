/*
 * Covers the notifications tab at index 3, the push message service and the push settings sent to
 * the server. The push helper builds the data bundle a message carries and hands it straight to a
 * newly created service; shown reads what the notification manager has posted; db reaches the
 * application's database helper, so rows written before the app starts are the ones the app reads.
 * Tests that need notifications add them or push messages before starting the app, then check the
 * list, the posted notifications and what the server received.
 */
package com.alrelix.tools.ozbargainfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationTest extends AppTestBase {
    private Fragment_Notification notifications;

    private Helper_DB db() {
        // The application owns this helper; the tests write notifications and settings through it
        // before or while the activity runs.
        return ((OzBargainApplication) RuntimeEnvironment.getApplication()).getmDbHelper();
    }

    /** Hands a push message to the service, as the Firebase library does. */
    private void push(String id, String nid, String title) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("des", "New deal matching your keywords");
        data.putString("url", "https://www.ozbargain.com.au/node/" + nid);
        // The tab value 3 matches the notifications tab, which the opened deal selects later.
        data.putString("tab", "3");
        data.putString("id", id);
        // Each call builds and creates a new service instance.
        Robolectric.buildService(Service_PushNotification.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> shown() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far in the test, oldest first.
        return shadowOf(manager).getAllNotifications();
    }

    private void openNotifications() {
        startApp();
        notifications = tab(3);
        // The list has two deals, and each has a full description, which means each deal's page
        // has been fetched.
        waitUntil("details of the notified deals", () -> notifications.filtered_items.size() == 2
                && notifications.filtered_items.stream().allMatch(i -> !i.getFulldes().isEmpty()));
    }

    @Test
    public void theTabListsNotificationsNewestFirstWithTheirDetailsOpensAndRemovesThem() {
        db().addNotification("https://www.ozbargain.com.au/node/102", "Keyboard", "");
        db().addNotification("https://www.ozbargain.com.au/node/106", "SSD", "");
        openNotifications();
        // Node 106 was added last and comes first, so the list is newest first.
        assertEquals("External SSD 1TB", notifications.filtered_items.get(0).getBigtitle());
        // The poster comes from the fetched deal page; the stored notification only had a title.
        assertEquals("dave", notifications.filtered_items.get(1).getPoster());
        assertTrue(server.log.contains("GET www.ozbargain.com.au/node/102"));

        View row = notifications.arrayAdapter.getView(0, null, notifications.lstTest);
        ((ViewGroup) row.findViewById(R.id.itemMini)).getChildAt(0).performClick();
        waitUntil("details", () -> activity.descriptionLoader.isViewing.endsWith("/node/106"));
        // A fresh row view is taken, and removing it deletes the entry both from the list and from
        // the database.
        notifications.arrayAdapter.getView(0, null, notifications.lstTest).findViewById(R.id.removeNotification).performClick();
        assertEquals(1, notifications.filtered_items.size());
        assertEquals(1, db().getAllNotifications().size());
    }

    @Test
    public void settingsAreSavedAndPostedAndActivationShowsItsStatus() {
        startApp();
        notifications = tab(3);
        View tab = notifications.getView();
        tab.findViewById(R.id.topbar_menu_toggle).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.pushSettings).getVisibility());
        ((EditText) tab.findViewById(R.id.push_keyword)).setText("caf\u00e9");
        ((CheckBox) tab.findViewById(R.id.push_chkTitle)).performClick();
        // getOrDefault keeps the wait from failing before anything has been posted.
        waitUntil("posted", () -> server.pushSettings.getOrDefault("", "").contains("\"pushdata_titleChk\":\"true\""));
        assertTrue(server.pushSettings.get("").contains("\"pushdata_keyword\":\"caf\u00e9\""));
        assertEquals("caf\u00e9", db().getSetting("push_keyword"));
        assertEquals("true", db().getSetting("push_titleChk"));

        Button activate = tab.findViewById(R.id.push_activate);
        TextView status = tab.findViewById(R.id.push_status);
        // Status and label change at once; the post to the server follows later, so the test waits
        // for it.
        activate.performClick();
        assertEquals("Status: activated", status.getText().toString());
        assertEquals("Deactivate", activate.getText().toString());
        waitUntil("activation posted", () -> server.pushSettings.get("").contains("\"pushdata_activate\":\"true\""));
        activate.performClick();
        assertEquals("Status: deactivated", status.getText().toString());
        assertEquals("Activate", activate.getText().toString());
        waitUntil("deactivation posted", () -> server.pushSettings.get("").contains("\"pushdata_activate\":\"false\""));
        tab.findViewById(R.id.pushSettings_background).performClick();
        assertEquals(View.GONE, tab.findViewById(R.id.pushSettings).getVisibility());
    }

    @Test
    public void pushMessagesAreStoredShownUnlessMutedAndOpenTheirDeal() {
        // The first message is stored and shown.
        push("7", "104", "Puzzle game for 5 dollars");
        assertEquals(1, shown().size());
        assertEquals("Puzzle game for 5 dollars", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        // With push_noMsg set, the second message is still stored, making two rows, but no new
        // notification is shown.
        db().updateSetting("push_noMsg", "true");
        push("8", "102", "Mechanical keyboard");
        assertEquals(1, shown().size());
        assertEquals(2, db().getAllNotifications().size());

        // The intent saved in the notification's content intent starts a new activity, as a tap on
        // the notification would.
        Intent open = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(OzBargainActivity.class, open).setup();
        activity = controller.get();
        waitUntil("the deal", () -> activity.descriptionLoader.isViewing.endsWith("/node/104"));
        // The tab extra of the message picks tab 3.
        assertEquals(3, activity.tabLayout.getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.scrollUpContent_description.getVisibility());
    }

    @Test
    public void aPushOpenedWhileTheAppRunsRefreshesTheListAndOpensTheDeal() {
        db().addNotification("https://www.ozbargain.com.au/node/102", "Keyboard", "");
        push("9", "106", "External SSD 1TB");
        openNotifications();
        Object_OzItem before = notifications.filtered_items.get(0);
        // Handing the notification intent to the running activity rebuilds the list, so position 0
        // holds a new object and not the one seen before.
        controller.newIntent(shadowOf(shown().get(0).contentIntent).getSavedIntent());
        assertNotSame(before, notifications.filtered_items.get(0));
        waitUntil("the deal", () -> activity.descriptionLoader.isViewing.endsWith("/node/106"));
        assertEquals(3, activity.tabLayout.getSelectedTabPosition());
    }

    @Test
    public void aNewTokenIsPostedToThePushServer() {
        startApp();
        // A new token is posted as a change ending in " -> token-2" and stored on the user.
        Robolectric.buildService(Service_PushNotification.class).create().get().onNewToken("token-2");
        waitUntil("token posted", () -> server.tokenChanges.contains(" -> token-2"));
        assertEquals("token-2", activity.user.getFCMToken());
    }
}
