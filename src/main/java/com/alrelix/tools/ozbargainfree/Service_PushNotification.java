/*
 * Handles Firebase Cloud Messaging callbacks. A received message has its data fields read and is
 * recorded through Helper_DB. Unless the push_noMsg setting is "true", it is then shown as a
 * notification that opens OzBargainActivity with the message's url, title and description. A new
 * token is posted as JSON, together with the old token, on a background AsyncTask and then stored
 * on the application's user.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows received push messages and reports token changes to the server.
 */
public class Service_PushNotification extends FirebaseMessagingService {

    protected Helper_DB mDbHelper;
    protected Object_User user;
    protected OzBargainApplication mApplication;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        int tab;
        boolean showNotification = false;

        Map<String, String> data = remoteMessage.getData();

        String title = data.get("title");
        String des = data.get("des");
        String url = data.get("url");
        // Integer.parseInt throws NumberFormatException when "tab" or "id" is missing or not
        // numeric. That happens before anything is stored or shown.
        tab = Integer.parseInt(data.get("tab"));
        // Used as the notification id, so a later message with the same id replaces the earlier
        // notification.
        int id = Integer.parseInt(data.get("id"));

        mDbHelper = new Helper_DB(this);

        if (mDbHelper != null) {
            showNotification = true;
            // The message is recorded before the mute check, so muted messages are still saved.
            mDbHelper.addNotification(url, title, des);

            // Only a setting equal to "true", in any case, suppresses the notification.
            if (mDbHelper.getSetting("push_noMsg").equalsIgnoreCase("true")) {
                showNotification = false;
            }
        }

        if (showNotification == false) {
            return;
        }

        Intent intent = new Intent(this, OzBargainActivity.class);
        Bundle extras = new Bundle();
        extras.putString("nodeurl", url);
        extras.putString("title", title);
        extras.putString("des", des);
        // The tab extra is always 3, whatever the payload said.
        extras.putInt("tab", 3);
        intent.putExtras(extras);
        // PendingIntent matching compares the action but not the extras. Using the url as the
        // action keeps intents for different urls distinct even though all use request code 0, and
        // FLAG_ONE_SHOT lets each be fired once.
        intent.setAction(url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        Bitmap notificationLargeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        String notificationChannelId = "ozbargain_notifications";

        //noinspection ConstantConditions
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "OzBargain Notifications";
            String description = des;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(notificationLargeIconBitmap)
                .setTicker("OzBargain - The watchdog")
                .setContentTitle(title)
                .setContentText(des)
                .setContentIntent(pendingIntent);

        notificationManager.notify(id, builder.build());
    }

    /**
     * Called when token is regenerated.
     * @param token New token
     */
    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Persist token associated with the app
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        mApplication = ((OzBargainApplication) getApplication());
        this.user = mApplication.getCurrentUser();
        JSONObject data = new JSONObject();
        try {
            data.put("newToken", token);
            data.put("action", "changeToken");
            data.put("oldToken", this.user.getFCMToken());

            // The POST runs on a background thread, and the local token is updated right away
            // without waiting for the result.
            new sendDataToHost(data).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.user.setFCMToken(token);
    }

    private class sendDataToHost extends AsyncTask<Void, Void, Void> {

        private final JSONObject data;

        public sendDataToHost(JSONObject data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Any network or server error is swallowed, so a failed report is neither retried nor
            // surfaced.
            try {
                postData(data);
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    public String postData(JSONObject data) throws Exception {
        String u = "https://service.vendor.example/android/pushSettings/";
        URL url = new URL(u);
        Helper_Tools.logTraffic(u);
        String jsonString = data.toString();
        // Content-Length is the UTF-8 byte count of the JSON text.
        byte[] postDataBytes= jsonString.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        connection.setRequestProperty("User-Agent", Helper_Tools.getUA());
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-type", "application/json; charset=UTF-8");

        connection.setDoOutput(true);
        connection.setDoInput(true);

        // The connection is released whether the exchange ends or fails.
        try {
            // Send request body.
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(jsonString);
            wr.flush();
            wr.close();

            // getInputStream throws IOException for an HTTP error status, which propagates to the
            // caller after the finally block disconnects.
            Reader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder rawData = new StringBuilder();
            // Reads one character at a time until read returns -1 at end of stream.
            for (int c; (c = in.read()) >= 0; ) {
                rawData.append((char) c);
            }
            in.close();

            return rawData.toString();
        } finally {
            connection.disconnect();
        }
    }
}
