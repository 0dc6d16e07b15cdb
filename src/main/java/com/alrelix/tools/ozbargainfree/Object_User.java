/*
 * Keeps the signed-in user's credentials, profile details and messaging token. The constructor
 * starts an asynchronous Firebase token fetch, which fills fcmToken only if it succeeds; until
 * then the token stays "". init loads the stored username and password from Helper_DB and keeps
 * the helper. Before init, updateToDB does nothing.
 */
package com.alrelix.tools.ozbargainfree;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Represent the user's info.
 */
public class Object_User {

	private String username = "";
	private String password = "";
	private boolean signin = false;
	private String userImage = "";
	private String uid = "";
	/**
	 * The only string field without an initializer, so it is null until setActivities is called.
	 */
	private String activities;
	private String fcmToken = "";

	Helper_DB mDbHelper;

	public Object_User(){
		// The listener runs later on completion. A failed task leaves fcmToken as it was, and a
		// successful one overwrites any value set in between.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							return;
						}

						// Get new FCM registration token
						fcmToken = task.getResult();
					}
				});
	}

	/**
	 * @return the activities
	 */
	public String getActivities() {
		return activities;
	}

	/**
	 * @param activities the activities to set
	 */
	public void setActivities(String activities) {
		this.activities = activities;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSignin() {
		return signin;
	}

	public void setSignin(boolean signin) {
		this.signin = signin;
	}

	public void updateToDB() {
		// Does nothing until init has supplied the helper.
		if (mDbHelper != null) {
			mDbHelper.updateSetting("username", this.getUsername());
			mDbHelper.updateSetting("password", this.getPassword());
		}
	}

	public String getFCMToken() {
		return fcmToken;
	}

	public void setFCMToken(String fcmToken) {
		this.fcmToken = fcmToken;
	}

	public void init(Helper_DB mDbHelper) {
		this.mDbHelper = mDbHelper;
		String[] user = mDbHelper.getUser();

		// Credentials are taken only when both entries are non-empty; otherwise username and
		// password keep their "" defaults.
		if (user != null && user[0].length() > 0 && user[1].length() > 0) {
			this.username = user[0];
			this.password = user[1];
		}
	}

	public String getUserImage() {
		return userImage;
	}

	public void setUserImage(String userImage) {
		this.userImage = userImage;
	}

	@Override
    public String toString() {
        return "Object_User{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", signin=" + signin +
                ", userImage='" + userImage + '\'' +
                ", uid='" + uid + '\'' +
                ", fcmToken='" + fcmToken + '\'' +
                ", mDbHelper=" + mDbHelper +
                '}';
    }
}
