/*
 * Creates one shared Helper_DB and one Object_User for the process and exposes them through
 * getters. onCreate sets the process-wide cookie handler, initializes Firebase and then builds the
 * user. That order matters because the Object_User constructor calls
 * FirebaseMessaging.getInstance().
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.google.firebase.FirebaseApp;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * Subclass of Application. Extended to persist user object through activity life cycle
 */
public class OzBargainApplication extends Application {

    public Helper_DB mDbHelper = new Helper_DB(this);
    public Object_User user;

    public OzBargainApplication(){
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public Object_User getCurrentUser() {
        return this.user;
    }

    public Helper_DB getmDbHelper() {
        return mDbHelper;
    }

    public void setmDbHelper(Helper_DB mDbHelper) {
        this.mDbHelper = mDbHelper;
    }

    public void setUser(Object_User user) {
        this.user = user;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With a default CookieManager installed, HttpURLConnection stores and resends cookies
        // across requests within this process.
        CookieHandler.setDefault(new CookieManager());

        // Must come before the user is created, whose constructor asks Firebase Messaging for a
        // token.
        FirebaseApp.initializeApp(this);

        // getCurrentUser returns null until this line has run.
        user = new Object_User();
        user.init(mDbHelper);
    }
}
