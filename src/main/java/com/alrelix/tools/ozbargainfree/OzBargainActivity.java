/*
 * Runs the main screen: a five-tab pager plus three overlay panels (item description or comments,
 * item options, and a second-factor login prompt) drawn over it. The string field isUp records
 * which overlay is open, and slideDown, view2ndFactorLogin and back presses all read it. Sign-in
 * is a chain of callbacks. autoLogin fetches the user page tagged getLoginForm, and
 * OzHttpLoaderDone either marks the user signed in or scrapes a form token and posts the
 * credentials. OzHttpPostLoaderDone then shows an error, opens the second-factor prompt or
 * re-fetches the page tagged getLoginForm_DoubleCheck to confirm. The historyStack field records
 * tabs the user has left so that "gotoHome" messages can step back through them.
 */
package com.alrelix.tools.ozbargainfree;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements every helper and widget callback interface, so the panels, tabs and HTTP loaders all
 * report back to this one instance, which dispatches on the message or tag strings.
 */
public class OzBargainActivity extends FragmentActivity implements Adapter_OzItem.OzItemAdapterCallback, Widget_Description.DescriptionLoaderCallBack, Helper_SwipeLayoutToHideAndShow.SwipeCallBack, Interface_Communication, Helper_HttpPost.OzHttpPostLoaderCallback, Helper_HttpGet.OzHttpLoaderCallback, Widget_Options.OptionsLoaderCallBack {

    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    OzBargainApplication mApplication;
    String regid;
    Helper_DB mDbHelper;
    Object_User user;
    public final static String EXTRA_MESSAGE = "message";                           //passing extra data to activities
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Each *_background layout is a dimming layer behind its panel, and a click on it closes that
     * panel.
     */
    LinearLayout scrollUpContent_background, scrollUpContent_description, scrollUpContent_options, scrollUpContent_options_background, logIn_background, login_2ndFactor;
    TextView loginInfo;
    ViewPager2 viewPager;
    TabLayout tabLayout;
    /**
     * Tab index to select at launch; it becomes 3 only when the launching intent carries tab == 3.
     */
    private int initFocusTab = 0;
    /**
     * Set just before a back-navigation tab change so that the tab being left is not pushed onto
     * historyStack again; otherwise going back would bounce between the same two tabs.
     */
    private boolean skipRecordNextChange = false;
    Adapter_Fragment allTabsCollection;
    CookieManager cookieManager;
    private final Helper_HttpPost httpLoaderPost = new Helper_HttpPost();
    private final Helper_HttpGet httpLoaderGet = new Helper_HttpGet();
    /**
     * Time of the last onPause/onStop, reset to 0 on each resume; onResume compares it with the
     * current time to decide on a reload.
     */
    private long lastRunTs = 0L;
    private final String msg_conn = "Please enable internet connection.";
    Widget_Description descriptionLoader = new Widget_Description();
    Widget_Options optionsLoader = new Widget_Options();
    /**
     * One of "none", "description", "comments", "more_options" or "2ndFactorLogin"; always
     * compared case-insensitively.
     */
    String isUp = "none";
    /**
     * Link of an item to open right after start-up; the empty string means nothing to open.
     */
    private String openItemOnStartup = "";
    /**
     * Positions of tabs the user has left, most recent last; onMessage("gotoHome") pops from the
     * end.
     */
    ArrayList<Integer> historyStack = new ArrayList<>();
    /**
     * Item the currently open panel acts on; the options panel's changeBookmark action applies to
     * it.
     */
    Object_OzItem curr_item;
    /**
     * True for 2000 ms after the first back press on an empty history, during which a second press
     * finishes the activity.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //get database and refresh current configuration;
        mApplication = (OzBargainApplication) getApplication();
        mDbHelper = mApplication.getmDbHelper();                                       //get database helper;
        user = mApplication.getCurrentUser();
        // The cookie store is built on this context and every cookie is accepted, so session
        // cookies from the login requests are kept.
        Object_CookieStore cookieStore = new Object_CookieStore(this);
        cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        //default override network;
        CookieHandler.setDefault(cookieManager);
        mDbHelper.getCurrentBlockedUsers();

        // Only an extra with tab == 3 is acted on; Bundle.getInt returns 0 for a missing key, so
        // an intent without "tab" changes nothing.
        Bundle extrasTemp = getIntent().getExtras();
        if (extrasTemp != null) {
            if (extrasTemp.getInt("tab") == 3) {
                openItemOnStartup = extrasTemp.getString("nodeurl");
                initFocusTab = 3;
            }
        }
        AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        // SDK start-up is asynchronous; the ads-ready flag flips only when its completion callback
        // runs.
        AppLovinSdk.initializeSdk( this, configuration -> Helper_Tools.setAdsReady(true) );

        // initUI must run before any tab is selected below, because tabLayout is only assigned
        // there.
        initUI();
        // A launch from a notification selects tab 3 and opens the description panel for an item
        // that carries only its link.
        if (!openItemOnStartup.isEmpty()) {
            Objects.requireNonNull(tabLayout.getTabAt(initFocusTab)).select();
            curr_item = new Object_OzItem();
            curr_item.setLinkview(openItemOnStartup);
            viewDescription(curr_item);
        } else {
            // Tab 0 starts out selected, so only a higher start tab needs an explicit selection.
            if(initFocusTab > 1) {
                Objects.requireNonNull(tabLayout.getTabAt(initFocusTab)).select();
            }
        }
        // Both callbacks are set before autoLogin, because autoLogin may start a request whose
        // result arrives through them.
        httpLoaderPost.setCallback(this);
        httpLoaderGet.setCallback(this);
        autoLogin();
    }

    /**
     * Copies the stored credentials into the shared user object and starts sign-in only when the
     * user is not already signed in and both the username and the password are non-empty.
     */
    private void autoLogin() {
        String username = mDbHelper.getSetting("username");
        String passwd = mDbHelper.getSetting("password");
        user.setUsername(username);
        user.setPassword(passwd);
        if(!user.isSignin()){
            if(user.getUsername().length() > 0 && user.getPassword().length() > 0){
                //log in;
                httpLoaderGet.getPageNoCache(this, "https://www.ozbargain.com.au/user/", "getLoginForm");
            }
        }
    }

    /**
     * Styles the window, builds the three overlay panels with their dimming layers and buttons,
     * and wires the tab strip to the pager; onCreate relies on the fields assigned here.
     */
    private void initUI() {
        Window window = getWindow();

        //draw system bar backgrounds and clear FLAG_TRANSLUCENT_STATUS flag;
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //finally change the color
        window.setStatusBarColor(getResources().getColor(R.color.ozbOrange1));
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.main_app);
        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //init screen;
        scrollUpContent_description = findViewById(R.id.scrollUpContent_description);
        scrollUpContent_description.setVisibility(View.GONE);
        // The view is inflated with attachToRoot false and then added explicitly, so the
        // container's layout params apply without attaching it twice.
        View descriptionContentView = mInflater.inflate(R.layout.widget_description, scrollUpContent_description, false);
        scrollUpContent_description.addView(descriptionContentView);
        // The description loader gets the container, the database and the shared user object, so
        // sign-in changes can reach it through onUserDataChanged.
        descriptionLoader.onCreate(scrollUpContent_description, this, mDbHelper, user);                //init loader
        descriptionLoader.setCallback(this);                                                         //set call back;
        scrollUpContent_background = findViewById(R.id.scrollUpContent_background);
        scrollUpContent_background.setVisibility(View.GONE);
        // slideDown also fades out the matching dimming layer, chosen by the current isUp value.
        scrollUpContent_background.setOnClickListener(v -> slideDown(scrollUpContent_description));
        //add swipe capabilities;
        Helper_SwipeLayoutToHideAndShow swipeHelper = new Helper_SwipeLayoutToHideAndShow();
        // Only a top-to-bottom swipe on the description's scroll view is tracked; a completed
        // swipe reaches SwipeCallBackDone, which closes the panel.
        swipeHelper.initializeWithCallback(scrollUpContent_description.findViewById(R.id.ScrollViewDescription), this, Collections.singletonList(Helper_SwipeLayoutToHideAndShow.SwipeDirection.topToBottom));

        //init screen;
        scrollUpContent_options = findViewById(R.id.scrollUpContent_options);
        scrollUpContent_options.setVisibility(View.GONE);
        View optionsContentView = mInflater.inflate(R.layout.widget_options, scrollUpContent_options, false);
        scrollUpContent_options.addView(optionsContentView);
        optionsLoader.onCreate(scrollUpContent_options, this, mDbHelper);                        //init loader
        scrollUpContent_options_background = findViewById(R.id.scrollUpContent_options_background);
        scrollUpContent_options_background.setVisibility(View.GONE);
        scrollUpContent_options_background.setOnClickListener(v -> slideDown(scrollUpContent_options));
        optionsLoader.setCallback(this);                                                         //set call back;

        // The second-factor prompt and its dimming layer start hidden until a login response asks
        // for a confirmation link.
        logIn_background = findViewById(R.id.logIn_background);
        login_2ndFactor = findViewById(R.id.login_2ndFactor);
        View login2ndFactorContentView = mInflater.inflate(R.layout.widget_2ndfactor, login_2ndFactor, false);
        login_2ndFactor.addView(login2ndFactorContentView);
        logIn_background.setVisibility(View.GONE);
        login_2ndFactor.setVisibility(View.GONE);

        Button negativeButton = login2ndFactorContentView.findViewById(R.id.btnCancel);
        // Cancel only hides the prompt when isUp is "2ndFactorLogin", so it leaves any other
        // overlay state alone.
        negativeButton.setOnClickListener(v -> view2ndFactorLogin(false));

        Button positiveButton = login2ndFactorContentView.findViewById(R.id.btnSubmit);
        EditText input = login2ndFactorContentView.findViewById(R.id.user_input);
        // The user pastes the confirmation link from the e-mail. It is accepted only with the
        // site's login-confirm prefix and is then fetched tagged "loginConfirm"; that handler
        // re-runs autoLogin to check that the session is now signed in.
        positiveButton.setOnClickListener(v -> {
            String link = input.getText().toString();
            if(!link.startsWith("https://www.ozbargain.com.au/user/loginconfirm/")){
                loginInfo.setText(R.string.login2FAMsgInvalidLink);
                loginInfo.setVisibility(View.VISIBLE);
            } else {
                loginInfo.setVisibility(View.GONE);
                httpLoaderGet.getPageFinalUrl(this, link, "loginConfirm");
                view2ndFactorLogin(false);
            }
        });

        // Assigned after the Submit listener is created, but before any click can run it.
        loginInfo = findViewById(R.id.msgInfo);

        // Without a connection the user gets a notice, but setup still goes on.
        if (!isNetworkAvailable()) {
            notice(msg_conn);
        }

        //add TabLayoutMediator;
        viewPager = findViewById(R.id.viewPager2);
        tabLayout = findViewById(R.id.tabLayout);
        // The adapter is tied to this activity's fragment manager and lifecycle, so the page
        // fragments follow the activity.
        allTabsCollection = new Adapter_Fragment(getSupportFragmentManager(), getLifecycle());
        // Reads private fields by reflection. If either field is missing or inaccessible, the
        // exception is ignored and the default slop stays. For example, a slop of 8 px becomes 40
        // px.
        try {
            //make horizontal paging less sensitive by raising the touch slop;
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView  = (RecyclerView) recyclerViewField.get(viewPager);
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            Object o = touchSlopField.get(recyclerView);
            if (o != null) {
                touchSlopField.set(recyclerView, ((int) o) * 5);
            }
        }
        catch ( Exception ignored) {
        }
        viewPager.setAdapter(allTabsCollection);
        viewPager.requestFocus();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab's icon goes to full opacity, and the adapter is told which page
                // now has focus.
                Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.icon).setAlpha(1f);
                allTabsCollection.setTabInFocus(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Records the tab being left unless this change is a back step. The flag is
                // cleared on every unselect, so it suppresses exactly one record.
                if(!skipRecordNextChange){
                    historyStack.add(tab.getPosition());
                }
                skipRecordNextChange = false;
                Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.icon).setAlpha(0.6f);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // With five tabs, a limit of 5 keeps every page created while the user switches between
        // them.
        viewPager.setOffscreenPageLimit(5);
        (new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) {
                View v = getLayoutInflater().inflate(R.layout.button_tab, tabLayout, false);
                v.findViewById(R.id.icon).setBackgroundResource(R.drawable.toolbar_home);
                v.findViewById(R.id.icon).setAlpha(1f);
                tab.setCustomView(v);
            }
            if (position == 1) {
                View v = getLayoutInflater().inflate(R.layout.button_tab, tabLayout, false);
                v.findViewById(R.id.icon).setBackgroundResource(R.drawable.toolbar_search);
                v.findViewById(R.id.icon).setAlpha(0.6f);
                tab.setCustomView(v);
            }
            if (position == 2) {
                View v = getLayoutInflater().inflate(R.layout.button_tab, tabLayout, false);
                v.findViewById(R.id.icon).setBackgroundResource(R.drawable.toolbar_bookmark_folder);
                v.findViewById(R.id.icon).setAlpha(0.6f);
                View icon = v.findViewById(R.id.icon);
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                // The bookmark-folder icon is resized to 20 dp square, converted to pixels for the
                // layout params.
                params.width = Helper_Tools.convertDpToPx(this, 20f);
                params.height = Helper_Tools.convertDpToPx(this, 20f);
                icon.setLayoutParams(params);
                tab.setCustomView(v);
            }
            if (position == 3) {
                View v = getLayoutInflater().inflate(R.layout.button_tab, tabLayout, false);
                v.findViewById(R.id.icon).setBackgroundResource(R.drawable.toolbar_notification);
                v.findViewById(R.id.icon).setAlpha(0.6f);
                tab.setCustomView(v);
            }
            if (position == 4) {
                View v = getLayoutInflater().inflate(R.layout.button_tab, tabLayout, false);
                v.findViewById(R.id.icon).setBackgroundResource(R.drawable.toolbar_user);
                v.findViewById(R.id.icon).setAlpha(0.6f);
                tab.setCustomView(v);
            }
        })).attach();
        // Runs the database clean-up once the UI has been built.
        mDbHelper.cleanUpDb();
    }

    protected boolean isNetworkAvailable() {
        return Helper_Tools.isNetworkAvailable(this);
    }

    public void toast(String mess){
        Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the whole screen with the fault layout; an empty message falls back to the built-in
     * apology text.
     */
    private void errorStart(String msg) {
        setContentView(R.layout.main_faulty);
        TextView result = findViewById(R.id.result);

        if (msg.length() > 0) {
            result.setText(msg);
        } else {
            result.setText("Well... This is embarrassing!\n\n" +
                    "The application cannot start. Please restart, reinstall the app or if problem still persists, ping us on support@mail.example.");
        }
    }

    /**
     * Does nothing if the panel is already visible, so repeated calls do not restart the
     * animation. Otherwise the panel slides in from a vertical offset equal to its own height.
     */
    public void slideUp(LinearLayout theFrame) {
        if (theFrame.getVisibility() != View.VISIBLE) {
            theFrame.setVisibility(View.VISIBLE);
            TranslateAnimation animate = new TranslateAnimation(0 ,0, theFrame.getHeight(), 0);  // toYDelta
            animate.setDuration(200);
            theFrame.startAnimation(animate);
        }
    }

    /**
     * The dimming layer to fade is chosen from isUp before isUp is reset to "none"; resetting it
     * first would leave the background showing. The panel is set to GONE right after the slide-out
     * animation is started.
     */
    public void slideDown(LinearLayout theFrame) {
        if(isUp.equalsIgnoreCase("comments") || isUp.equalsIgnoreCase("description")){
            fade(scrollUpContent_background, false);
        }
        if(isUp.equalsIgnoreCase("more_options")){
            fade(scrollUpContent_options_background, false);
        }
        isUp = "none";
        TranslateAnimation animate = new TranslateAnimation(0 ,0, 0, theFrame.getHeight());  // toYDelta
        animate.setDuration(200);
        theFrame.startAnimation(animate);
        theFrame.setVisibility(View.GONE);
    }

    /**
     * Showing is instant. Hiding attaches a 50 ms fade-out and sets the view GONE at once.
     */
    public void fade(LinearLayout theFrame, Boolean show) {
        if (show) {
            theFrame.setVisibility(View.VISIBLE);
        } else {
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setStartOffset(0);
            animation.setDuration(50);

            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(animation);
            theFrame.setAnimation(animationSet);
            theFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Comments and descriptions share one panel: the second exec argument is false for comments
     * and true for the description. The panel slides up only when the loader reports
     * "finishLoading".
     */
    @Override
    public void viewComments(Object_OzItem item) {
        curr_item = item;
        fade(scrollUpContent_background, true);
        descriptionLoader.exec(item, false);
        isUp = "comments";
    }

    @Override
    public void viewDescription(Object_OzItem item) {
        curr_item = item;
        fade(scrollUpContent_background, true);
        descriptionLoader.exec(item, true);
        isUp = "description";
    }

    /**
     * Unlike the description panel, the options panel slides up at once while its loader fills it.
     */
    @Override
    public void viewOptions(Object_OzItem item) {
        curr_item = item;
        fade(scrollUpContent_options_background, true);
        slideUp(scrollUpContent_options);
        optionsLoader.exec(item, user);
        isUp = "more_options";
    }

    @Override
    public void removeNotificationItem(Object_OzItem item) {
        allTabsCollection.notifyRemoveNotification(item);
    }

    /**
     * An empty username is ignored; otherwise the user is unblocked in the database and the tabs
     * refilter.
     */
    @Override
    public void unblockUser(String item) {
        if(item.isEmpty()) return;
        mDbHelper.setBlockUser(item, false);
        allTabsCollection.notifyBlockedUsersChange();
    }

    /**
     * Showing always takes over isUp. Hiding is a no-op unless this prompt is the current overlay.
     */
    public void view2ndFactorLogin(Boolean show) {
        if(show) {
            fade(logIn_background, true);
            isUp = "2ndFactorLogin";
            fade(login_2ndFactor, true);
        } else {
            if(isUp.equalsIgnoreCase("2ndFactorLogin")) {
                fade(logIn_background, false);
                fade(login_2ndFactor, false);
                isUp = "none";
            }
        }
    }

    /**
     * The item's link is the bookmark key. The item's flag and the database are updated first, and
     * then the tabs are told the item's own flag, so every list shows the same state.
     */
    @Override
    public void setBookmarkStatus(Object_OzItem object, Boolean bookmarkStatus) {
        String objectId = object.getLinkview();
        if(bookmarkStatus){
            //add bookmark;
            notice("Added to saved list");
            object.setBookmarked(true);
            mDbHelper.addBookmark(objectId, object);
        } else {
            //remove bookmark;
            notice("Removed from saved list");
            object.setBookmarked(false);
            mDbHelper.removeBookmark(objectId);
        }
        allTabsCollection.notifyBookmarkStatusChanged(objectId, object.isBookmarked());
    }

    /**
     * An open overlay gets the back press first. Description and comments go to the loader, which
     * handles its own navigation. With no overlay the tabs get it, and super is never called here,
     * so exiting goes through onMessage("gotoHome").
     */
    @Override
    public void onBackPressed() {
        if(!isUp.equalsIgnoreCase("none")){
            if (isUp.equalsIgnoreCase("description") || isUp.equalsIgnoreCase("comments")) {
                descriptionLoader.onBackPressed();
            } else {
                if (isUp.equalsIgnoreCase("2ndFactorLogin")) {
                    view2ndFactorLogin(false);
                } else {
                    if (isUp.equalsIgnoreCase("more_options")) {
                        slideDown(scrollUpContent_options);
                    }
                }
            }
        } else {
            allTabsCollection.notifyOnBackPressed();
        }
    }

    private void notice(String msg){
        Helper_Tools.notice(msg, this);
    }

    /**
     * Messages from the description panel: bookmark toggles, loading finished, close requests and
     * vote changes, each matched case-insensitively.
     */
    @Override
    public void widget_description_onMessage(String message, Object_OzItem fullData) {
        if (message.equalsIgnoreCase("bookmarkStatusChanged")) {
            setBookmarkStatus(fullData, fullData.isBookmarked());
        } else {
            if (message.equalsIgnoreCase("finishLoading")) {
                //slide fullView;
                slideUp(scrollUpContent_description);
            } else {
                if (message.equalsIgnoreCase("gotoHome")) {
                    //close fullView;
                    slideDown(scrollUpContent_description);
                } else {
                    if(message.equalsIgnoreCase("updateVotes")) {
                        // Vote counts are pushed to the tabs keyed by the item's link, so any list
                        // showing that item updates.
                        allTabsCollection.notifyVotesChanged(fullData.getLinkview(), fullData.getVoteup(), fullData.getVotedown());
                    }
                }
            }
        }
    }

    /**
     * Any completed swipe closes the description panel, whatever the message says.
     */
    @Override
    public void SwipeCallBackDone(String message) {
        slideDown(scrollUpContent_description);
    }

    /**
     * Messages from the tabs. Any exception thrown in a branch is caught and ignored.
     */
    @Override
    public void onMessage(String info, String str) {
        try {
            if (info.equalsIgnoreCase("gotoHome")) {
                // For example, start on tab 0, move to 1 and then to 4, and the stack is [0, 1].
                // The first back press pops 1 and selects tab 1 without recording 4, leaving [0].
                // The next press goes back to 0, leaving the stack empty, and after that two
                // presses within 2000 ms finish the activity.
                int amount = historyStack.size();
                if(amount == 0){
                    //at last item. press back to exit;
                    if (doubleBackToExitPressedOnce) {
                        finish();
                    } else {
                        doubleBackToExitPressedOnce = true;
                        notice("Press BACK again to exit");

                        // The flag clears itself 2000 ms later on the main thread, so a late
                        // second press only shows the hint again.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
                    }
                } else {
                    int index = historyStack.get(amount - 1);
                    historyStack.remove(amount - 1);
                    skipRecordNextChange = true;
                    Objects.requireNonNull(tabLayout.getTabAt(index)).select();
                }
            } else {
                // For "openItem", str is the item link, and the description panel opens for an
                // item holding only that link.
                if(info.equalsIgnoreCase("openItem")) {
                    curr_item = new Object_OzItem();
                    curr_item.setLinkview(str);
                    viewDescription(curr_item);
                } else {
                    if(info.equalsIgnoreCase("execSignIn")) {
                        // Sign-in re-reads the credentials from the settings, so they must already
                        // be stored there.
                        autoLogin();
                    } else {
                        if(info.equalsIgnoreCase("execSignOut")) {
                            // The logout request is fired without waiting for it; the user is
                            // marked signed out locally at once, and the tabs and the description
                            // panel are told.
                            httpLoaderGet.getPageFinalUrl(this, "https://www.ozbargain.com.au/logout", "execLogout");
                            user.setSignin(false);
                            allTabsCollection.notifyOnLoggedIn(user);
                            descriptionLoader.onUserDataChanged(false);
                        }
                    }
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Handles a notification intent while the activity is already running. The notification is
     * stored, the notification list is refreshed, tab 3 is selected and the linked item is opened.
     * Other intents only reach super.
     */
    @Override
    protected void onNewIntent(Intent extras) {
        Bundle extrasTemp = extras.getExtras();
        if (extrasTemp != null) {
            if (extrasTemp.getInt("tab") == 3) {
                openItemOnStartup = extrasTemp.getString("nodeurl");
                String title = extrasTemp.getString("title");
                String des = extrasTemp.getString("des");
                mDbHelper.addNotification(openItemOnStartup, title, des);
                allTabsCollection.notifyGotoSection("notification_refreshNotificationList");
                initFocusTab = 3;
                Objects.requireNonNull(tabLayout.getTabAt(initFocusTab)).select();
                curr_item = new Object_OzItem();
                curr_item.setLinkview(openItemOnStartup);
                viewDescription(curr_item);
            }
        }
        super.onNewIntent(extras);
    }

    /**
     * Asks the tabs to reload when the time since the last pause or stop exceeds 300 units of
     * Helper_Tools.getTimeNow. On the first resume lastRunTs is still 0, so the difference is the
     * whole current time value and a reload is requested.
     */
    @Override
    protected void onResume() {
        super.onResume();
        long ts_this = Helper_Tools.getTimeNow();
        if(allTabsCollection != null) {
            //reload when the app has been in the background long enough;
            if((ts_this - lastRunTs) > 300) {
                allTabsCollection.notifyReload();
            }
        }
        lastRunTs = 0;
    }

    @Override
    protected void onStop() {
        // onPause and then onStop both record the time, so the later onStop value is the one
        // onResume compares.
        lastRunTs = Helper_Tools.getTimeNow();
        super.onStop();
    }

    @Override
    protected void onPause() {
        lastRunTs = Helper_Tools.getTimeNow();
        super.onPause();
    }

    /**
     * Only responses tagged "login" are handled here; report responses arrive under the tag
     * "reportDeal" and are ignored.
     */
    @Override
    public void OzHttpPostLoaderDone(String content, String url, String tag) {
        if(tag.equalsIgnoreCase("login")){
            // Matching on page text: on a failure the stored credentials are cleared and saved, so
            // autoLogin will not retry with them, and an alert picks its message by which phrase
            // appeared.
            if(content.contains("Unrecognised username") || content.contains("there have been too many failed")){
                //fail to login; reset user's pwd;
                user.setPassword("");
                user.setUsername("");
                user.updateToDB();
                Helper_Tools.showAlert(this, "Login error", content.contains("there have been too many failed")?"There have been too many failed attempts. Please try again next hour.":"Sorry. Unrecognised username or password.");
            } else {
                // This text means the site wants e-mail confirmation, so the second-factor prompt
                // opens. Any other response is checked by re-fetching the user page.
                if(content.contains("An e-mail has been sent to your registered e-mail address")) {
                    view2ndFactorLogin(true);
                } else {
                    httpLoaderGet.getPageNoCache(this, "https://www.ozbargain.com.au/user/", "getLoginForm_DoubleCheck");
                }
            }
        }
    }

    /**
     * The id "menu-user" in the returned HTML is taken as the sign-in marker throughout.
     */
    @Override
    public void OzHttpLoaderDone(String content, String info, String tag) {
        if(tag.equalsIgnoreCase("getLoginForm_DoubleCheck")) {
            if (content.contains("id=\"menu-user\"")) {
                user.setSignin(true);
                Helper_Tools.parseProfilePage(user, content);
                allTabsCollection.notifyOnLoggedIn(user);
                descriptionLoader.onUserDataChanged(true);
            } else {
                user.setSignin(false);
                allTabsCollection.notifyOnLoggedIn(user);
                descriptionLoader.onUserDataChanged(false);
            }
        } else {
            // The confirmation response itself is not inspected; autoLogin runs the whole check
            // again.
            if(tag.equalsIgnoreCase("loginConfirm")) {
                autoLogin();
            } else {
                // The session may already be signed in through stored cookies; only when the
                // marker is absent does the code go on to post the login form.
                if(tag.equalsIgnoreCase("getLoginForm")){
                    if (content.contains("id=\"menu-user\"")) {
                        //already logged in; well done; out info for back up;
                        user.setSignin(true);
                        Helper_Tools.parseProfilePage(user, content);
                        allTabsCollection.notifyOnLoggedIn(user);
                        descriptionLoader.onUserDataChanged(true);
                    } else {
                        //log into OzB;
                        String formToken = "";
                        // Scans every input element; if several carry the token name, the last one
                        // wins.
                        Document doc = Jsoup.parse(content);
                        Elements forms = doc.getElementsByTag("input");
                        for (Element form : forms) {
                            if(form.hasAttr("name")){
                                if(form.attr("name").equalsIgnoreCase("edit[form_token]")){
                                    //parse token to var
                                    formToken = form.attr("value");
                                }
                            }
                        }
                        // When no token is found, nothing is posted and the sign-in state is left
                        // unchanged.
                        if(formToken.length() > 0){
                            //log in;
                            Map<String, Object> params = new LinkedHashMap<>();
                            params.put("form_token", formToken);
                            params.put("name", user.getUsername());
                            params.put("pass", user.getPassword());
                            params.put("form_id", "user_login");
                            httpLoaderPost.getPage(this, "https://www.ozbargain.com.au/ozbapi/login/", "login", params);
                        }
                    }
                }
            }
        }
    }

    /**
     * Actions from the options panel. The type of data.first() depends on the action: a URL
     * string, a Boolean bookmark flag, a username string, or an Object_OzItem for reports.
     */
    @Override
    public void onOptionsMessage(String action, Object_Pair<?, ?> data) {
        if(action.equalsIgnoreCase("gotoSite")) {
            slideDown(scrollUpContent_options);
            Helper_Tools.openWebUrl(this, (String) data.first());
        } else {
            if(action.equalsIgnoreCase("copyLink")) {
                String url = (String) data.first();
                slideDown(scrollUpContent_options);
                Helper_Tools.copyToClipboard(this, url, url);
                Helper_Tools.notice("Link copied to clipboard", this);
            } else {
                if(action.equalsIgnoreCase("changeBookmark")) {
                    // This acts on curr_item, which viewOptions set, and leaves the options panel
                    // open.
                    setBookmarkStatus(curr_item, (Boolean) data.first());
                } else {
                    if(action.equalsIgnoreCase("blockUser")) {
                        // The blocked user's posts are hidden once the tabs react to the
                        // block-list change.
                        setBlockUser((String) data.first(), true);
                        slideDown(scrollUpContent_options);
                        allTabsCollection.notifyBlockedUsersChange();
                    } else {
                        // The poster is blocked locally before the report is sent with the item id
                        // and the poster's name; the alert tells the user about both.
                        if(action.equalsIgnoreCase("reportUser")) {
                            Object_OzItem thisItem = (Object_OzItem) data.first();
                            setBlockUser(thisItem.getPoster(), true);
                            Map<String, Object> params = new LinkedHashMap<>();
                            params.put("report", thisItem.getId());
                            params.put("user", thisItem.getPoster());
                            httpLoaderPost.getPage(this, "https://reports.example/android/report/", "reportDeal", params);
                            slideDown(scrollUpContent_options);
                            showReportUserDone();
                            allTabsCollection.notifyBlockedUsersChange();
                        } else {
                            // A deal report sends only the item id and does not block anyone.
                            if(action.equalsIgnoreCase("reportDeal")) {
                                Object_OzItem thisItem = (Object_OzItem) data.first();
                                Map<String, Object> params = new LinkedHashMap<>();
                                params.put("report", thisItem.getId());
                                httpLoaderPost.getPage(this, "https://reports.example/android/report/", "reportDeal", params);
                                slideDown(scrollUpContent_options);
                                showReportDone();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty username is ignored; otherwise the block state is saved and the tabs are told so
     * they can refilter.
     */
    private void setBlockUser(String userName, Boolean action){
        if(userName.isEmpty()) return;
        mDbHelper.setBlockUser(userName, action);
        allTabsCollection.notifyBlockedUsersChange();
    }

    private void showReportDone(){
        Helper_Tools.showAlert(this, "Report deal", "Thank you for reporting this deal. We'll review shortly.");
    }

    private void showReportUserDone(){
        Helper_Tools.showAlert(this, "Report user", "Thank you for reporting this user. We'll review shortly.\n\nNote: This user has also been added to your block list. All of their posts will be hidden.");
    }
}
