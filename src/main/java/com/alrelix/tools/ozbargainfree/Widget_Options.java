/*
 * Runs an options panel for one deal item inside a supplied layout. onCreate stores the layout and
 * activity and binds the option views and their click handlers. exec must then set the current
 * item before any click, since the handlers read curr_item. Most actions go to an
 * OptionsLoaderCallBack as a string key plus a pair whose second value is empty. Sharing is
 * handled here through a chooser intent.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Widget_Options {
    LinearLayout mainLayout;
    Activity currActivity;
    TextView copyLink, gotoSite;
    TextView blockUser;
    TextView bookmarkToggle;
    TextView share;
    TextView reportUser, report;
    Object_User curr_user;
    Object_OzItem curr_item;
    /**
     * May be null; every forwarding handler checks it, so without a callback only share and the
     * local bookmark flip have any effect.
     */
    private OptionsLoaderCallBack callback;

    /**
     * Shows the saved or unsaved label with the matching icon drawn at the left; a null argument
     * would fail when unboxed.
     */
    public void setBookMarkState(Boolean bookMarked) {
        if (bookMarked) {
            bookmarkToggle.setText(R.string.bookMark_saved);
            Drawable drawable = currActivity.getResources().getDrawable(R.drawable.ic_bookmark_grey_filled);
            bookmarkToggle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            bookmarkToggle.setText(R.string.bookmark_unsaved);
            Drawable drawable = currActivity.getResources().getDrawable(R.drawable.ic_bookmark_grey);
            bookmarkToggle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Relies on mainLayout already being set, which onCreate does before calling this.
     */
    public void InitializeUI() {
        copyLink = mainLayout.findViewById(R.id.copyLink);
        gotoSite = mainLayout.findViewById(R.id.gotoSite);
        blockUser = mainLayout.findViewById(R.id.blockUser);
        bookmarkToggle = mainLayout.findViewById(R.id.toggleBookmark);
        share = mainLayout.findViewById(R.id.share);
        report = mainLayout.findViewById(R.id.reportPost);
        reportUser = mainLayout.findViewById(R.id.reportUser);

        // set onclick listeners for the options
        gotoSite.setOnClickListener(view -> {
            if (callback != null) {
                callback.onOptionsMessage("gotoSite", new Object_Pair<>(curr_item.getLinkdeal(), ""));
            }
        });
        copyLink.setOnClickListener(view -> {
            if (callback != null) {
                callback.onOptionsMessage("copyLink", new Object_Pair<>(curr_item.getLinkview(), ""));
            }
        });
        // Flips the flag, redraws from the item's new value, then reports it, so a false flag
        // becomes true and "changeBookmark" carries true.
        bookmarkToggle.setOnClickListener(view -> {
            curr_item.setBookmarked(!curr_item.isBookmarked());
            setBookMarkState(curr_item.isBookmarked());
            if (callback != null) {
                callback.onOptionsMessage("changeBookmark", new Object_Pair<>(curr_item.isBookmarked(), ""));
            }
        });
        share.setOnClickListener(view -> {
            // share url to applications
            String shareBody = curr_item.getBigtitle() + "\n\nLink: " + curr_item.getLinkdeal() + "\n\n[Sent via OzBargain PLUS on Android](" + curr_item.getLinkview() + ")";
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this deal");
            currActivity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
        });
        blockUser.setOnClickListener(view -> {
            if (callback != null) {
                callback.onOptionsMessage("blockUser", new Object_Pair<>(curr_item.getPoster(), ""));
            }
        });
        // Both report actions pass the whole item rather than the poster; the receiver tells them
        // apart only by the key.
        report.setOnClickListener(view -> {
            if (callback != null) {
                callback.onOptionsMessage("reportDeal", new Object_Pair<>(curr_item, ""));
            }
        });
        reportUser.setOnClickListener(view -> {
            if (callback != null) {
                callback.onOptionsMessage("reportUser", new Object_Pair<>(curr_item, ""));
            }
        });
    }

    public void setCallback(OptionsLoaderCallBack callback) {
        this.callback = callback;
    }

    /**
     * Must run before exec, because exec uses the bookmark view bound here.
     */
    public void onCreate(LinearLayout mainLayout, Activity currActivity, Helper_DB db) {
        this.mainLayout = mainLayout;
        this.currActivity = currActivity;
        InitializeUI();
    }

    public void exec(Object_OzItem curr_item, Object_User curr_user) {
        this.curr_user = curr_user;
        this.curr_item = curr_item;
        // enable bookmark button only when view mode is compact
        if (curr_item.getViewMode().equalsIgnoreCase("compact")) {
            bookmarkToggle.setVisibility(View.VISIBLE);
            setBookMarkState(curr_item.isBookmarked());
        } else {
            bookmarkToggle.setVisibility(View.GONE);
        }
    }

    /**
     * The first pair value's type depends on the key: a link, a Boolean, the poster or the whole
     * item.
     */
    public interface OptionsLoaderCallBack {
        void onOptionsMessage(String msg, Object_Pair<?, ?> p);
    }
}
