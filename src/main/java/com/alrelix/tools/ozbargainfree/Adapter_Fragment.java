/*
 * Backs a ViewPager2 with five tab fragments made once in the constructor, indexed 0 to 4 as home,
 * search, bookmark, notification and profile. createFragment hands back these stored instances
 * rather than creating new ones. The notify methods pass messages through
 * onReceived_messageFromOthers to every tab, to the tab at tabInFocus, or to a fixed index.
 * getItemCount reports itemcounts, which follows the list size until setCount replaces it.
 */
package com.alrelix.tools.ozbargainfree;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class Adapter_Fragment extends FragmentStateAdapter {
    private final ArrayList<Fragment_Base> allTabs = new ArrayList<>();
    private int itemcounts = 0;
    private int tabInFocus = 0;

    public void setTabInFocus(int i) {
        this.tabInFocus = i;
    }

    public Adapter_Fragment(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        addMyFragment(0);
        addMyFragment(1);
        addMyFragment(2);
        addMyFragment(3);
        addMyFragment(4);
    }

    private void addMyFragment(int i) {
        // 0 Home, 1 Search, 2 Bookmark, 3 Notification, 4 Profile; any other index gets a Blank
        // fragment.
        Fragment_Base fragment = i != 0 ? i != 1 ? i != 2 ? i != 3 ? i != 4 ? new Fragment_Blank() : new Fragment_Profile() : new Fragment_Notification() : new Fragment_Bookmark() : new Fragment_Search() : new Fragment_Home();
        this.allTabs.add(fragment);
        this.itemcounts = this.allTabs.size();
    }

    @Override
    public Fragment createFragment(int i) {
        return this.allTabs.get(i);
    }

    public void notifyBookmarkStatusChanged(String id, Boolean status) {
        Iterator<Fragment_Base> it = this.allTabs.iterator();
        while (it.hasNext()) {
            it.next().onReceived_messageFromOthers("bookmarkChanged", new Object_Pair<>(id, status));
        }
    }

    @Override
    public int getItemCount() {
        return this.itemcounts;
    }

    /**
     * Changes only the count given to the pager; allTabs keeps its fragments.
     */
    public void setCount(int i) {
        this.itemcounts = i;
    }

    /**
     * Goes to the tab set by setTabInFocus, which is 0 until it is called.
     */
    public void notifyOnBackPressed() {
        this.allTabs.get(this.tabInFocus).onReceived_messageFromOthers("onBackPressed", new Object_Pair<>("", ""));
    }

    public void notifyReload() {
        this.allTabs.get(this.tabInFocus).onReceived_messageFromOthers("onPageResume", new Object_Pair<>("", ""));
    }

    /**
     * Each prefix is tested with contains, and the last match sets the tab. Every matched prefix
     * is removed from the key, so "search_deals" goes to tab 1 with key "deals" and the full
     * section string. Text with no prefix sends nothing.
     */
    public void notifyGotoSection(String section) {
        int i = -1;
        String sectionKey = section;
        if (section.contains("home_")) {
            i = 0;
            sectionKey = sectionKey.replaceAll("home_", "");
        }
        if (section.contains("search_")) {
            i = 1;
            sectionKey = sectionKey.replaceAll("search_", "");
        }
        if (section.contains("bookmarks_")) {
            i = 2;
            sectionKey = sectionKey.replaceAll("bookmarks_", "");
        }
        if (section.contains("notification_")) {
            i = 3;
            sectionKey = sectionKey.replaceAll("notification_", "");
        }
        if (section.contains("profile_")) {
            i = 4;
            sectionKey = sectionKey.replaceAll("profile_", "");
        }
        if (i >= 0) {
            this.allTabs.get(i).onReceived_messageFromOthers("gotoSection", new Object_Pair<>(sectionKey, section));
        }
    }

    public void notifyRemoveNotification(Object_OzItem item) {
        // Fixed index 3 is the notification tab, and index 4 below is the profile tab.
        this.allTabs.get(3).onReceived_messageFromOthers("removeNotification", new Object_Pair<>(item, false));
    }

    public void notifyOnLoggedIn(Object_User user) {
        this.allTabs.get(4).onReceived_messageFromOthers("onLogIn", new Object_Pair<>(user, ""));
    }

    public void notifyBlockedUsersChange() {
        Iterator<Fragment_Base> it = this.allTabs.iterator();
        while (it.hasNext()) {
            it.next().onReceived_messageFromOthers("userblockChanged", new Object_Pair<>("", ""));
        }
    }

    /**
     * The two counts are nested in an inner pair beside the key.
     */
    public void notifyVotesChanged(String key, int first, int second) {
        Iterator<Fragment_Base> it = this.allTabs.iterator();
        while (it.hasNext()) {
            it.next().onReceived_messageFromOthers("votesChanged", new Object_Pair<>(key, new Object_Pair<>(first, second)));
        }
    }
}
