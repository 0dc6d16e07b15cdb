/*
 * Loads a picture from a url on a pool of three worker threads, keeps it in memory by url, and
 * sets it on the ImageView from the main thread. fetchDrawableOnThread answers from the map at
 * once when it can. Otherwise fetchDrawable runs on the pool, reads the stream into a
 * BitmapDrawable and caches it only if a bitmap decoded, and the result is posted back through a
 * main-looper Handler.
 */
package com.alrelix.tools.ozbargainfree;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures off the UI thread and keeps each one by its url. An empty url or a failed load
 * leaves the ImageView as it was.
 */
public class Helper_DrawableManager {
	/**
	 * Static, so every instance shares it and at most three downloads from this pool run at once.
	 */
	private static final ExecutorService loader = Executors.newFixedThreadPool(3);
	/**
	 * Guarded by locking the map itself, because the calling thread and the pool threads both read
	 * and write it.
	 */
	private final Map<String, Drawable> drawableMap = new HashMap<>();

	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		if (urlString == null || urlString.isEmpty()) return;
		synchronized (drawableMap) {
			if (drawableMap.containsKey(urlString)) {
				imageView.setImageDrawable(drawableMap.get(urlString));
				return;
			}
		}
		// Created on the caller's thread but bound to the main looper, because the ImageView may
		// only be changed from the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		loader.execute(() -> {
			final Drawable drawable = fetchDrawable(urlString, imageView);
			if (drawable != null) handler.post(() -> imageView.setImageDrawable(drawable));
		});
	}

	private Drawable fetchDrawable(String urlString, ImageView imageView) {
		synchronized (drawableMap) {
			if (drawableMap.containsKey(urlString)) return drawableMap.get(urlString);
		}
		try {
			Helper_Tools.logTraffic(urlString);
			HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setRequestProperty("User-Agent", Helper_Tools.getUA());
			InputStream is = conn.getInputStream();
			Drawable drawable = new BitmapDrawable(imageView.getResources(), is);
			is.close();
			// A stream that does not decode leaves a null bitmap; returning null here caches
			// nothing and leaves the view unchanged.
			if (((BitmapDrawable) drawable).getBitmap() == null) return null;
			synchronized (drawableMap) {
				drawableMap.put(urlString, drawable);
			}
			return drawable;
		} catch (Exception e) {
			return null;
		}
	}
}
