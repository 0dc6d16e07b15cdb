/*
 * A fragment with no content of its own that, once its view exists, gathers the shared references
 * declared in Fragment_Base from its activity and application, and ignores messages from other
 * components.
 */
package com.alrelix.tools.ozbargainfree;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_Blank extends Fragment_Base {
    //determine what is the main type here
    private final String fragmentId = "blank";
    public Fragment_Blank() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defers to the default fragment view creation; no layout is inflated here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        curr_activity = getActivity();
        // The application object must be an OzBargainApplication, since the current user and
        // database helper are read from it.
        mApplication = (OzBargainApplication) curr_activity.getApplication();
        user = mApplication.getCurrentUser();
        mDbHelper = mApplication.getmDbHelper();
        curr_view = view;
        // The hosting activity must implement Interface_Communication, otherwise this cast throws
        // ClassCastException.
        callback = (Interface_Communication) curr_activity;

        try {
            // If the lookup fails, appCode keeps its default empty string.
            appCode = mDbHelper.getAppCode(curr_activity);
        } catch (Exception notused) {
        }
    }


    @Override
    public void onReceived_messageFromOthers(String command, Object_Pair pairs) {

    }
}
