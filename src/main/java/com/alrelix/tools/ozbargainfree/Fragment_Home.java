/*
 * Shows a scrolling list of deal items for one selectable page, fetched over HTTP one page at a
 * time and parsed by Helper_Tools, with top-bar buttons, a category panel, a three-dot menu and a
 * panel for choosing and ordering buttons. onViewCreated sets the shared fields (activity,
 * database helper, root view, callback) and then calls initUI, which needs them.
 * EndlessScrollListener calls loadNextPage as the list nears its end. That runs
 * ThreadPreLoader_Nextpage, whose background step fetches page pg and whose UI step appends the
 * parsed items to the list the adapter shows. refreshPage resets pg, clears the items and raises
 * loadGeneration so a load still running is dropped. isUp records which overlay is open so that
 * toggles and the back message close the right one.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class Fragment_Home extends Fragment_Base
{
    /**
     * Its spinner is stopped in onPostExecute and by loadNextPage when there is no network.
     */
    private SwipeRefreshLayout swipeContainer;
    ListView lstTest;

    Adapter_OzItem arrayAdapter;
    LinearLayout buttons;
    TextView pageTitle;
    /**
     * Mirrors the includeExpired checkbox and the stored "home_w_expired" setting; it only changes
     * the adapter's filter, never what is fetched.
     */
    Boolean getWithExpire;
    CheckBox includeExpired;
    LinearLayout topbar_menu;
    LinearLayout topbar_menu_background;
    LinearLayout category_background;
    RelativeLayout category_container;
    LinearLayout categoryContent1;
    LinearLayout categoryContent2;
    TextView pinViewBtn;
    LinearLayout generalBackground;
    LinearLayout manageViews;
    LinearLayout manageViewsContent;
    final private String fragmentId ="home";
    /**
     * The page being shown; its id, URL and name drive fetching, the title and highlighting, and
     * setTypeById/setType change it in place.
     */
    Object_Page currpage = new Object_Page();
    // nav
    TextView nav_pageText;
    /**
     * Index of the next page to fetch; 0 fetches the bare URL. It is read and changed under
     * synchronized(this), together with loadGeneration.
     */
    private int pg=0;
    /**
     * Last non-empty body, written on the background thread in getData_Nextpage and read on the UI
     * thread in onPostExecute.
     */
    private String html = "";
    // Raised by refreshPage; a load started before that is stale and its page is dropped.
    private int loadGeneration = 0;
    private final String msg_conn ="Please enable internet connection.";
    /**
     * Backing list shared with arrayAdapter; it is changed only on the UI thread, followed by
     * notifyDataSetChanged.
     */
    ArrayList<Object_OzItem> items = new ArrayList<Object_OzItem>();
    /**
     * One of "none", "goto_cat", "topbar_menu" or "viewSettings", set by the show/hide helpers and
     * read by the toggles and the back handler.
     */
    String isUp = "none";
    /**
     * Linkviews added since the last refresh, so an item listed on two fetched pages appears once.
     */
    private final ArrayList<String> allItemIds = new ArrayList<>();

    /**
     * Show or hide the go-to-category panel
     * @param showIt : true to show, false to hide
     */
    private void widget_gotocat_show(Boolean showIt)
    {
        // Setting isUp lets the category toggle close the panel on a second tap, and lets the back
        // message close it.
        if(showIt)
        {
            Helper_Tools.fade(category_background, true);
            Helper_Tools.fade(category_container, true);
            isUp="goto_cat";
        }
        else
        {
            Helper_Tools.fade(category_container, false);
            Helper_Tools.fade(category_background, false);
            isUp="none";
        }
    }

    /**
     * Relies on curr_view, curr_activity, mDbHelper and callback, which onViewCreated sets before
     * calling this.
     */
    public void initUI()
    {
        // swipe to refresh listener
        swipeContainer = curr_view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refreshPage();
            }
        });

        lstTest = curr_view.findViewById(R.id.item_list);
        lstTest.requestFocus();

        // add footer
        View footerView = getLayoutInflater().inflate(R.layout.row_loading_msg, null);
        nav_pageText = footerView.findViewById(R.id.pageText);
        // The footer is added before setAdapter, which older ListView versions require; it also
        // makes totalItemCount at least 1 when items is empty.
        lstTest.addFooterView(footerView);
        arrayAdapter = new Adapter_OzItem(curr_activity, items, "normal");
        // curr_activity must implement Adapter_OzItem.OzItemAdapterCallback, or this cast throws.
        arrayAdapter.setCallback((Adapter_OzItem.OzItemAdapterCallback) curr_activity);
        lstTest.setAdapter(arrayAdapter);
        // A new listener starts in its loading state with previousTotal 0, so the first scroll
        // callback that counts the footer starts the first fetch.
        lstTest.setOnScrollListener(new EndlessScrollListener());

        buttons = curr_view.findViewById(R.id.topbar_buttons);
        addTopbarButtonsToGUI();

        includeExpired = curr_view.findViewById(R.id.includeExpired);
        String setting = mDbHelper.getSetting("home_w_expired");
        // A setting never stored reads as empty and means expired items are shown.
        if (setting.isEmpty() || setting.equalsIgnoreCase("true"))
        {
            includeExpired.setChecked(true);
            getWithExpire = true;
        }
        else
        {
            includeExpired.setChecked(false);
            getWithExpire = false;
        }
        includeExpired.setOnCheckedChangeListener((buttonView, isChecked) -> {
            getWithExpire = isChecked;
            mDbHelper.updateSetting("home_w_expired", getWithExpire ? "true" : "false");
            widget_3dots_show(false);
            arrayAdapter.setShowExpired(getWithExpire);
            arrayAdapter.notifyDataSetChanged();
        });
        arrayAdapter.setShowExpired(getWithExpire);
        arrayAdapter.notifyDataSetChanged();

        // change category view
        pageTitle = curr_view.findViewById(R.id.pageTitle);
        categoryContent1 = curr_view.findViewById(R.id.category_container_content1);
        categoryContent2 = curr_view.findViewById(R.id.category_container_content2);
        category_container = curr_view.findViewById(R.id.category_container);
        category_background = curr_view.findViewById(R.id.category_background);
        category_background.setVisibility(View.GONE);
        category_container.setVisibility(View.GONE);
        ImageView topbar_views_list = curr_view.findViewById(R.id.topbar_views_list);
        topbar_views_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widget_gotocat_show(!isUp.equalsIgnoreCase("goto_cat"));
            }
        });
        category_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                widget_gotocat_show(false);
            }
        });
        LayoutInflater inflater = (LayoutInflater) curr_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ArrayList<String[]> list = currpage.getFullPageList();
        Object_Page o = new Object_Page();
        int count=0;
        // Rows go into two columns. count is raised before the test, so the first 14 pages fill
        // categoryContent1; the 15th and later go to categoryContent2.
        for(String[] item:list)
        {
            // o is reused for each row only to look up the page name and URL for that id.
            o.setTypeById(item[0]);
            View row = inflater.inflate(R.layout.row_cat_item, null);
            TextView name = row.findViewById(R.id.view_name);
            name.setText(o.getPageName());
            // Highlighting here is by URL at build time; view_indicateSelected later re-highlights
            // these rows by id.
            if(currpage.getPageUrl().equalsIgnoreCase(o.getPageUrl()))
                row.setBackgroundResource(R.drawable.button_background_selected);
            row.setTag(item[0]);
            count++;
            if(count<15)
                categoryContent1.addView(row);
            else
                categoryContent2.addView(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    String newId = (String)v.getTag();
                    // Choosing the page already shown only closes the panel; otherwise the old id
                    // is pushed so the back message can return to it.
                    if(!newId.equalsIgnoreCase(currpage.getPageId()))
                    {
                        addHistoryStack(currpage.getPageId());
                        currpage.setTypeById(newId);
                        refreshPage();
                    }
                    widget_gotocat_show(false);
                }
            });
        }

        ImageView topbar_menu_toggle = curr_view.findViewById(R.id.topbar_menu_toggle);
        topbar_menu_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Passing isUp == "none" opens the menu when nothing is open. If any overlay is
                // open, it hides the menu and resets isUp to "none".
                if(callback!=null)
                    widget_3dots_show(isUp.equalsIgnoreCase("none"));
            }
        });
        pinViewBtn = curr_view.findViewById(R.id.pinViewBtn);
        pinViewBtn.setOnClickListener(view -> {
            pinCurrentView();
        });
        TextView mangeViewsSettingBtn = curr_view.findViewById(R.id.mangeViewsSettingBtn);
        mangeViewsSettingBtn.setOnClickListener(view -> {
            widget_3dots_show(false);
            widget_manageview_show(true);
        });
        manageViewsContent = curr_view.findViewById(R.id.manageViewsContent);
        manageViews = curr_view.findViewById(R.id.manageViews);
        manageViews.setVisibility(View.INVISIBLE);
        generalBackground = curr_view.findViewById(R.id.generalBackground);
        generalBackground.setVisibility(View.INVISIBLE);
        generalBackground.setOnClickListener(view -> {
            widget_manageview_show(false);
        });
        // view mode
        RadioGroup viewModeGrp = curr_view.findViewById(R.id.viewModeGrp);
        // Any stored mode other than "compact" or "mini", including none, checks the full layout.
        // The listener is set afterwards, so this initial check does not write the mode back.
        if(mDbHelper.getViewMode("home").equalsIgnoreCase("compact"))
            viewModeGrp.check(R.id.display_compact);
        else if(mDbHelper.getViewMode("home").equalsIgnoreCase("mini"))
            viewModeGrp.check(R.id.display_mini);
        else
            viewModeGrp.check(R.id.display_full);
        viewModeGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int selectedId) {
                RadioButton selected = group.findViewById(selectedId);
                // The mode is saved for "home" and applied at once to every loaded item through
                // view_setMode.
                if(selected.isChecked())
                {
                    if(selectedId == R.id.display_full)
                    {
                        mDbHelper.setViewMode("home", "full");
                        view_setMode("full");
                    }
                    else if(selectedId == R.id.display_mini)
                    {
                        mDbHelper.setViewMode("home", "mini");
                        view_setMode("mini");
                    }
                    else // compact
                    {
                        mDbHelper.setViewMode("home", "compact");
                        view_setMode("compact");
                    }
                }
            }
        });
        // 3 dot menu
        topbar_menu = curr_view.findViewById(R.id.topbar_menu);
        // The menu and its background start hidden. Tapping the background calls
        // widget_3dots_show(false).
        topbar_menu.setVisibility(View.INVISIBLE);
        topbar_menu_background = curr_view.findViewById(R.id.topbar_menu_background);
        topbar_menu_background.setVisibility(View.INVISIBLE);
        topbar_menu_background.setOnClickListener(view -> widget_3dots_show(false));
    }

    private void pinCurrentView()
    {
        if(!isFragmentReady()) return;
        String currentTagId = currpage.getPageId();
        String[] existingList = mDbHelper.getTopbarButtons();
        ArrayList<String> listToSave = new ArrayList<>(Arrays.asList(existingList));
        // indexOf gives 0 when the page is already first, so nothing changes; a positive index
        // moves it to the front; -1 inserts it at the front. Example: [a,b,c] with c current
        // becomes [c,a,b].
        int pos=listToSave.indexOf(currentTagId);
        if(pos==0) return; // already pinned first
        if(pos>0)
            listToSave.remove(pos);
        listToSave.add(0, currentTagId);
        mDbHelper.setTopbarButtons(listToSave);
        // The rebuild makes the first button, now the current page, current again; its URL
        // matches, so no reload happens.
        onTopbarButtonChanged(true);
        widget_3dots_show(false);
    }
    //======================================================================
    // top bar buttons
    //==
    private void view_createBtn(Object_Page onePage, Boolean indicateSelected)
    {
        View btnLayout = getLayoutInflater().inflate(R.layout.button_home, null);
        TextView btn = btnLayout.findViewById(R.id.button);
        btn.setText(onePage.getPageName());
        // The TextView tag is read by the click handler; the layout tag is read by
        // view_indicateSelected.
        btn.setTag(onePage.getPageId());
        btnLayout.setTag(onePage.getPageId());
        buttons.addView(btnLayout);
        if(indicateSelected) {
            btn.setBackgroundResource(R.drawable.button_background_selected);
            btn.setTextColor(Color.parseColor("#112288"));
        }

        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // clear color
                for(int ii = 0; ii < buttons.getChildCount(); ii++) {
                    TextView oldActive = buttons.getChildAt(ii).findViewById(R.id.button);
                    oldActive.setBackgroundResource(R.drawable.button_background);
                    oldActive.setTextColor(Color.parseColor("#333333"));
                }
                btn.setBackgroundResource(R.drawable.button_background_selected);
                btn.setTextColor(Color.parseColor("#112288"));
                String newSection = (String) btn.getTag();
                // Unlike the category panel, there is no same-page check: the current id is pushed
                // and the list is reloaded even for the active button.
                addHistoryStack(currpage.getPageId());
                currpage.setTypeById(newSection);
                refreshPage();
            }
        });
    }

    // return true if the first button already points to the current page
    private Boolean addTopbarButtonsToGUI()
    {
        // Becomes true when the first button's URL equals the page shown before the rebuild;
        // onTopbarButtonChanged then skips the reload.
        Boolean refreshPage = false;
        buttons.removeAllViews();
        String currpage_url = currpage.getPageUrl();
        String[] list = mDbHelper.getTopbarButtons();
        // An empty stored list builds the six default pages, types 0 to 5, with type 0 marked
        // selected.
        if(list.length==0)
        {
            // all default buttons
            Object_Page onePage = new Object_Page();
            onePage.setType(0);
            view_createBtn(onePage, true);
            refreshPage = onePage.getPageUrl().equalsIgnoreCase(currpage_url);
            Object_Page onePage1 = new Object_Page();
            onePage1.setType(1);
            view_createBtn(onePage1, false);

            Object_Page onePage2 = new Object_Page();
            onePage2.setType(2);
            view_createBtn(onePage2, false);

            Object_Page onePage3 = new Object_Page();
            onePage3.setType(3);
            view_createBtn(onePage3, false);

            Object_Page onePage4 = new Object_Page();
            onePage4.setType(4);
            view_createBtn(onePage4, false);

            Object_Page onePage5 = new Object_Page();
            onePage5.setType(5);
            view_createBtn(onePage5, false);
        }
        else
        {
            int i=0;
            String firstButtonUrl="";
            for(String aTag:list)
            {
                Object_Page onePage = new Object_Page();
                onePage.setTypeById(aTag);
                view_createBtn(onePage, i == 0);
                if(i==0) firstButtonUrl = onePage.getPageUrl();
                i++;
            }
            // Example: stored [x,y] while x is shown gives true; while y is shown gives false.
            refreshPage = firstButtonUrl.equalsIgnoreCase(currpage_url);
        }
        // switch the current page to the first button
        if(list.length>0)
            currpage.setTypeById(list[0]);
        else
            currpage.setType(0);
        return refreshPage;
    }

    private void onTopbarButtonChanged(Boolean mustAddToGUI)
    {
        if (curr_view == null)
            return;
        // addTopbarButtonsToGUI has already changed currpage, so the list is reloaded only when
        // that changed the URL; the highlight is redone either way.
        if(!addTopbarButtonsToGUI())
            refreshPage();
        view_indicateSelected();
    }

    private void loadingMsg_hide()
    {
        if(nav_pageText!=null)
            nav_pageText.setVisibility(View.INVISIBLE);
    }

    private void loadingMsg_show()
    {
        if(nav_pageText!=null)
        {
            nav_pageText.setVisibility(View.VISIBLE);
            // The footer row doubles as the loading message; loadingMsg_hide makes it invisible
            // without removing it.
            nav_pageText.setText("Please wait. " + getLoadingMsg());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Bookmark flags are re-read from the database for each loaded item so the list matches
        // stored bookmarks when it is shown again.
        for(Object_OzItem item:items)
        {
            item.setBookmarked(mDbHelper.isBookmarked(item.getLinkview()));
        }
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        // init values
        curr_activity = getActivity();
        mApplication = ((OzBargainApplication) curr_activity.getApplication());
        user = mApplication.getCurrentUser();
        mDbHelper = mApplication.getmDbHelper();
        curr_view = view;
        callback = (Interface_Communication) curr_activity;
        try
        {
            // If reading the app code throws, appCode keeps its previous value and setup
            // continues.
            appCode = mDbHelper.getAppCode(curr_activity);
        } catch (Exception e) {
        }
        // init GUI
        initUI();
    }

    /**
     * Runs on the background thread. Example: pg 0 fetches the page URL as is; pg 2 fetches the
     * URL with "?page=2". Returns true only for a non-empty body from a load that is still
     * current.
     */
    private boolean getData_Nextpage(int generation)
    {
        try
        {
            String html;
            if(pg==0)
                html = executeHttpGet(currpage.getPageUrl()); // normal for page 1
            else
                html = executeHttpGet(currpage.getPageUrl()+"?page="+pg);  // the page to open
            // pg advances only when the GET returns without throwing, including when the body is
            // empty. A thrown exception leaves pg unchanged, and so does a load that refreshPage
            // made stale.
            synchronized (this) {
                // This check and refreshPage's reset take the same lock, so a stale load cannot
                // advance pg after it was set back to 0.
                if (generation != loadGeneration) return false;
                pg++;
                // this.html is replaced only by a non-empty body. Otherwise false is returned and
                // onPostExecute parses nothing.
                if (html.length() > 0) {
                    this.html = html;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean parseHTML_Nextpage(String html)
    {
        // add ad before the items of this page
        Object_OzItem item = Helper_Tools.createAdItem();
        item.setViewMode(mDbHelper.getViewMode("home"));
        items.add(item);
        ArrayList<Object_OzItem> list = Helper_Tools.parseCategoryPage(html, mDbHelper, "home");
        for(Object_OzItem one: list)
        {
            if(one.isDeleted()) continue;
            // Duplicates are found by linkview through a linear search of allItemIds.
            if(allItemIds.contains(one.getLinkview())) continue;
            allItemIds.add(one.getLinkview());
            items.add(one);
        }
        return true;
    }

    private boolean parsePage()
    {
        // Called after every load, whether or not items were added, so the list redraws each time.
        arrayAdapter.notifyDataSetChanged();
        return true;
    }

    private void refreshPage()
    {
        // No fetch happens here. Resetting pg, clearing the lists and installing a new
        // EndlessScrollListener makes the next onScroll load page 0 again. A load still running
        // becomes stale.
        synchronized (this) {
            loadGeneration++;
            pg=0;
        }
        items.clear();
        allItemIds.clear();
        arrayAdapter.notifyDataSetChanged();
        // The new listener's loading is true and previousTotal is 0; with only the footer left,
        // totalItemCount is 1, so the next scroll callback ends the loading state and fetches page
        // 0.
        lstTest.setOnScrollListener(new EndlessScrollListener());
    }

    //==============================================================
    // support Async page loader
    //========
    // AsyncTasks
    protected void loadNextPage()
    {
        // With no network, only the spinner is stopped. The scroll listener stays in its loading
        // state, so no further load starts until totalItemCount grows or refreshPage installs a
        // new listener.
        if(!isNetworkAvailable())
            swipeContainer.setRefreshing(false);
        else
            new ThreadPreLoader_Nextpage(curr_activity).execute();
    }

    // AsyncTask
    private class ThreadPreLoader_Nextpage extends AsyncTask<Void, Void, Void>
    {
        /**
         * Kept from the constructor; the task reaches the fragment through Fragment_Home.this
         * instead.
         */
        private final Activity mActivity;
        // Taken on the UI thread when the load is made; loaded tells whether its page came.
        private final int generation = loadGeneration;
        private boolean loaded = false;
        public ThreadPreLoader_Nextpage(Activity context) {mActivity = context;}

        @Override
        protected void onPreExecute()
        {
            // Shows the footer message and re-highlights the current page before the fetch starts.
            Fragment_Home.this.loadingMsg_show();
            Fragment_Home.this.view_indicateSelected();
        }

        @Override
        protected void onPostExecute(Void contents)
        {
            // The page is parsed only if the fetch succeeded and no refresh happened since this
            // task was made. It reads the shared html field, which getData_Nextpage set.
            if (loaded && generation == loadGeneration) parseHTML_Nextpage(html);
            loadingMsg_hide();
            parsePage();

            // Now we call setRefreshing(false) to signal refresh has finished
            swipeContainer.setRefreshing(false);
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            // Runs off the UI thread; the only shared state touched is pg and html, under the
            // lock.
            loaded = getData_Nextpage(generation);
            return null;
        }
    }
    //==
    /**
     * Listen to every load in scrollView
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener
    {
        // The minimum amount of items to have below your current scroll position
        // before loading more.
        private int visibleThreshold = 1;
        /**
         * Raised each time a load is seen to finish; the fetch itself is driven by pg, not by this
         * count.
         */
        private int currentPage = 0;
        /**
         * totalItemCount seen when the last load finished; a larger count marks the next load as
         * done.
         */
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount)
        {
            // Pages of type -1 never load through scrolling.
            if(currpage.getType() == -1) return;

            // If it’s still loading, we check to see if the dataset count has
            // changed, if so we conclude it has finished loading and update the current page
            // number and total item count.
            if (loading && (totalItemCount > previousTotal))
            {
                loading = false;
                previousTotal = totalItemCount;
                currentPage++;
            }

            // If it isn’t currently loading, we check to see if we have breached
            // the visibleThreshold and need to load the next page.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) )
            {
                loadNextPage();
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

    }
    //===========================================
    // network
    //==
    private String executeHttpGet(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // The URL is logged before the connection is configured, so requests that fail are logged
        // too.
        Helper_Tools.logTraffic(uri);
        connection.setRequestMethod("GET");
        // The User-Agent comes from Helper_Tools.getUA for each request.
        connection.setRequestProperty("User-Agent", Helper_Tools.getUA());
        // Reading the response code sends the request. HttpURLConnection's getInputStream throws
        // on error statuses, and getData_Nextpage swallows that and returns false. The
        // connection is released either way.
        try {
            connection.getResponseCode();
            // read all data
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // readLine drops line terminators, so the returned body holds all lines joined with no
            // line breaks.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }

    private void view_indicateSelected()
    {
        // Called from onPreExecute, onTopbarButtonChanged and others; it does nothing until the
        // fragment is ready.
        if(!isFragmentReady()) return;
        String currentTagId = currpage.getPageId();

        if(pageTitle!=null)
            pageTitle.setText(currpage.getPageName());

        int indexOfSelectedBtn = -1;
        if(buttons!=null)
        {
            for (int ii = 0; ii < buttons.getChildCount(); ii++)
            {
                View oldActive = buttons.getChildAt(ii);
                TextView oldActiveBtn = oldActive.findViewById(R.id.button);
                String tagId = (String) oldActive.getTag();
                // Buttons match by page id, case-insensitive. The match gets the orange drawable
                // and white text; all others are reset.
                if (currentTagId.equalsIgnoreCase(tagId))
                {
                    oldActiveBtn.setBackgroundResource(R.drawable.button_background_selected_organge);
                    oldActiveBtn.setTextColor(Color.parseColor("#FFFFFF"));
                    indexOfSelectedBtn = ii;
                }
                else
                {
                    oldActiveBtn.setBackgroundResource(R.drawable.button_background);
                    oldActiveBtn.setTextColor(Color.parseColor("#333333"));
                }
            }
        }
        // pin
        if(pinViewBtn!=null && (indexOfSelectedBtn>0 || indexOfSelectedBtn==-1))
            pinViewBtn.setTextColor(Color.parseColor("#333333"));
        else if(pinViewBtn!=null)
            pinViewBtn.setTextColor(Color.parseColor("#B5B5B5"));
         //change view
        if(categoryContent1!=null)
        {
            for (int ii = 0; ii < categoryContent1.getChildCount(); ii++)
            {
                View oldActive = categoryContent1.getChildAt(ii);
                String tagId = (String) oldActive.getTag();

                TextView text = oldActive.findViewById(R.id.view_name);
                if (currentTagId.equalsIgnoreCase(tagId))
                {
                    oldActive.setBackgroundResource(R.drawable.button_background_selected_organge);
                    text.setTextColor(Color.parseColor("#FFFFFF"));
                }
                else
                {
                    // Resource id 0 removes the row background.
                    oldActive.setBackgroundResource(0);
                    text.setTextColor(Color.parseColor("#000000"));
                }
            }
        }
        if(categoryContent2!=null)
        {
            for (int ii = 0; ii < categoryContent2.getChildCount(); ii++)
            {
                View oldActive = categoryContent2.getChildAt(ii);
                TextView text = oldActive.findViewById(R.id.view_name);
                String tagId = (String) oldActive.getTag();
                if (currentTagId.equalsIgnoreCase(tagId))
                {
                    oldActive.setBackgroundResource(R.drawable.button_background_selected_organge);
                    text.setTextColor(Color.parseColor("#FFFFFF"));
                }
                else
                {
                    oldActive.setBackgroundResource(0);
                    text.setTextColor(Color.parseColor("#000000"));
                }
            }
        }
    }

    private void view_setMode(String mode)
    {
        if(!isFragmentReady()) return;
        // Every loaded item, ad rows included, takes the new mode before the adapter redraws.
        for (Object_OzItem one : items)
            one.setViewMode(mode);
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Show or hide 3 dot top right View menu
     * @param showIt : true to show, false to hide
     */
    private void widget_3dots_show(Boolean showIt)
    {
        if(showIt)
        {
            topbar_menu_background.setVisibility(View.VISIBLE);
            // Showing fades the menu in, but hiding sets it GONE at once.
            Helper_Tools.fade(topbar_menu, true);
            isUp = "topbar_menu";
        }
        else
        {
            topbar_menu_background.setVisibility(View.GONE);
            topbar_menu.setVisibility(View.GONE);
            isUp="none";
        }
    }
    // manage view
    private void widget_manageview_show(Boolean showIt)
    {
        if(showIt)
        {
            generalBackground.setVisibility(View.VISIBLE);
            ArrayList<String[]> list = currpage.getFullPageList();
            manageViewsContent.removeAllViews();
            // ids keeps page ids already given a row, so no page is listed twice. Example: stored
            // [c,a] with pages [a,b,c] gives rows c checked, a checked, b unchecked.
            ArrayList<String> ids = new ArrayList<>();
            String[] toprowList = mDbHelper.getTopbarButtons();
            if(toprowList.length>0)
            {
                for(String id:toprowList)
                {
                    ids.add(id);
                    view_addRow(id, true);
                }
            }
            for(String[] item: list)
            {
                int pos = ids.indexOf(item[0]);
                if(pos==-1)
                {
                    ids.add(item[0]);
                    view_addRow(item[0], false);
                }
            }
            manageViews.setVisibility(View.VISIBLE);
            isUp="viewSettings";
        }
        else
        {
            generalBackground.setVisibility(View.GONE);
            manageViews.setVisibility(View.GONE);
            // The choices are saved only if the panel was open, so a second hide does not save
            // again.
            if(isUp.equalsIgnoreCase("viewSettings"))
                view_saveSelected();
            isUp="none";
        }
    }

    private void view_saveSelected()
    {
        if(!isFragmentReady()) return;
        ArrayList<String> listToSave = new ArrayList<>();
        // Rows are read top to bottom, so the order set with the arrows becomes the new button
        // order.
        int count = manageViewsContent.getChildCount();
        for(int ii=0; ii<count; ii++)
        {
            View child = manageViewsContent.getChildAt(ii);
            CheckBox shouldSave = child.findViewById(R.id.view_enabled);
            if(shouldSave.isChecked())
            {
                String toSaveId = (String) child.getTag();
                listToSave.add(toSaveId);
            }
        }

        // An empty selection is stored as empty, and addTopbarButtonsToGUI then builds the six
        // default buttons.
        mDbHelper.setTopbarButtons(listToSave);
        onTopbarButtonChanged(true);
    }

    private void view_addRow(String tagId, Boolean checked)
    {
        LayoutInflater inflater = (LayoutInflater) curr_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Object_Page o = new Object_Page();
        View row = inflater.inflate(R.layout.row_cat_item_order, null);
        CheckBox enabled = row.findViewById(R.id.view_enabled);
        TextView name = row.findViewById(R.id.view_name);
        ImageView up = row.findViewById(R.id.view_drag_up);
        ImageView down = row.findViewById(R.id.view_drag_down);
        row.setTag(tagId);
        o.setTypeById(tagId);
        name.setText(o.getPageName());
        enabled.setChecked(checked);

        // The arrows' tags hold the row's index, equal to the child count before it is appended.
        // The handlers read only these tags, so each move must keep them equal to the row's
        // position.
        up.setTag(manageViewsContent.getChildCount());
        down.setTag(manageViewsContent.getChildCount());
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                enabled.toggle();
            }
        });
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                int currIndex = (int)view.getTag();
                if(currIndex==0) return;
                View currView = manageViewsContent.getChildAt(currIndex);
                View aboveView = manageViewsContent.getChildAt(currIndex-1);
                // Example: currIndex 2 removes the row at 1, which shifts this row to 1; re-adding
                // the removed row at 2 swaps them. The tags then become 1 for this row and 2 for
                // the other.
                manageViewsContent.removeViewAt(currIndex-1);
                manageViewsContent.addView(aboveView, currIndex);
                View v3 = currView.findViewById(R.id.view_drag_up);
                v3.setTag(currIndex-1);
                View v4 = currView.findViewById(R.id.view_drag_down);
                v4.setTag(currIndex-1);
                View v5 = aboveView.findViewById(R.id.view_drag_up);
                v5.setTag(currIndex);
                View v6 = aboveView.findViewById(R.id.view_drag_down);
                v6.setTag(currIndex);
            }
        });
        down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currIndex = (int)view.getTag();
                // The last row cannot move down. Otherwise the row below is removed and inserted
                // at currIndex, which puts it above this one.
                if(currIndex==manageViewsContent.getChildCount()-1) return;
                View currView = manageViewsContent.getChildAt(currIndex);
                View aboveView = manageViewsContent.getChildAt(currIndex+1);
                manageViewsContent.removeViewAt(currIndex+1);
                manageViewsContent.addView(aboveView, currIndex);
                View v3 = currView.findViewById(R.id.view_drag_up);
                v3.setTag(currIndex+1);
                View v4 = currView.findViewById(R.id.view_drag_down);
                v4.setTag(currIndex+1);
                View v5 = aboveView.findViewById(R.id.view_drag_up);
                v5.setTag(currIndex);
                View v6 = aboveView.findViewById(R.id.view_drag_down);
                v6.setTag(currIndex);
            }
        });
        manageViewsContent.addView(row);
    }


    protected boolean isNetworkAvailable()
    {
        return Helper_Tools.isNetworkAvailable(curr_activity);
    }

    protected String getLoadingMsg()
    {
        return Helper_Tools.getLoadingMsg();
    }
    //============================================
    // interface
    //==
    @Override
    public void onReceived_messageFromOthers(String msg, Object_Pair param)
    {
        if(!isFragmentReady()) return;
        // Messages match case-insensitively. gotoSection changes the page without pushing history,
        // unlike button and panel clicks.
        if(msg.equalsIgnoreCase("gotoSection"))
        {
            String typeStr = (String)param.first();
            currpage.setTypeById(typeStr);
            refreshPage();
        }
        else if(msg.equalsIgnoreCase("onBackPressed"))
        {
            // An open overlay is closed first. Each hide resets isUp to "none", so the later
            // checks fail and only one overlay closes per back press.
            if(!isUp.equalsIgnoreCase("none"))
            {
                if(isUp.equalsIgnoreCase("topbar_menu"))
                    widget_3dots_show(false);
                if(isUp.equalsIgnoreCase("viewSettings"))
                    widget_manageview_show(false);
                if(isUp.equalsIgnoreCase("goto_cat"))
                    widget_gotocat_show(false);
            }
            else
            {
                String s = popHistoryStack();
                // An empty string from popHistoryStack means there is no earlier page, so the
                // activity is asked to go home.
                if(!s.isEmpty())
                {
                    currpage.setTypeById(s);
                    refreshPage();
                }
                else
                {
                    if(callback!=null)
                        callback.onMessage("gotoHome", "");
                }
            }
        }
        else if(msg.equalsIgnoreCase("bookmarkChanged"))
        {
            String linkview = (String) param.first();
            Boolean isBookmarked = (Boolean) param.second();
            // Only the first item with a matching linkview is updated; the loop stops there.
            for(Object_OzItem item: items)
            {
                if(item.getLinkview().equalsIgnoreCase(linkview))
                {
                    item.setBookmarked(isBookmarked);
                    arrayAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        else if(msg.equalsIgnoreCase("votesChanged"))
        {
            String linkview = (String) param.first();
            // The second parameter is itself a pair holding the up and down vote counts as
            // Integers.
            Object_Pair votes = (Object_Pair) param.second();
            for(Object_OzItem item: items)
            {
                if(item.getLinkview().equalsIgnoreCase(linkview))
                {
                    item.setVoteup((Integer)votes.first());
                    item.setVotedown((Integer) votes.second());
                    arrayAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        else if(msg.equalsIgnoreCase("onPageResume"))
        {
            // A resume message reloads the current page from page 0.
            refreshPage();
        }
        else if(msg.equalsIgnoreCase("userblockChanged"))
        {
            // The blocked-user flag is recomputed for every loaded item from the poster name.
            for(Object_OzItem item: items)
                item.setFromBlockedUser(mDbHelper.isUserBlocked(item.getPoster()));
            arrayAdapter.notifyDataSetChanged();
        }
    }
}
