/*
 * Shows the saved bookmarks as a list, rebuilding each item from JSON stored by the database
 * helper and filtering the items by a category chosen from a row of buttons. buildListData reads
 * every bookmark, puts all of them in original_items and those matching curr_cat in
 * filtered_items, then rebuilds the buttons and the footer. A forced refresh instead walks
 * original_items one index at a time. doBackgroundUpdate starts at most one page download,
 * OzHttpLoaderDone stores the parsed item and calls doBackgroundUpdate again, and the pass ends
 * when the index runs past the list and the list is rebuilt. Messages from the host activity drive
 * back navigation, category jumps and in-place updates of bookmark, vote and block state.
 */
package com.alrelix.tools.ozbargainfree;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Fragment_Bookmark extends Fragment_Base implements Helper_HttpGet.OzHttpLoaderCallback{
    /**
     * Key under which this screen's view mode is stored and read through mDbHelper.
     */
    final private String fragmentId = "bookmarks";
    private List<String> bmFolder;
    LinearLayout buttons;
    View footerView;
    Adapter_OzItem arrayAdapter;
    ListView lstTest;
    TextView pageTitle;
    private SwipeRefreshLayout swipeContainer;
    LinearLayout topbar_menu, topbar_menu_background;
    private final Helper_HttpGet httpLoader = new Helper_HttpGet();
    /**
     * Which overlay is open: "topbar_menu" while the three-dots menu shows, "none" otherwise; back
     * presses and the menu toggle both read it.
     */
    String isUp = "none";
    Object_Page currpage = new Object_Page();

    private final int pg = 0;
    private final String html = "";
    /**
     * Items shown by the adapter: the bookmarks matching curr_cat, plus one ad item when at least
     * ten match. The adapter holds this same list, so it is cleared and refilled in place rather
     * than replaced.
     */
    ArrayList<Object_OzItem> filtered_items = new ArrayList<>();
    /**
     * Every bookmark decoded on the last build, whatever its category; the button counts and the
     * background download pass both work from it.
     */
    ArrayList<Object_OzItem> original_items = new ArrayList<>();
    /**
     * Active category URL; "/" means all categories and is the fallback whenever a chosen category
     * has no items.
     */
    String curr_cat = "/";
    private final Gson gson = new Gson();
    /**
     * Forced flag of the running download pass, kept so OzHttpLoaderDone, which does not receive
     * it, can continue the pass the same way.
     */
    private Boolean curr_force_reload_state = false;
    /**
     * Signature of the last category counts, used to skip rebuilding buttons that would come out
     * identical.
     */
    private String prevChanges = "";
    /**
     * Needs curr_activity, curr_view and mDbHelper to be set first, as onViewCreated does. Wires
     * the loader callback, the list footer, pull-to-refresh (which starts a forced download pass),
     * the view-mode radio group and the three-dots menu.
     */
    public void initUI(){
        httpLoader.setCallback(this);
        LayoutInflater liInflater = (LayoutInflater) curr_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = liInflater.inflate(R.layout.row_footer_message, null, false);
        footerView.setVisibility(View.GONE);

        swipeContainer = curr_view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPage(true);
            }
        });

        lstTest = curr_view.findViewById(R.id.item_list);
        lstTest.requestFocus();
        arrayAdapter = new Adapter_OzItem(curr_activity,filtered_items,"normal");
        // Throws ClassCastException unless the host activity implements the adapter callback.
        arrayAdapter.setCallback((Adapter_OzItem.OzItemAdapterCallback) curr_activity);
        lstTest.setAdapter(arrayAdapter);
        // The footer holds either the loading row or the empty message, and the helpers below swap
        // its content.
        lstTest.addFooterView(footerView);

        showLoadingMessage(false);

        buttons = curr_view.findViewById(R.id.topbar_buttons);
        buttons.setVisibility(View.VISIBLE);
        pageTitle = curr_view.findViewById(R.id.pageTitle);
        TextView mangeViewsSettingBtn = curr_view.findViewById(R.id.mangeViewsSettingBtn);
        mangeViewsSettingBtn.setOnClickListener(v -> {
            widget_3dots_show(false);
            removeAllCurrentBookmarks();
        });

        RadioGroup rg = curr_view.findViewById(R.id.viewModeGrp);
        // Any stored mode other than compact, mini or fulldes selects the full layout.
        if(mDbHelper.getViewMode(fragmentId).equalsIgnoreCase("compact")){
            rg.check(R.id.display_compact);
        }else if(mDbHelper.getViewMode(fragmentId).equalsIgnoreCase("mini")) {
            rg.check(R.id.display_mini);
        }else if(mDbHelper.getViewMode(fragmentId).equalsIgnoreCase("fulldes")) {
            rg.check(R.id.display_fullDes);
        }else{
            rg.check(R.id.display_full);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb1=group.findViewById(checkedId);
                // Saves the mode first so later rebuilds in buildListData read the same mode, then
                // restyles the items already loaded.
                if(rb1.isChecked())
                {
                    if(checkedId == R.id.display_full){
                        mDbHelper.setViewMode(fragmentId,"full");
                        view_setMode("full");
                    }else if(checkedId == R.id.display_mini){
                        mDbHelper.setViewMode(fragmentId,"mini");
                        view_setMode("mini");
                    }else if(checkedId == R.id.display_fullDes){
                        mDbHelper.setViewMode(fragmentId,"fulldes");
                        view_setMode("fulldes");
                    }else{
                        mDbHelper.setViewMode(fragmentId,"compact");
                        view_setMode("compact");
                    }
                }
            }
        });


        topbar_menu = curr_view.findViewById(R.id.topbar_menu);
        topbar_menu.setVisibility(View.INVISIBLE);
        topbar_menu_background = curr_view.findViewById(R.id.topbar_menu_background);
        topbar_menu_background.setVisibility(View.INVISIBLE);
        topbar_menu_background.setOnClickListener(v ->{
            //prevent clicks go behind the menu list
            widget_3dots_show(false);
        });

        ImageView topbar_menu_toggle = curr_view.findViewById(R.id.topbar_menu_toggle);
        topbar_menu_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu stays closed until onViewCreated has set the activity callback.
                if(null==callback) return;
                widget_3dots_show( isUp.equalsIgnoreCase("none") );
            }
        });
    }
    /**
     * With the All category active, every bookmark is removed; otherwise only bookmarks whose
     * category equals curr_cat are removed. Nothing is removed when filtered_items is empty. The
     * view then returns to All and reloads from the database.
     */
    private void removeAllCurrentBookmarks(){
        if(!isFragmentReady()) return;
        for(Object_OzItem item:filtered_items){
            if(curr_cat.equalsIgnoreCase("/")){
                mDbHelper.removeAllBookmarks();
            }else{
                if(curr_cat.equalsIgnoreCase(item.getCategory())){
                    mDbHelper.removeBookmark(item.getLinkview());
                }
            }
        }
        curr_cat = "/";
        refreshPage(false);
    }
    /**
     * Applies the mode to both lists so items hidden by the filter keep it when the filter
     * changes; switching to fulldes may start a download pass for items that lack a full
     * description.
     */
    private void view_setMode(String viewFormat){
        if(!isFragmentReady()) return;
        for(Object_OzItem item:filtered_items){
            item.setViewMode(viewFormat);
        }
        for(Object_OzItem item:original_items){
            item.setViewMode(viewFormat);
        }
        arrayAdapter.notifyDataSetChanged();
        if(viewFormat.equalsIgnoreCase("fulldes")){
            checkMissingFullDes();
        }
    }
    /**
     * Reads bookmark ids from the end: the loop runs from the last id returned by getAllBookmarks
     * back to the first. Ids with no stored JSON, or with JSON that decodes to null, are skipped.
     */
    private void buildListData(Boolean ifForcedRefresh_makeSureResult){
        bmFolder = mDbHelper.getAllBookmarks();
        String viewMode = mDbHelper.getViewMode(fragmentId);
        filtered_items.clear();
        original_items.clear();
        for(int i = bmFolder.size()-1; i >= 0; i--){
            String id = bmFolder.get(i);
            String itemJson = mDbHelper.getItem(id);
            if(itemJson.length()==0) continue;
            Type type = new TypeToken<Object_OzItem>(){}.getType();
            Object_OzItem item = gson.fromJson(itemJson, type);
            if(item == null) continue;
            // Items without a quick description fall back to the full one so the row still shows
            // text.
            if(item.getQuickdes().length()==0) item.setQuickdes(item.getFulldes());
            // Removes the text from "Last edited " to the end of the line, so "posted x Last
            // edited y" becomes "posted x ".
            if(item.getPostdate().length()>0) item.setPostdate(Pattern.compile("(Last edited .*)").matcher(item.getPostdate()).replaceAll(""));
            item.setFromBlockedUser(mDbHelper.isUserBlocked(item.getPoster()));
            item.setViewMode(viewMode);
            original_items.add(item);

            if(curr_cat.equalsIgnoreCase("/") || curr_cat.equalsIgnoreCase(item.getCategory()) ) {
                //this is matched, add to filter list
                filtered_items.add(item);
            }
        }
        //If you are viewing a specific cat, and it is empty, switch to all
        if( !curr_cat.equalsIgnoreCase("/") && filtered_items.size()==0){
            // refreshPage(false) calls back into buildListData with curr_cat now "/", which cannot
            // take this branch again, so the recursion stops after one level; the return keeps
            // this outer call from overwriting that result.
            curr_cat = "/";
            refreshPage(false);
            return;
        }

        //can show medrec ad?
        if(filtered_items.size() >=10){
            // The ad row is appended only to filtered_items, so the footer check below counts it
            // but the category buttons never do.
            Object_OzItem adItem = Helper_Tools.createAdItem();
            adItem.setViewMode(viewMode);
            filtered_items.add(adItem);
        }
        addFilterCatButtons();
        arrayAdapter.notifyDataSetChanged();
        // The empty message appears only when nothing, not even an ad, is in the list.
        showNotFoundMsg(filtered_items.size() > 0 ? false:true);
    }
    private void showLoadingMessage(Boolean show){
        if(show){
            loadingMsg_show();
        }else{
            loadingMsg_hide();
        }
    }
    private void loadingMsg_hide(){
        if(!isFragmentReady()) return;
        if(null != footerView) footerView.setVisibility(View.GONE);
    }
    /**
     * Replaces the footer content with a padded loading row; the footer's container is cleared
     * first so repeated calls never stack rows.
     */
    private void loadingMsg_show(){
        if(!isFragmentReady()) return;
        if(null == footerView) return;
        LinearLayout linearLayout = footerView.findViewById(R.id.footerView);
        View embeddedView = getLayoutInflater().inflate(R.layout.row_loading_msg, null);
        TextView pageText = embeddedView.findViewById(R.id.pageText);
        embeddedView.setPadding(Helper_Tools.convertDpToPx(curr_activity,15),Helper_Tools.convertDpToPx(curr_activity,15),Helper_Tools.convertDpToPx(curr_activity,15),Helper_Tools.convertDpToPx(curr_activity,15));
        View c = embeddedView.findViewById(R.id.navContainer);
        embeddedView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        c.setVisibility(View.VISIBLE);
        pageText.setVisibility(View.VISIBLE);
        pageText.setText("Please wait. " + getLoadingMsg());
        embeddedView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        linearLayout.removeAllViews();
        linearLayout.addView(embeddedView);
        footerView.setVisibility(View.VISIBLE);
    }
    /**
     * Uses the same footer container as the loading row, so showing one replaces the other; hiding
     * hides the whole footer.
     */
    private void showNotFoundMsg(Boolean show){
        if(!isFragmentReady()) return;
        if(null == footerView) return;
        if(show){
            LinearLayout linearLayout = footerView.findViewById(R.id.footerView);
            View embeddedView = getLayoutInflater().inflate(R.layout.ozitem_noitemmsg, null);
            TextView msg = embeddedView.findViewById(R.id.footerMessage);
            msg.setText("You have no saved item yet. A true OzBargainer wouldn't have this section empty.");

            linearLayout.removeAllViews();
            linearLayout.addView(embeddedView);
            footerView.setVisibility(View.VISIBLE);
        }else{
            footerView.setVisibility(View.GONE);
        }
    }
    /**
     * Bookmarks may have been toggled elsewhere while the fragment was paused, so each shown
     * item's flag is re-read from the database before redrawing.
     */
    @Override
    public void onResume(){
        super.onResume();
        //re-check bookmarks incase anything changes
        for(Object_OzItem item:filtered_items){
            item.setBookmarked(mDbHelper.isBookmarked(item.getLinkview()));
        }
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);
        return view;
    }
    /**
     * Fills the shared base-class fields before initUI, which reads them, then builds the list
     * from the database without downloading. The cast to Interface_Communication throws
     * ClassCastException unless the activity implements it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        curr_activity = getActivity();
        mApplication = (OzBargainApplication) curr_activity.getApplication();
        user = mApplication.getCurrentUser();
        mDbHelper = mApplication.getmDbHelper();
        curr_view = view;
        callback = (Interface_Communication) curr_activity;

        initUI();
        refreshPage(false);
    }
    /**
     * The category URL is stored as the tag of both the TextView, which the click handler reads,
     * and its container, which the message handlers read when restyling buttons.
     */
    private void addBtn(String catUrl,String catName,Boolean set_as_active) {
        View embeddedView = getLayoutInflater().inflate(R.layout.button_home, null);
        TextView button = embeddedView.findViewById(R.id.button);
        button.setText(catName);
        button.setTag(catUrl);
        embeddedView.setTag(catUrl);
        buttons.addView(embeddedView);
        if(set_as_active){
            button.setBackgroundResource(R.drawable.button_background_selected);
            button.setTextColor(Color.parseColor("#112288"));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inside this loop the local button shadows the clicked one; after the loop the
                // name again refers to the clicked TextView captured from addBtn.
                for(int i =0; i < buttons.getChildCount(); i++) {
                    View buttonDiv = buttons.getChildAt(i);
                    TextView button = buttonDiv.findViewById(R.id.button);
                    button.setBackgroundResource(R.drawable.button_background);
                    button.setTextColor(Color.parseColor("#333333"));
                }
                button.setBackgroundResource(R.drawable.button_background_selected);
                button.setTextColor(Color.parseColor("#112288"));

                String targetCat = (String)button.getTag();
                showCat( targetCat );
            }
        });
    }
    /**
     * Pushes the category being left so a back press can return to it, then rebuilds the list for
     * the new category.
     */
    private void showCat(String catUrl){
        addHistoryStack(curr_cat);
        curr_cat = catUrl;
        refreshPage(false);
    }
    /**
     * Counts items per category, leaving "/" items out of the per-category map but counting them
     * in the total. Example: categories "/a", "/a" and "/" give itemCnt 3 and {"/a":2}, so the
     * signature is 3{"/a":2}, with an All (3) button and one "/a" button labelled with its page
     * name and (2).
     */
    public void addFilterCatButtons(){
        HashMap<String, Integer> result = new HashMap<>();
        int itemCnt = 0;
        for(Object_OzItem item:original_items){
            String key = item.getCategory();
            itemCnt++;
            if(key.equalsIgnoreCase("/")) continue;
            int count = 0;
            if(result.containsKey(key)){
                count = result.get(key);
            }
            count++;
            result.put(key, count);
        }
        String changes = (itemCnt) + gson.toJson( result );
        // Unchanged counts keep the existing buttons, and with them the highlight set by a click
        // or a message.
        if(changes.equalsIgnoreCase(prevChanges)) return;
        prevChanges = changes;
        buttons.removeAllViews();
        LayoutInflater liInflater = (LayoutInflater) curr_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addBtn("/"," All (" + itemCnt + ")",curr_cat.equalsIgnoreCase("/"));
        // Buttons after All follow HashMap iteration order, not the order of the bookmarks.
        Iterator hmIterator = result.entrySet().iterator();
        while (hmIterator.hasNext()) {
            Map.Entry mElement = (Map.Entry)hmIterator.next();
            String catUrl = (String) mElement.getKey();
            int count = (int) mElement.getValue();
            // currpage is reused only to turn each category URL into its display name.
            currpage.setTypeByCatUrl(catUrl);
            String catName = currpage.getPageName();
            addBtn(catUrl,catName + " (" + count + ")",curr_cat.equalsIgnoreCase(catUrl));
        }
    }
    /**
     * Index into original_items of the item handled by the current pass; -1 means the pass has not
     * started, and each caller resets it to -1 before starting a pass.
     */
    private int downloadBMPointer = -1;
    // Walks original_items one by one; rebuilds the list once the pointer runs past the end
    private void doBackgroundUpdate(Boolean ifForcedRefresh_makeSureResult){
        curr_force_reload_state = ifForcedRefresh_makeSureResult;

        // Example with three items: successive calls use indexes 0, 1 and 2, and the fourth call's
        // get(3) throws, which ends the pass in the catch block.
        downloadBMPointer++;
        try{
            Object_OzItem item = original_items.get(downloadBMPointer);
            // Without a network the item is skipped rather than retried.
            if( !isNetworkAvailable() ){
                doBackgroundUpdate(ifForcedRefresh_makeSureResult);
                return;
            }
            if( curr_cat.equalsIgnoreCase("/") || curr_cat.equalsIgnoreCase(item.getCategory()) ){
                // Only one request is in flight at a time. A forced pass downloads every item;
                // otherwise items already holding a full description move straight to the next
                // index. The next step then runs from OzHttpLoaderDone.
                if(ifForcedRefresh_makeSureResult || item.getFulldes().isEmpty()){
                    //download this item!
                    String targetURL = item.getLinkview();
                    httpLoader.getPage(curr_activity, targetURL,"loadCat");
                }else{
                    doBackgroundUpdate(ifForcedRefresh_makeSureResult);
                }
            }else{
                doBackgroundUpdate(ifForcedRefresh_makeSureResult);
            }
        }catch (Exception ex){
            // Any exception, including the out-of-range read that marks the end of the pass,
            // rebuilds the list from the database and stops the pull-to-refresh spinner.
            buildListData(true);
            swipeContainer.setRefreshing(false);
        }
    }
    /**
     * Starts an unforced pass only in fulldes mode and only when at least one shown item lacks a
     * full description; that pass downloads just those items.
     */
    private void checkMissingFullDes(){
        if(mDbHelper.getViewMode(fragmentId).equalsIgnoreCase("fulldes")){
            Boolean conditionToDoBGUpdate = false;
            for(Object_OzItem item:filtered_items){
                if(item.getFulldes().isEmpty()){
                    conditionToDoBGUpdate = true;
                    break;
                }
            }
            if(conditionToDoBGUpdate){
                downloadBMPointer = -1;
                doBackgroundUpdate(false);
            }
        }
    }
    /**
     * A forced refresh rebuilds the list only after every matching item has been downloaded;
     * otherwise the list is rebuilt from stored data at once.
     */
    private void refreshPage(Boolean ifForcedRefresh_makeSureResult){
        if(ifForcedRefresh_makeSureResult){
            downloadBMPointer = -1;
            doBackgroundUpdate(ifForcedRefresh_makeSureResult);
        }else{
            buildListData(false);
        }
    }
    /**
     * Opening fades the menu in; closing hides both the menu and the background that catches
     * clicks outside it.
     */
    private void widget_3dots_show(Boolean show){
        if(show){
            topbar_menu_background.setVisibility(View.VISIBLE);
            Helper_Tools.fade(topbar_menu, true);
            isUp = "topbar_menu";
        }else{
            topbar_menu_background.setVisibility(View.GONE);
            topbar_menu.setVisibility(View.GONE);
            isUp = "none";
        }
    }
    //implement help method
    protected boolean isNetworkAvailable(){
        return Helper_Tools.isNetworkAvailable(curr_activity);
    }
    protected String getLoadingMsg(){
        return Helper_Tools.getLoadingMsg();
    }
    //callback from the OzHttpLoader runnable was done!
    @Override
    public void OzHttpLoaderDone(String result, String targetURL, String handler) {
        // The first element of the parsed pair is taken as the item for targetURL.
        Object_Pair response = Helper_Tools.parseFullItemPageHTML(result, targetURL, mDbHelper);
        Object_OzItem item = (Object_OzItem) response.first();
        // A deleted post is dropped from the bookmarks and the item cache, so the next rebuild no
        // longer shows it.
        if(item.isDeleted()){
            //this item is removed by user, we auto remove it from bookmark too
            mDbHelper.removeBookmark(targetURL);
            mDbHelper.removeCacheItem(targetURL);
        }else{
            // A quick description that is already stored wins over the downloaded one before the
            // bookmark is written back.
            String itemJson = mDbHelper.getItem(targetURL);
            if(itemJson.length() > 0){
                Type type = new TypeToken<Object_OzItem>(){}.getType();
                Object_OzItem item2 = gson.fromJson(itemJson, type);
                if(item2 != null && item2.getQuickdes().length() > 0) item.setQuickdes(item2.getQuickdes());
            }

            mDbHelper.addBookmark(targetURL,item);
        }

        // Continues the pass at the next index, using the flag saved when the pass began.
        doBackgroundUpdate(curr_force_reload_state);
    }
    @Override
    public void onReceived_messageFromOthers(String message,Object_Pair additionalInfo){
        // Messages from the activity are ignored until the fragment is ready.
        if(!isFragmentReady()) return;

        // Back closes an open menu first. Otherwise it returns to the previous category and
        // restyles the buttons to match, or, when there is no earlier category, asks the activity
        // to go home.
        if(message.equalsIgnoreCase("onBackPressed")){
            if(!isUp.equalsIgnoreCase("none")){
                widget_3dots_show(false);
            }else{
                String lastItem = popHistoryStack();
                if(!lastItem.isEmpty()){
                    curr_cat = lastItem;
                    if(buttons != null){
                        for(int i =0; i < buttons.getChildCount(); i++) {
                            View container = buttons.getChildAt(i);
                            TextView button = container.findViewById(R.id.button);
                            String catUrl = (String)container.getTag();
                            if (curr_cat.equalsIgnoreCase(catUrl)) {
                                button.setBackgroundResource(R.drawable.button_background_selected);
                                button.setTextColor(Color.parseColor("#112288"));
                            }else{
                                button.setBackgroundResource(R.drawable.button_background);
                                button.setTextColor(Color.parseColor("#333333"));
                            }
                        }
                    }
                    refreshPage(false);
                }else{
                    //get out of the activity
                    if(null == callback) return;
                    callback.onMessage("gotoHome","");
                }
            }
        } else if(message.equalsIgnoreCase("gotoSection")){
            // The target category comes from additionalInfo.first(); the buttons are restyled to
            // it and the list is rebuilt without touching the history stack.
            curr_cat = (String) additionalInfo.first();

            if(buttons != null){
                for(int i =0; i < buttons.getChildCount(); i++) {
                    View container = buttons.getChildAt(i);
                    TextView button = container.findViewById(R.id.button);
                    String catUrl = (String)container.getTag();
                    if (curr_cat.equalsIgnoreCase(catUrl)) {
                        button.setBackgroundResource(R.drawable.button_background_selected);
                        button.setTextColor(Color.parseColor("#112288"));
                    }else{
                        button.setBackgroundResource(R.drawable.button_background);
                        button.setTextColor(Color.parseColor("#333333"));
                    }
                }
            }
            refreshPage(false);
        }else if(message.equalsIgnoreCase("bookmarkChanged")){
            // Updates the matching shown item's flag, then rebuilds from the database so a removed
            // bookmark disappears.
            String url = (String) additionalInfo.first();
            Boolean isBookmarked = (Boolean)additionalInfo.second();

            if (curr_view == null) return;
            for(Object_OzItem item:filtered_items){
                if(item.getLinkview().equalsIgnoreCase(url)){
                    if(item.isBookmarked() != isBookmarked){
                        item.setBookmarked(isBookmarked);
                    }
                    break;
                }
            }
            refreshPage(false);
        }else if(message.equalsIgnoreCase("votesChanged")){
            // The second element is a pair of up and down vote counts; only the first item with
            // the URL is updated.
            String postURL = (String) additionalInfo.first();
            Object_Pair voteInfo = (Object_Pair) additionalInfo.second();
            for(Object_OzItem item:filtered_items) {
                if(item.getLinkview().equalsIgnoreCase(postURL)){
                    item.setVoteup( (Integer) voteInfo.first() );
                    item.setVotedown((Integer) voteInfo.second());
                    arrayAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }else if(message.equalsIgnoreCase("userblockChanged")){
            // Re-checks every shown item's poster against the block list, then redraws.
            for(Object_OzItem item:filtered_items) {
                item.setFromBlockedUser(mDbHelper.isUserBlocked(item.getPoster()));
            }
            arrayAdapter.notifyDataSetChanged();
        }
    }
}
