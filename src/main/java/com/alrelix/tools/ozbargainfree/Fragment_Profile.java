/*
 * Shows either a login form or the signed-in user's profile in one container, choosing by the
 * user's sign-in state. When the view is created it pulls the activity, application, user and
 * database helper, then builds the matching page; messages from the host ("onLogIn",
 * "onBackPressed") rebuild the page or navigate away. The profile page turns the user's activity
 * HTML into clickable rows with Jsoup. Pull-to-refresh fetches the user page again, and the HTTP
 * callback re-parses the profile and forces a rebuild. Tapping an activity resolves its final URL
 * and, for a deal node, asks the host to open it.
 */
package com.alrelix.tools.ozbargainfree;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Fragment_Profile extends Fragment_Base implements Helper_HttpGet.OzHttpLoaderCallback{
    /**
     * One loader serves both the refresh and the activity redirects; the tag passed with each
     * request tells OzHttpLoaderDone which branch to take.
     */
    Helper_HttpGet httpLoaderGet = new Helper_HttpGet();
    private final String fragmentId = "profile";
    /**
     * Key under which each activity title stores its target URL, read back in the click handler.
     */
    private int activityTagKey = Helper_Tools.genKeyId();
    private LinearLayout pageContainer;

    /**
     * Records which page is currently built, so repeated calls without forceRefresh skip inflating
     * it again.
     */
    private String viewingPage = "";
    private Boolean bound = false;
    private SwipeRefreshLayout swipeContainer;

    private final Helper_DrawableManager drawableManager = new Helper_DrawableManager();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These fields must be set before processNewUser, which reads user, mDbHelper and
        // pageContainer.
        curr_activity = this.getActivity();
        mApplication = ((OzBargainApplication) this.curr_activity.getApplication());
        user = mApplication.getCurrentUser();
        mDbHelper  = mApplication.getmDbHelper();

        curr_view = view;
        callback = (Interface_Communication) curr_activity;
        pageContainer = view.findViewById(R.id.pageContainerProfile);
        processNewUser(false);
        httpLoaderGet.setCallback(this);
    }

    @Override
    public void onReceived_messageFromOthers(String action, Object_Pair pair) {
        // Messages that arrive before the view is ready are dropped.
        if (!isFragmentReady()) return;
        if (action.equalsIgnoreCase("onBackPressed")){
            if (callback != null) callback.onMessage("gotoHome","");
        }else
        if (action.equalsIgnoreCase("onLogIn")){
            // The pair's first value is cast to Object_User, so a sender of "onLogIn" must put the
            // user there.
            user = (Object_User) pair.first();
            processNewUser(false);
        }
    }

    private void processNewUser(Boolean forceRefresh){
        if (user.isSignin()){
            showMyProfile(forceRefresh);
        }else{
            showLoginPage(forceRefresh);
        }
    }

    private void showLoginPage(Boolean forceRefresh){
        // Continues only when forced, or when the container exists and the login page is not
        // already shown. For example, forceRefresh false with viewingPage "loginPage" returns at
        // once. The single | evaluates both sides.
        if (!(forceRefresh|(pageContainer != null && !viewingPage.equalsIgnoreCase("loginPage")))) return;
        viewingPage = "loginPage";
        View content = getLayoutInflater().inflate(R.layout.object_user_notloggedin, null, false);

        content.findViewById(R.id.forgot_pass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper_Tools.openWebUrl(curr_activity, "https://www.ozbargain.com.au/user/password");
            }
        });
        content.findViewById(R.id.registerNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper_Tools.openWebUrl(curr_activity, "https://www.ozbargain.com.au/user/register");
            }
        });
        content.findViewById(R.id.checkSecurity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper_Tools.openWebUrl(curr_activity, "https://www.ozbargain.com.au/user/");
            }
        });
        content.findViewById(R.id.rateBtnBigContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's store listing through the market URI scheme.
                Uri uri = Uri.parse("market://details?id=com.alrelix.tools.ozbargainfree");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                curr_activity.startActivity(goToMarket);
            }
        });

        Button btnLogin = content.findViewById(R.id.btnSubmit);
        final EditText password = content.findViewById(R.id.password_input);
        final EditText username = content.findViewById(R.id.user_input);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are saved to settings and copied onto the shared user; the sign-in
                // itself is left to the host through "execSignIn".
                mDbHelper.updateSetting("username", username.getText().toString());
                mDbHelper.updateSetting("password", password.getText().toString());
                user.setUsername((username.getText().toString()));
                user.setPassword(password.getText().toString());
                if (callback!=null){
                    callback.onMessage("execSignIn", "");
                }
            }
        });
        pageContainer.removeAllViews();
        pageContainer.addView(content);
    }

    private void showMyProfile(Boolean forceRefresh){
        // Same guard as the login page, keyed on "myProfile".
        if (!(forceRefresh|(pageContainer != null && !viewingPage.equalsIgnoreCase("myProfile")))) return;
        viewingPage = "myProfile";
        View content = getLayoutInflater().inflate(R.layout.object_user, null, false);

        // Kept in a field so OzHttpLoaderDone can stop the refresh spinner.
        swipeContainer = content.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage();
            }
        });

        ((TextView) content.findViewById(R.id.pageTitle)).setText(user.getUsername());
        ImageView imgUserIcon = content.findViewById(R.id.Icon);
        drawableManager.fetchDrawableOnThread(user.getUserImage(), imgUserIcon);

        String userActivities = user.getActivities();
        if (!userActivities.isEmpty()) {
            LinearLayout htmActivities =  content.findViewById(R.id.activities);
            // The fragment is wrapped in one div so it parses under a single root. Each element
            // with class "left" marks one entry, and its parent holds the action, content and meta
            // parts.
            Document doc = Jsoup.parse("<div>" + userActivities + "</div>");
            Elements as = doc.getElementsByClass("left");
            for (Element a : as){
                String time = "";
                String title = "";
                String redir = "";
                String desription = "";
                Element parent = a.parent();

                Element eTitles = parent.getElementsByClass("action").first();
                if (eTitles!= null) {
                    Element eName = eTitles.getElementsByTag("strong").first();
                    // The first strong element is removed before reading the text, so the title
                    // leaves it out.
                    if (eName != null) eName.remove();
                    title = eTitles.text();
                    Element eUrl = eTitles.getElementsByTag("a").last();
                    if (eUrl != null) {
                        redir = eUrl.attr("href");
                        if (!redir.startsWith("http"))
                            redir = "https://www.ozbargain.com.au"+redir;
                    }
                }
                // The same variable is reused for the content and meta parts; a missing part
                // leaves its string empty.
                eTitles = parent.getElementsByClass("content").first();
                if (eTitles!= null) {
                    desription = eTitles.text();
                }
                eTitles = parent.getElementsByClass("meta").first();
                if (eTitles!= null) {
                    time = eTitles.text();
                }
                View view = getLayoutInflater().inflate(R.layout.object_user_activity, null, false);
                TextView txtTitle = view.findViewById(R.id.User);
                TextView txtDescription = view.findViewById(R.id.Comment);
                TextView txtTime = view.findViewById(R.id.Posttime);
                txtTitle.setText(title);
                txtDescription.setText(desription);
                txtTime .setText(time);
                htmActivities.addView(view);
                // The URL is stored on the view, and the listener reads it back from the tapped
                // view.
                txtTitle.setTag(activityTagKey, redir);
                txtTitle.setOnClickListener((View v)->{
                    openRedir((String) v.getTag(activityTagKey));
                });
            }
        }

        Button btnLogout = content.findViewById(R.id.btnSubmitLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback!=null){
                    // Stored credentials are cleared only when a callback exists to carry out the
                    // sign-out.
                    mDbHelper.updateSetting("username", "");
                    mDbHelper.updateSetting("password", "");
                    callback.onMessage("execSignOut", "");
                }
            }
        });
        pageContainer.removeAllViews();
        pageContainer.addView(content);
    }
    private void openRedir(String url){
        // The "redir" tag sends the result to the redirect branch, where html holds the resolved
        // URL.
        httpLoaderGet.getPageFinalUrl(curr_activity, url, "redir");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshPage(){
        // Fetches the user page without cache; the "getLoginForm" tag routes the result to the
        // profile check.
        httpLoaderGet.getPageNoCache(curr_activity,"https://www.ozbargain.com.au/user/","getLoginForm");
    }

    @Override
    public void OzHttpLoaderDone(String html, String url, String tagName) {
        if (tagName.equalsIgnoreCase("getLoginForm")){
            // A page with the "menu-user" id counts as signed in. The profile is then parsed into
            // user and the page is rebuilt with forceRefresh true. Otherwise the user is left
            // unchanged.
            if (html.contains("id=\"menu-user\"")){
                user.setSignin(true);
                Helper_Tools.parseProfilePage(user, html);
                processNewUser(true);
            }
            // Runs whether or not the check passed. After a rebuild this field points at the new
            // page's refresh layout.
            swipeContainer.setRefreshing(false);
        }else if (tagName.equalsIgnoreCase("redir")){
            // Only deal node URLs are forwarded as "openItem"; any other destination is ignored.
            if (html.startsWith("https://www.ozbargain.com.au/node/")){
                if (callback != null){
                    callback.onMessage("openItem", html);
                }
            }
        }
    }
}
