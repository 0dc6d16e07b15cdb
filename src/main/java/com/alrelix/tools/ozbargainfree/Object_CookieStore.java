/*
 * Answers every lookup from a JDK in-memory CookieStore and keeps a parallel list of Entry records
 * that mirrors it as JSON. The constructor replays the saved entries that have not expired into
 * the memory store. add, remove and removeAll change both and then rewrite the whole list, while
 * the three read methods only consult memory. Every public method locks the instance, so the list
 * and the store change together.
 */
package com.alrelix.tools.ozbargainfree;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Cookie store kept in the Helper_DB setting "cookies", so a signed-in session outlives the
 * process. Matching is left to the JDK's in-memory store; every change is written back, and
 * cookies already expired are dropped when the setting is read.
 */
public class Object_CookieStore implements CookieStore {

	/** One stored cookie: where it came from, and when it expires (-1: at no set time). */
	private static class Entry {
		String uri, name, value, domain, path;
		boolean secure, httpOnly;
		long expiresAt;
	}

	private final Helper_DB mDbHelper;
	private final CookieStore cookies = new CookieManager().getCookieStore();
	/**
	 * add keeps this to one entry per name, domain and path.
	 */
	private final List<Entry> entries = new ArrayList<>();
	private final Gson gson = new Gson();

	public Object_CookieStore(Context context) {
		mDbHelper = new Helper_DB(context.getApplicationContext());
		String saved = mDbHelper.getSetting("cookies");
		if (saved.isEmpty()) return;
		List<Entry> list = gson.fromJson(saved, new TypeToken<List<Entry>>(){}.getType());
		long now = System.currentTimeMillis();
		for (Entry e : list) {
			// expiresAt is absolute milliseconds, so an entry saved with 1 s left and read 2 s
			// later is skipped. It stays in the setting until the next save rewrites the list.
			if (e.expiresAt != -1 && e.expiresAt <= now) continue;
			HttpCookie cookie = new HttpCookie(e.name, e.value);
			cookie.setDomain(e.domain);
			cookie.setPath(e.path);
			cookie.setSecure(e.secure);
			cookie.setHttpOnly(e.httpOnly);
			cookie.setVersion(0);
			// Remaining life is rounded up to whole seconds: 1500 ms left gives 2, and 1 ms gives
			// 1. It never gives 0, which would delete the cookie.
			cookie.setMaxAge(e.expiresAt == -1 ? -1 : (e.expiresAt - now + 999) / 1000);
			URI uri = URI.create(e.uri);
			cookies.add(uri, cookie);
			entries.add(e);
		}
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		cookies.add(uri, cookie);
		// Any earlier entry with the same name, domain and path goes first, so an updated cookie
		// is saved once.
		removeEntry(cookie);
		// Max-age 0 is a deletion, so the old entry is removed and no new one is added.
		if (cookie.getMaxAge() != 0) {
			Entry e = new Entry();
			e.uri = uri.getScheme() + "://" + uri.getHost() + "/";
			e.name = cookie.getName();
			e.value = cookie.getValue();
			e.domain = cookie.getDomain();
			e.path = cookie.getPath();
			e.secure = cookie.getSecure();
			e.httpOnly = cookie.isHttpOnly();
			// Example: max-age 3600 at time t stores t + 3,600,000 ms. A negative max-age is
			// stored as -1, so session cookies are reloaded too.
			e.expiresAt = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
			entries.add(e);
		}
		save();
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		return cookies.get(uri);
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		return cookies.getCookies();
	}

	@Override
	public synchronized List<URI> getURIs() {
		return cookies.getURIs();
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		removeEntry(cookie);
		save();
		return cookies.remove(uri, cookie);
	}

	@Override
	public synchronized boolean removeAll() {
		entries.clear();
		save();
		return cookies.removeAll();
	}

	private void removeEntry(HttpCookie cookie) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry e = entries.get(i);
			// Walks backwards so each removal leaves the unvisited indexes intact. Names and
			// domains compare ignoring case, paths exactly, and String.valueOf lets two null
			// domains or paths match.
			if (e.name.equalsIgnoreCase(cookie.getName()) && String.valueOf(e.domain).equalsIgnoreCase(String.valueOf(cookie.getDomain()))
					&& String.valueOf(e.path).equals(String.valueOf(cookie.getPath()))) {
				entries.remove(i);
			}
		}
	}

	private void save() {
		mDbHelper.updateSetting("cookies", gson.toJson(entries));
	}
}
