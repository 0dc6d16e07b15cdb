/*
 * Shared base for fragments, holding references to the activity, current user, database helper,
 * root view, communication callback, app code and application, which subclasses such as
 * Fragment_Blank fill in. It also keeps a tag history used as a stack, and requires each subclass
 * to handle commands sent from other components.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class Fragment_Base extends Fragment {
    protected Activity curr_activity;
    protected Object_User user;
    protected Helper_DB mDbHelper;
    protected View curr_view;
    protected Interface_Communication callback;
    protected String appCode = "";
    protected OzBargainApplication mApplication;

    // visited tags, most recent last, each tag at most once
    ArrayList<String> historyStack = new ArrayList<String>();

    /**
     * An existing tag is moved to the top rather than added twice: adding A, B, A leaves [B, A].
     */
    public void addHistoryStack(final String tagName) {
        historyStack.remove(tagName);
        historyStack.add(tagName);
    }

    /**
     * Returns and removes the most recent tag; an empty history yields "" instead of throwing.
     */
    public String popHistoryStack() {
        // Get the last one and get it out
        int size = historyStack.size();
        if (size == 0) {
            return "";
        }

        final String prevTag = historyStack.get(size - 1);
        historyStack.remove(size - 1);
        return prevTag;
    }

    public abstract void onReceived_messageFromOthers(
            String command, Object_Pair pairs);
    /**
     * True only while the fragment is added to an activity.
     */
    public Boolean isFragmentReady(){
        if (!isAdded()){
            return false;
        }
        return true;
    }
}
