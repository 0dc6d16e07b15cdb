/*
 * Shows the saved notification items as a list, along with a panel of push settings that are
 * stored locally and posted to a server. Database rows are reversed and turned into list items,
 * each preferring a cached full copy. A walk then steps through the list one item at a time,
 * requesting the full page of each item that has no usable cache, and OzHttpLoaderDone advances
 * the walk after each page arrives. When the walk runs off the end, the list is redrawn from the
 * cache and the refresh spinner stops. Each setting widget saves and posts on change, and
 * setViewFromData copies the stored settings back onto the widgets.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Fragment_Notification extends Fragment_Base implements Helper_HttpGet.OzHttpLoaderCallback {
    private final String fragmentId = "notification";
    private final Helper_HttpGet httpLoader = new Helper_HttpGet();
    private final Gson gson = new Gson();
    /**
     * Notification rows from the database, newest first after the reverse in
     * updateAllNotifications. Each row holds the item link at index 0, the title at 1 and the
     * short description at 2, as showLatestItem reads them. It is null until
     * updateAllNotifications first runs.
     */
    private List<List<String>> allExistingNotifications;
    Adapter_OzItem arrayAdapter;

    private CheckBox push_freebieChk_id;
    private CheckBox push_desChk_id;
    private CheckBox push_titleChk_id;
    private CheckBox push_newdealChk_id;
    private TextView push_status_id;
    private Button push_activatebutton;
    private Spinner push_cond_id;
    private CheckBox push_homeChk_id;
    private EditText push_keyword_id;
    private CheckBox push_noMsg_id;
    private SwipeRefreshLayout swipeContainer;

    View footerView;
    ListView lstTest;
    TextView pageTitle;
    LinearLayout topbar_menu;
    LinearLayout topbar_menu_background;
    /**
     * Either "none" or "topbar_menu". widget_3dots_show keeps it in step with the settings panel,
     * and the toggle and the back press read it to decide whether to open or close.
     */
    String isUp = "none";

    /**
     * Last values read from the settings store by setViewFromData; onUserAction works from local
     * variables with the same names instead.
     */
    private String push_noMsg;
    private String push_cond = "";
    private String push_keyword = "";
    private String push_titleChk = "";
    private String push_desChk = "";
    private String push_homeChk = "";
    private String push_freebieChk = "";
    private String push_newdealChk = "";
    private String push_activate = "";

    /**
     * The same list object backs arrayAdapter, so it is cleared and refilled in place, and
     * notifyDataSetChanged then redraws it.
     */
    ArrayList<Object_OzItem> filtered_items = new ArrayList<>();
    ArrayList<Object_OzItem> original_items = new ArrayList<>();
    /**
     * Index of the item the walk handled last. It is -1 between walks, so the first increment
     * lands on index 0.
     */
    private int downloadBMPointer = -1;
    /**
     * Carries the flag across asynchronous page loads so that OzHttpLoaderDone can continue the
     * walk with it.
     */
    private boolean curr_force_reload_state = false;
    // Raised when a walk starts; only the latest walk's page loads carry it on.
    private int walkId = 0;

    private final String prevChanges = "";

    public void initUI() {
        httpLoader.setCallback(this);
        swipeContainer = curr_view.findViewById(R.id.swipeContainer);
        // A pull reloads the rows from the database and starts a new walk; the spinner stops only
        // when that walk runs off the end of the list.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override

            public void onRefresh() {
                updateAllNotifications();
                showLatestItem(true);
            }

        });

        final LayoutInflater footerviewLayout = (LayoutInflater) curr_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and kept hidden.
        footerView = footerviewLayout.inflate(R.layout.row_footer_message, null, false);
        footerView.setVisibility(View.GONE);
        lstTest = curr_view.findViewById(R.id.item_list);
        lstTest.requestFocus();
        // Added before setAdapter, which older Android versions require for a footer to show.
        lstTest.addFooterView(footerView);
        arrayAdapter = new Adapter_OzItem(curr_activity, filtered_items, "normal");
        // The hosting activity must implement the adapter callback, or this cast throws
        // ClassCastException.
        arrayAdapter.setCallback((Adapter_OzItem.OzItemAdapterCallback) curr_activity);
        lstTest.setAdapter(arrayAdapter);

        pageTitle = curr_view.findViewById(R.id.pageTitle);

        topbar_menu = curr_view.findViewById(R.id.pushSettings);
        topbar_menu_background = curr_view.findViewById(R.id.pushSettings_background);
        topbar_menu_background.setVisibility(View.INVISIBLE);
        // Tapping the dimmed background closes the panel, and closing it also saves the settings.
        topbar_menu_background.setOnClickListener(view -> widget_3dots_show(false));

        ImageView topbar_menu_toggle = curr_view.findViewById(R.id.topbar_menu_toggle);
        topbar_menu_toggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callback != null) {
                    // Opens the panel when it is closed and closes it otherwise.
                    widget_3dots_show(isUp.equalsIgnoreCase("none"));
                }
            }
        });

        push_cond_id = curr_view.findViewById(R.id.push_cond);
        push_keyword_id = curr_view.findViewById(R.id.push_keyword);
        push_titleChk_id = curr_view.findViewById(R.id.push_chkTitle);
        push_desChk_id = curr_view.findViewById(R.id.push_chkDes);
        push_homeChk_id = curr_view.findViewById(R.id.push_chkHome);
        push_freebieChk_id = curr_view.findViewById(R.id.push_chkFreebie);
        push_newdealChk_id = curr_view.findViewById(R.id.push_chkNewdeal);
        push_status_id = curr_view.findViewById(R.id.push_status);
        push_activatebutton = curr_view.findViewById(R.id.push_activate);
        push_noMsg_id = curr_view.findViewById(R.id.push_noMsg);

        push_activatebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only this button passes true and toggles activation; every other widget saves
                // with the flag false.
                Fragment_Notification.this.onUserAction(true);
            }
        });

        push_cond_id.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Fragment_Notification.this.onUserAction(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The keyword is saved when the field loses focus, not on each keystroke.
        push_keyword_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Fragment_Notification.this.onUserAction(false);
                }
            }
        });

        push_titleChk_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Fragment_Notification.this.onUserAction(false);
            }
        });

        push_desChk_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Fragment_Notification.this.onUserAction(false);
            }
        });

        push_homeChk_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Fragment_Notification.this.onUserAction(false);
            }
        });

        push_freebieChk_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Fragment_Notification.this.onUserAction(false);
            }
        });

        push_newdealChk_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Fragment_Notification.this.onUserAction(false);
            }
        });
        setViewFromData();
    }

    // Walks the list one item at a time, downloading full item pages that are not cached yet;
    // stops when the pointer runs past the end of the list.
    private void doBackgroundUpdate(Boolean forceReload) {
        // showLatestItem always passes true, and the recursive calls and OzHttpLoaderDone pass the
        // same value on, so within this code the flag is true for every walk.
        curr_force_reload_state = forceReload;
        try {
            downloadBMPointer++;
            int iPos = downloadBMPointer;
            // Past the last item, or on an empty list, get throws IndexOutOfBoundsException, and
            // the catch below treats that as the end of the walk.
            Object_OzItem item = filtered_items.get(iPos);
            String key = item.getLinkview();
            Boolean doDownload = false;
            String itemJson = mDbHelper.getItem(key);
            // A cached copy is accepted only if it parses, has a non-empty full description, and
            // the list item is not marked deleted. An accepted item moves straight to the next
            // index through a recursive call.
            if (itemJson.length() > 0) {
                TypeToken<Object_OzItem> cTypeToken = new TypeToken<Object_OzItem>() {
                };
                Object_OzItem cachedItem = gson.fromJson(itemJson, cTypeToken.getType());
                if ((cachedItem == null || cachedItem.getFulldes().length() <= 0) || item.isDeleted()) {
                    doDownload = true;
                } else {
                    doBackgroundUpdate(forceReload);
                }
            } else {
                doDownload = true;
            }

            if (doDownload) {
                if (isNetworkAvailable()) {
                    // A request ends this call, and the walk resumes in OzHttpLoaderDone when the
                    // page arrives. Without network the item is skipped and the walk moves on.
                    if (forceReload || item.getFulldes().isEmpty()) {
                        // The option tags the request with the current walk. For example, walk 3
                        // sends "loadItem3", so a late reply tagged "loadItem2" does not restart
                        // an old chain.
                        httpLoader.getPage(curr_activity, key, "loadItem" + walkId);
                    } else {
                        doBackgroundUpdate(forceReload);
                    }
                } else {
                    doBackgroundUpdate(forceReload);
                }
            }
        } catch (Exception e) {
            // Reached past the end of the list or on any other error. It resets the pointer for
            // the next walk, redraws without starting another walk so that newly cached full
            // copies and removals now show, and stops the pull-to-refresh spinner.
            downloadBMPointer = -1;
            showLatestItem(false);
            swipeContainer.setRefreshing(false);
        }
    }

    private void updateAllNotifications() {
        List<List<String>> db = mDbHelper.getAllNotifications();
        // The whole list is swapped in, so a walk in progress keeps indexing filtered_items and is
        // not disturbed by the new rows.
        Collections.reverse(db);
        allExistingNotifications = db;
    }

    /**
     * Rebuilds filtered_items from allExistingNotifications, so updateAllNotifications must have
     * run first. Example: a row ("L", "Title", "Short") with no cached copy gives a new item
     * titled "Title" with quick description "Short". If a cached copy with a full description
     * exists, that copy is shown instead. Either way the item's link is set to "L" and its view
     * mode to "notification".
     */
    private void showLatestItem(Boolean do_background_update) {
        filtered_items.clear();

        for (List<String> row : allExistingNotifications) {
            Object_OzItem obj = new Object_OzItem();
            Boolean useInitialObj = true;

            String key = row.get(0);
            // Rows with an empty link are left out of the list.
            if (key.isEmpty())
                continue;

            String itemJson = mDbHelper.getItem(key);
            if (itemJson.length() > 0) {
                TypeToken<Object_OzItem> cTypeToken = new TypeToken<Object_OzItem>() {
                };
                Object_OzItem cachedItem = this.gson.fromJson(itemJson, cTypeToken.getType());
                // A deleted cached copy, or one without a full description, falls back to the
                // row's own title and short text.
                if (cachedItem == null || cachedItem.isDeleted() || (cachedItem.getFulldes().length() <= 0)) {
                    useInitialObj = true;
                } else {
                    useInitialObj = false;
                    obj = cachedItem;
                }
            }

            if (useInitialObj) {
                obj.setQuickdes(row.get(2));
                obj.setBigtitle(row.get(1));
            }

            obj.setLinkview(key);
            obj.setViewMode("notification");
            filtered_items.add(obj);
        }

        arrayAdapter.notifyDataSetChanged();
        if (do_background_update) {
            // Raising walkId before resetting the pointer makes any page load still pending from
            // an earlier walk stop instead of advancing this one.
            walkId++;
            downloadBMPointer = -1;
            doBackgroundUpdate(do_background_update);
        }
    }

    protected boolean isNetworkAvailable() {
        return Helper_Tools.isNetworkAvailable(curr_activity);
    }

    private void notice(String m) {
        Helper_Tools.notice(m, curr_activity);
    }

    /**
     * Settings are written locally before the post. The post runs without waiting; if it fails,
     * a notice tells that the server did not take them.
     */
    private void onUserAction(Boolean triggerActivation) {
        // Nothing is stored unless the network is available.
        if (isNetworkAvailable()) {
            try {
                // The toggle works from the stored value, not from the button text.
                String push_activate = this.mDbHelper.getSetting("push_activate");
                // Toggles activation. Any stored value other than "true", including an empty one,
                // becomes "true", as setViewFromData shows it deactivated.
                if (triggerActivation) {
                    if (!push_activate.equalsIgnoreCase("true")) {
                        push_activate = "true";
                        this.push_status_id.setText("Status: activating...");
                    } else {
                        push_activate = "false";
                        this.push_status_id.setText("Status: deactivating...");
                    }
                    this.mDbHelper.updateSetting("push_activate", push_activate);
                }
                // The spinner position is stored as text, so position 2 gives "2", which
                // setViewFromData parses back; no selection (-1) gives an empty string.
                String push_cond = push_cond_id.getSelectedItemPosition() != -1 ? Integer.toString(push_cond_id.getSelectedItemPosition()) : "";
                String push_keyword = this.push_keyword_id.getText().toString();
                String push_titleChk = this.push_titleChk_id.isChecked() ? "true" : "false";
                String push_desChk = this.push_desChk_id.isChecked() ? "true" : "false";
                String push_homeChk = this.push_homeChk_id.isChecked() ? "true" : "false";
                String push_freebieChk = this.push_freebieChk_id.isChecked() ? "true" : "false";
                String push_newdealChk = this.push_newdealChk_id.isChecked() ? "true" : "false";
                String push_noMsg = this.push_noMsg_id.isChecked() ? "true" : "false";
                this.mDbHelper.updateSetting("push_cond", push_cond);
                this.mDbHelper.updateSetting("push_keyword", push_keyword);
                this.mDbHelper.updateSetting("push_titleChk", push_titleChk);
                this.mDbHelper.updateSetting("push_desChk", push_desChk);
                this.mDbHelper.updateSetting("push_homeChk", push_homeChk);
                this.mDbHelper.updateSetting("push_freebieChk", push_freebieChk);
                this.mDbHelper.updateSetting("push_newdealChk", push_newdealChk);
                this.mDbHelper.updateSetting("push_noMsg", push_noMsg);

                JSONObject reqData = new JSONObject();
                reqData.put("action", "update");
                reqData.put("regid", this.user.getFCMToken());
                reqData.put("pushdata_cond", push_cond);
                // Each double quote in the keyword gets a backslash before it, on top of
                // JSONObject's own escaping. The keyword a"b is sent as the value a\"b, while the
                // local setting keeps a"b.
                reqData.put("pushdata_keyword", push_keyword.replace("\"", "\\\""));
                reqData.put("pushdata_titleChk", push_titleChk);
                reqData.put("pushdata_desChk", push_desChk);
                reqData.put("pushdata_homeChk", push_homeChk);
                reqData.put("pushdata_freebieChk", push_freebieChk);
                reqData.put("pushdata_newdealChk", push_newdealChk);
                reqData.put("pushdata_activate", push_activate);

                // The post runs off the main thread and this returns at once. setViewFromData then
                // shows the stored values, including the new status and button text, without
                // waiting for the server.
                new sendDataToHost(reqData, curr_activity).execute();
                setViewFromData();
            } catch (Exception e) {
                // Catches errors raised before the post starts, such as store or JSON errors; a
                // failed post is reported by the task instead.
                notice("Cannot save setting. Please try again.");
                e.printStackTrace();
            }

        } else {
            notice("Network is not available. Cannot save setting.");
        }

    }

    /**
     * Posts one settings request through execAppData on a background thread and ignores the
     * server's reply. Any exception only sets failed, including an HTTP error status that makes
     * getInputStream throw, and onPostExecute then reports the failure on the main thread.
     */
    private class sendDataToHost extends AsyncTask<Void, Void, Void> {
        private final JSONObject data;
        private final Activity mActivity;
        private ProgressDialog mDialog;
        private boolean failed = false;

        public sendDataToHost(JSONObject data, Activity activity) {
            this.data = data;
            this.mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                execAppData(this.data);
            } catch (Exception e) {
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (failed) notice("Cannot save setting. Please try again.");
        }

    }

    public String execAppData(JSONObject jsonAppData) throws Exception {
        String urlReq = "https://service.ozdeals.example/android/pushSettings/";
        String urlParameters = jsonAppData.toString();
        URL url = new URL(urlReq);
        Helper_Tools.logTraffic(urlReq);
        // Content-Length counts UTF-8 bytes, not characters: a keyword "é" is one char but adds
        // two bytes.
        byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setRequestMethod("POST");
        urlConn.setRequestProperty("Content-Length", String.valueOf(postData.length));
        urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
        urlConn.setRequestProperty("Accept", "application/json");
        urlConn.setRequestProperty("Content-type", "application/json; charset=UTF-8");
        // Needed for HttpURLConnection to send a request body with the POST.
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);

        try {
            DataOutputStream output = new DataOutputStream(urlConn.getOutputStream());

            // The UTF-8 bytes counted above.
            output.write(postData);
            output.flush();
            output.close();

            // Read the whole server response.
            StringBuilder response = new StringBuilder();
            int cp;
            // For HTTP error statuses HttpURLConnection throws IOException here, which reaches the
            // caller after the finally block disconnects.
            InputStream inputStream = urlConn.getInputStream();
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            // Reads one char at a time until read returns -1 at the end of the stream.
            while ((cp = reader.read()) >= 0) {
                response.append((char) cp);
            }
            reader.close();

            return response.toString();
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            urlConn.disconnect();
        }
    }

    /**
     * Copies the stored settings onto the widgets. An empty stored condition or keyword leaves
     * that widget as it is. Each checkbox is ticked only for a value equal to "true" ignoring
     * case, so any other value, including an empty one, clears it. A non-numeric condition would
     * make parseInt throw NumberFormatException.
     */
    private void setViewFromData() {
        this.push_cond = this.mDbHelper.getSetting("push_cond");
        this.push_keyword = this.mDbHelper.getSetting("push_keyword");
        this.push_titleChk = this.mDbHelper.getSetting("push_titleChk");
        this.push_desChk = this.mDbHelper.getSetting("push_desChk");
        this.push_homeChk = this.mDbHelper.getSetting("push_homeChk");
        this.push_freebieChk = this.mDbHelper.getSetting("push_freebieChk");
        this.push_newdealChk = this.mDbHelper.getSetting("push_newdealChk");
        this.push_activate = this.mDbHelper.getSetting("push_activate");
        this.push_noMsg = this.mDbHelper.getSetting("push_noMsg");
        if (this.push_cond.length() > 0) {
            this.push_cond_id.setSelection(Integer.parseInt(this.push_cond));
        }
        if (this.push_keyword.length() > 0) {
            this.push_keyword_id.setText(this.push_keyword, TextView.BufferType.EDITABLE);
        }
        this.push_titleChk_id.setChecked(this.push_titleChk.equalsIgnoreCase("true"));
        this.push_desChk_id.setChecked(this.push_desChk.equalsIgnoreCase("true"));
        this.push_noMsg_id.setChecked(this.push_noMsg.equalsIgnoreCase("true"));
        this.push_homeChk_id.setChecked(this.push_homeChk.equalsIgnoreCase("true"));
        this.push_freebieChk_id.setChecked(this.push_freebieChk.equalsIgnoreCase("true"));
        this.push_newdealChk_id.setChecked(this.push_newdealChk.equalsIgnoreCase("true"));

        // Status text and button label follow the stored activation value: "Deactivate" when
        // active, "Activate" otherwise.
        if (this.push_activate.equalsIgnoreCase("true")) {
            this.push_status_id.setText("Status: activated");
            this.push_activatebutton.setText("Deactivate");
        } else {
            this.push_status_id.setText("Status: deactivated");
            this.push_activatebutton.setText("Activate");
        }

    }

    @Override
    public void onResume() {
        // Reloads the rows and starts a new walk. On first show this runs after onViewCreated's
        // walk and supersedes it; pages already requested by the earlier walk are still cached but
        // do not continue that walk.
        updateAllNotifications();
        showLatestItem(true);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The shared fields must be set before initUI and showLatestItem use them, and the
        // activity must implement Interface_Communication for the cast below.
        curr_activity = getActivity();
        mApplication = (OzBargainApplication) curr_activity.getApplication();
        user = mApplication.getCurrentUser();
        mDbHelper = mApplication.getmDbHelper();
        curr_view = view;
        callback = (Interface_Communication) curr_activity;

        try {
            // Any failure here is ignored, and the setup continues.
            mDbHelper.getAppCode(curr_activity);
        } catch (Exception e) {
        }
        // Must run before showLatestItem, which iterates allExistingNotifications.
        updateAllNotifications();
        initUI();
        showLatestItem(true);
    }

    /**
     * True shows the dimmed background and fades the panel in; false hides both.
     */
    private void widget_3dots_show(Boolean status) {
        if (status) {
            topbar_menu_background.setVisibility(View.VISIBLE);
            Helper_Tools.fade(topbar_menu, true);
            isUp = "topbar_menu";
        } else {
            topbar_menu_background.setVisibility(View.GONE);
            topbar_menu.setVisibility(View.GONE);
            isUp = "none";

            // Closing the panel, by the background tap or the back press, saves the settings and
            // posts them.
            onUserAction(false);
        }
    }

    @Override
    public void OzHttpLoaderDone(String html, String url, String option) {
        // The parsed item is the first value of the returned pair.
        Object_Pair response = Helper_Tools.parseFullItemPageHTML(html, url, mDbHelper);
        Object_OzItem item = (Object_OzItem) response.first();

        // A deleted item is removed from bookmarks, the cache and the notifications, and the rows
        // are reloaded. filtered_items keeps its entries until the walk ends, so the pointer still
        // indexes the same list.
        if (item.isDeleted()) {
            mDbHelper.removeBookmark(url);
            mDbHelper.removeCacheItem(url);
            mDbHelper.removeNotification(url);
            updateAllNotifications();
        } else {
            mDbHelper.addItemCache(url, item);
        }
        // Continues the chain started by doBackgroundUpdate; each finished page load advances it
        // by one item. A load from an earlier walk is stored but ends its chain.
        if (option.equals("loadItem" + walkId)) doBackgroundUpdate(curr_force_reload_state);
    }

    @Override
    public void onReceived_messageFromOthers(String action, Object_Pair obj) {
        // Messages that arrive before the fragment is ready are dropped.
        if (!isFragmentReady())
            return;

        // Removes the item and redraws without starting a walk.
        if (action.equalsIgnoreCase("removeNotification")) {
            Object_OzItem item = (Object_OzItem) obj.first();
            mDbHelper.removeNotification(item.getLinkview());
            updateAllNotifications();
            showLatestItem(false);
        }

        if (action.equalsIgnoreCase("onBackPressed")) {
            // The back press closes the open panel first; only when nothing is open does it ask
            // the activity to go home.
            if (!isUp.equalsIgnoreCase("none")) {
                widget_3dots_show(false);
            } else if (callback != null) {
                callback.onMessage("gotoHome", "");
            }
        }

        if (action.equalsIgnoreCase("gotoSection")) {
            String requestedSection = (String) obj.first();
            // Rebuilds from the rows already loaded without re-reading the database, then starts a
            // new walk.
            if (requestedSection.equalsIgnoreCase("refreshNotificationList")) {
                showLatestItem(true);
            }
        }
    }
}
