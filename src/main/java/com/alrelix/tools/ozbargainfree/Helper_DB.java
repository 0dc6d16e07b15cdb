/*
 * Keeps the app's local SQLite state: a name/value settings table, a keyed cache of
 * Gson-serialised items, and a url-keyed notification table. Every public data method opens the
 * database, does its work and closes it again, so composite helpers such as addBookmark build on
 * getSetting and updateSetting, and each of those opens and closes on its own. List-valued
 * settings (bookmarks, saved and recent searches, blocked users) are stored as JSON text, and an
 * empty value is read as "[]". Settings rows are created only by onCreate and onUpgrade;
 * updateSetting changes existing rows and never inserts one.
 */
package com.alrelix.tools.ozbargainfree;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class Helper_DB {

	/**
	 * Column names used by both the settings table and the item cache table.
	 */
	public static final String SETTING = "setting";
	public static final String VALUE = "value";
	
	/**
	 * The setting column is not UNIQUE here, so one row per name depends on the inserts in
	 * onCreate and onUpgrade.
	 */
	private static final String DATABASE_CREATE =
	        "create table ozbargain (setting text not null, value text NOT NULL);";
	/**
	 * Item cache: setting is UNIQUE, and updateItemDataToCache writes at most one row per key.
	 */
	private static final String DATABASE_CREATE_ITEM =
			"create table ozbargain_item (setting text UNIQUE NOT NULL, value text NOT NULL);";
	/**
	 * Notifications are keyed by url, which is UNIQUE, and addNotification updates an existing url
	 * in place.
	 */
	private static final String DATABASE_CREATE_NOTIFICATION =
			"create table ozbargain_notification (url text UNIQUE NOT NULL, title text NOT NULL, description text NOT NULL);";

	private static final String DATABASE_NAME = "ozbargain_data";
	private static final String DATABASE_TABLE = "ozbargain";
	private static final String DATABASE_TABLE_ITEM = "ozbargain_item";
	private static final String DATABASE_TABLE_NOTIFICATIONS = "ozbargain_notification";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
	 * setting needs both a bump here and a matching guarded block in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 20;
	
	/**
	 * Serves both as the rows seeded by onCreate and as the list that cleanUpDb keeps; a settings
	 * row whose name is not listed here is deleted by cleanUpDb.
	 */
	private static final String[] availableSettings = 
			{"username", "password", "appCode",
				 "push_cond", "push_keyword", "push_titleChk", "push_desChk",
				 "push_homeChk", "push_freebieChk", "push_newdealChk",
				 "push_activate", "push_oldregid", "push_regid",
				 "bookmarks", "topbar_buttons", "view_mode_home", "view_mode_bookmarks", "view_mode_search",
				 "saved_search", "recent_search",
				 "search_w_expired",
				 "push_noMsg",
				 "cookies",
				 "blocked_users",
				 "home_w_expired"};

	private final Context mCtx;
	/**
	 * Stays null until getCurrentBlockedUsers first loads it, then serves as an in-memory copy
	 * that is never reloaded from the database for this instance.
	 */
	private ArrayList<String> blockedUsers;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE_ITEM);
			db.execSQL(DATABASE_CREATE_NOTIFICATION);
			// Runs only when the database file does not exist yet, creating all three tables and
			// one empty-valued row for every name in availableSettings.
			for (String setting : availableSettings) {
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('" + setting + "','')");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The checks are independent, so every block whose threshold the old version falls
			// under runs. For example, upgrading from version 17 runs only the last three blocks,
			// adding the cookies, blocked_users and home_w_expired rows.
			if(oldVersion <= 6){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('bookmarks','')");
			}
			if(oldVersion <= 7){
				db.execSQL(DATABASE_CREATE_ITEM);
			}
			if(oldVersion < 9){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('topbar_buttons','')");
			}
			if(oldVersion < 11){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('view_mode_home','')");
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('view_mode_bookmarks','')");
			}
			if(oldVersion < 12){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('saved_search','')");
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('recent_search','')");
			}
			if(oldVersion < 13){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('view_mode_search','')");
			}
			if(oldVersion < 14){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('search_w_expired','')");
			}
			if(oldVersion < 15){
				db.execSQL(DATABASE_CREATE_NOTIFICATION);
			}
			if(oldVersion < 16){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('push_noMsg','')");
			}
			if(oldVersion < 18){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('cookies','')");
			}
			if(oldVersion < 19){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('blocked_users','')");
			}
			if(oldVersion < 20){
				db.execSQL("INSERT INTO " + DATABASE_TABLE + "(setting, value) VALUES('home_w_expired','')");
			}
		}
	}
	
	public Helper_DB(Context context) {
		this.mCtx = context;
	}

	/**
	 * Builds a new helper on every call; getWritableDatabase is where the file gets created or
	 * upgraded.
	 */
	public Helper_DB open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Relies on mDbHelper set by an earlier open, as every method here pairs open with close.
	 */
	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Returns {username, password}, with "" for any value whose row is missing.
	 */
	public String[] getUser() throws SQLException {
		open();
		Cursor m = mDb.query(DATABASE_TABLE, new String[] {VALUE}, SETTING + "=?", new String[] {"username"}, null, null, null);
		String username = "";
		if (m != null && m.moveToFirst()) {
			username = m.getString(0);
		}
		m.close();
		
		m = mDb.query(DATABASE_TABLE, new String[] {VALUE}, SETTING + "=?", new String[] {"password"}, null, null, null);
		String password = "";
		if (m != null && m.moveToFirst()) {
			password = m.getString(0);
		}
		m.close();
		close();
		return new String[]{username, password};
	}
	
	/**
	 * The stored code has the form "<random UUID>-<type letter><version code>". It is created when
	 * empty and has its suffix refreshed when the app type or version changes, being written back
	 * only in those cases.
	 */
	public String getAppCode(Context ctx) throws SQLException, PackageManager.NameNotFoundException {
		open();
		String code = "";
		Boolean found = false;
		Integer versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		String productFlavor = ctx.getResources().getString(R.string.app_type);
		// Only the first character of the app_type string resource goes into the code.
		char prefix = productFlavor.charAt(0);

		String entAppType;
		String entVer;
		String currAppType = prefix + "";
		String currVer = Integer.toString(versionCode);
		
		Cursor m = mDb.query(DATABASE_TABLE, new String[] {VALUE}, SETTING + "=?", new String[] {"appCode"}, null, null, null);
		String appCode = "";
		if (m != null && m.moveToFirst()) {
			appCode = m.getString(0);
		}
		m.close();
		
		// A first run stores a new random UUID with the current suffix.
		if(appCode.length() == 0){
			code = UUID.randomUUID().toString() + "-" + currAppType + currVer;
		} else {
			// The UUID itself contains hyphens, so the suffix is the last piece. For example, with
			// a stored "<uuid>-p19" and a current type 'p' and version 20, the type "p" matches
			// but "19" does not, so the code becomes "<uuid>-p20".
			String[] appCodeSplit = appCode.split("-");
			entAppType = appCodeSplit[appCodeSplit.length-1].charAt(0) + "";
			entVer = appCodeSplit[appCodeSplit.length-1].substring(1);

			if(entAppType.equalsIgnoreCase(currAppType) && entVer.equalsIgnoreCase(currVer)){
				found = true;
				code = appCode;
			} else {
				// keep the id part, replace the trailing app type + version
				for(int i = 0; i < appCodeSplit.length-1; i++){
					code += appCodeSplit[i] + "-";
				}
				code += currAppType + currVer;
			}
		}
		
		// The update changes only the existing 'appCode' row seeded by onCreate.
		if(!found){
			ContentValues upQuery = new ContentValues();
			upQuery.put(SETTING, "appCode");
			upQuery.put(VALUE, code);
			mDb.update(DATABASE_TABLE, upQuery, SETTING + "= 'appCode'", null);
		}

		close();
		return code;
	}
	
	/**
	 * Returns "" when no row for the name exists.
	 */
	public String getSetting(String setting) throws SQLException {
		open();
		Cursor m = mDb.query(DATABASE_TABLE, new String[] {VALUE}, SETTING + "=?", new String[] {setting}, null, null, null);
		String value = "";
		if (m != null && m.moveToFirst()) {
			value = m.getString(0);
		}
		m.close();
		close();
		return value;
	}

	public boolean updateSetting(String setting, String value) {
		open();
		ContentValues args = new ContentValues();
		args.put(SETTING, setting);
		args.put(VALUE, value);

		// update returns the number of rows changed, so false means no row with that name exists
		// and the value was not stored.
		Boolean success = mDb.update(DATABASE_TABLE, args, SETTING + "=?", new String[] {setting}) > 0;
		close();
		return success;
	}
	
	/**
	 * Reads from the item cache table, returning "" when the key is absent.
	 */
	public String getItem(String item) throws SQLException {
		open();
		Cursor m = mDb.query(DATABASE_TABLE_ITEM, new String[] {VALUE}, SETTING + "=?", new String[] {item}, null, null, null);
		String value = "";
		if (m != null && m.moveToFirst()) {
			value = m.getString(0);
		}
		m.close();
		close();
		return value;
	}
	
	/**
	 * Upsert keyed on the setting column: it checks for an existing row, then updates it or
	 * inserts one.
	 */
	public void updateItemDataToCache(String key, String value){
		open();
		ContentValues args = new ContentValues();
		args.put(SETTING, key);
		args.put(VALUE, value);
		String[] args2 = {key};
		Cursor m = mDb.query(DATABASE_TABLE_ITEM, null, SETTING + "=?", args2, null, null, null);

		if(m.getCount() > 0){
			mDb.update(DATABASE_TABLE_ITEM, args, SETTING + "=?", args2);
		} else {
			mDb.insert(DATABASE_TABLE_ITEM, null, args);
		}
		
		m.close();
		close();
	}
	
	public void removeCacheItem(String item){
		open();
		String[] args2 = {item};
		mDb.delete(DATABASE_TABLE_ITEM, SETTING + "=?", args2);
		close();
	}

	public void removeNotification(String url){
		open();
		String[] args2 = {url};
		mDb.delete(DATABASE_TABLE_NOTIFICATIONS, "url=?", args2);
		close();
	}
	
	public void addBookmark(String item, Object_OzItem deso){
		// Stored without the fragment, as isBookmarked and removeBookmark look it up.
		item = withoutFragment(item);
		String bkm = getSetting("bookmarks");
		Gson gson = new Gson();
		Type type = new TypeToken<List<String>>(){}.getType();
		if(bkm.length() <= 0) bkm = "[]";
		List<String> data = gson.fromJson(bkm, type);

		// Ignores duplicates, so the JSON list holds each stripped url once.
		if(!data.contains(item)){
			data.add(item);
		}
		updateSetting("bookmarks", gson.toJson(data));
		
		// The item data is cached under the stripped url, the same key that addBookmark stored.
		updateItemDataToCache(item, gson.toJson(deso));
	}
	
	/**
	 * Uses the key exactly as given, with no fragment stripping, unlike addBookmark.
	 */
	public void addItemCache(String item, Object_OzItem deso){
		Gson gson = new Gson();
		updateItemDataToCache(item, gson.toJson(deso));
	}
	
	public void removeBookmark(String item){
		String url = withoutFragment(item);

		String bkm = getSetting("bookmarks");
		Gson gson = new Gson();
		Type type = new TypeToken<List<String>>(){}.getType();
		if(bkm.length() <= 0) bkm = "[]";

		List<String> data = gson.fromJson(bkm, type);
		// List.remove drops one match per call and returns false when none is left, so this loop
		// removes every copy.
		while(data.remove(url)){}
		updateSetting("bookmarks", gson.toJson(data));
	}
	
	public boolean isBookmarked(String item){
		String currDealUrl = withoutFragment(item);

		String bkm = getSetting("bookmarks");
		Gson gson = new Gson();
		Type type = new TypeToken<List<String>>(){}.getType();
		if(bkm.length() <= 0) bkm = "[]";
		List<String> data = gson.fromJson(bkm, type);
		
		return data.contains(currDealUrl);
	}
	
	/**
	 * Drops everything from the first '#', the one form in which bookmarks are stored and looked up.
	 */
	private static String withoutFragment(String url){
		return Pattern.compile("(\\#.*)").matcher(url).replaceAll("");
	}

	public List<String> getAllBookmarks(){
		String bkm = getSetting("bookmarks");
		Gson gson = new Gson();
		Type type = new TypeToken<List<String>>(){}.getType();
		if(bkm.length() <= 0) bkm = "[]";
		List<String> data = gson.fromJson(bkm, type);
		return data;
	}
	
	public void removeAllBookmarks(){
		updateSetting("bookmarks", "[]");
	}
	
	/**
	 * An empty stored value yields the six default ids. Otherwise the comma-separated value
	 * written by setTopbarButtons is split back into an array.
	 */
	public String[] getTopbarButtons(){
		String b = getSetting("topbar_buttons");
		if(b.equalsIgnoreCase("")){
			// first time - build default button list
			return new String[]{"id1", "id2", "id3", "id4", "id5", "id6"};
		} else {
			// split
			return b.split(",");
		}
	}
	
	/**
	 * Joins the ids with commas, so ["a","b"] is saved as "a,b"; an empty list saves "", which
	 * getTopbarButtons reads back as the defaults.
	 */
	public void setTopbarButtons(ArrayList<String> opt){
		String save = "";
		int count = 0;
		for(String id : opt){
			if(count >= 1) save += ",";
			save += id;
			count++;
		}
		updateSetting("topbar_buttons", save);
	}
	
	/**
	 * Seeded rows exist only for the types home, bookmarks and search; for any other type the
	 * update finds no row and nothing is saved.
	 */
	public void setViewMode(String type, String value){
		updateSetting("view_mode_" + type, value);
	}
	
	/**
	 * Falls back to "compact" when the row is empty or missing.
	 */
	public String getViewMode(String type){
		String l = getSetting("view_mode_" + type);
		if(l.isEmpty()){
			l = "compact";  // default
		}
		return l;
	}
	
	public void cleanUpDb(){		// clean up obsolete values
		open();
		Cursor m = mDb.rawQuery("select * from " + DATABASE_TABLE, null);
		
		if (m != null) {
			while(m.moveToNext()){
				String currSetting = m.getString(0);
				// Column 0 is the setting name, per the create statement; any name not in
				// availableSettings is deleted.
				if(Arrays.asList(availableSettings).indexOf(currSetting) < 0){
					String[] args2 = {currSetting};
					mDb.delete(DATABASE_TABLE, SETTING + "=?", args2);
				}
			}
		}
		m.close();
		close();
	}
	
	public ArrayList<Object_Pair> getSavedSearches(){
		String l = getSetting("saved_search");
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<Object_Pair>>(){}.getType();
		if(l.length() <= 0) l = "[]";
		ArrayList<Object_Pair> data = gson.fromJson(l, type);
		
		return data;
		
	}
	
	public void updateSavedSearch(ArrayList<Object_Pair> data){
		Gson gson = new Gson();
		updateSetting("saved_search", gson.toJson(data));
	}

	public ArrayList<String> getRecentSearches(){
		String l = getSetting("recent_search");
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<String>>(){}.getType();
		if(l.length() <= 0) l = "[]";
		ArrayList<String> data = gson.fromJson(l, type);
		
		return data;
		
	}
	
	public void updateRecentSearch(ArrayList<String> data){
		Gson gson = new Gson();
		updateSetting("recent_search", gson.toJson(data));
	}

	public void removeAllNotifications(){
		open();
		mDb.delete(DATABASE_TABLE_NOTIFICATIONS, null, null);
		close();
	}

	/**
	 * Each entry is a three-element list [url, title, description], read by column position in the
	 * table's create order.
	 */
	public List<List<String>> getAllNotifications(){
		open();
		Cursor m = mDb.rawQuery("select * from " + DATABASE_TABLE_NOTIFICATIONS, null);
		List<List<String>> notifications = new ArrayList<>();

		if (m != null) {
			while(m.moveToNext()){
				String url = m.getString(0);
				String title = m.getString(1);
				String des = m.getString(2);
				List<String> each = new ArrayList<>();
				each.add(url);
				each.add(title);
				each.add(des);
				notifications.add(each);
			}
		}
		m.close();
		close();
		return notifications;
	}

	public void addNotification(String url, String title, String des){
		// An empty url is ignored and nothing is written.
		if(url.isEmpty()) return;
		open();
		ContentValues args = new ContentValues();
		args.put("url", url);
		args.put("title", title);
		args.put("description", des);
		String[] args2 = {url};
		Cursor m = mDb.query(DATABASE_TABLE_NOTIFICATIONS, null, "url=?", args2, null, null, null);

		if(m.getCount() > 0){
			mDb.update(DATABASE_TABLE_NOTIFICATIONS, args, "url=?", args2);
		} else {
			mDb.insert(DATABASE_TABLE_NOTIFICATIONS, null, args);
		}

		m.close();
		close();
	}

	/**
	 * An empty name is never reported as blocked; the list is loaded from the setting the first
	 * time it is needed.
	 */
	public Boolean isUserBlocked(String user){
		if(user.isEmpty()) return false;
		if(blockedUsers == null){
			getCurrentBlockedUsers();
		}
		return blockedUsers.indexOf(user) >= 0;
	}

	public ArrayList<String> getCurrentBlockedUsers(){
		// Returns the same list object it caches, so a caller that changes it also changes what
		// isUserBlocked sees.
		if(blockedUsers != null) return blockedUsers;
		String l = getSetting("blocked_users");
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<String>>(){}.getType();
		if(l.length() <= 0) l = "[]";
		blockedUsers = gson.fromJson(l, type);

		return blockedUsers;
	}

	/**
	 * Edits the cached list and then writes the whole list back as JSON. add appends without
	 * checking for the name first, and remove drops only its first occurrence.
	 */
	public void setBlockUser(String user, Boolean setBlock){
		if(blockedUsers == null){
			getCurrentBlockedUsers();
		}
		if(setBlock) {
			blockedUsers.add(user);
		} else {
			blockedUsers.remove(user);
		}
		Gson gson = new Gson();
		updateSetting("blocked_users", gson.toJson(blockedUsers));
	}
}
