/*
 * Small helpers for views, the network, the clipboard and ads, plus the jsoup parsers that turn
 * the site's HTML into Object_OzItem, Object_Comment and Object_User values. The page parsers
 * select elements by CSS class. parseNode fills the fields every deal shares and asks Helper_DB
 * whether the deal is bookmarked or its poster blocked, and parseComments walks the comments in
 * page order. A missing element gives an empty string, or -1 for a vote count, rather than null.
 * The only state is the atomic view-tag counter and the static ads-ready flag.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.applovin.mediation.ads.MaxAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Static helpers shared by the screens, and the parsers of the site's pages.
 */
public class Helper_Tools {
	/** View tag keys must have a top byte of 2 or more; 0x7E is used by no resource package. */
	private static final AtomicInteger nextKeyId = new AtomicInteger(0x7E000000);
	/**
	 * Static, so one setAdsReady call covers every screen; it starts false, so showAds adds
	 * nothing until then.
	 */
	private static boolean adsReady = false;

	public static int convertDpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void notice(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

	public static void openWebUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void copyToClipboard(Context context, String label, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	/** Now, in seconds. */
	public static long getTimeNow() {
		return System.currentTimeMillis() / 1000;
	}

	public static String getUA() {
		return "Mozilla/5.0 (Linux; Android) DealsApp/" + BuildConfig.VERSION_NAME;
	}

	public static void logTraffic(String url) {
		Log.d("DealsTraffic", url);
	}

	/**
	 * Showing fades the view in; hiding fades it out and leaves it GONE.
	 */
	public static void fade(View view, Boolean show) {
		AlphaAnimation animation = show ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
		animation.setDuration(200);
		view.startAnimation(animation);
		// Visibility changes at once; the 200 ms alpha animation does not wait for it.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public static int genKeyId() {
		// incrementAndGet keeps ids unique across threads; the first id handed out is 0x7E000001.
		return nextKeyId.incrementAndGet();
	}

	public static String getLoadingMsg() {
		return "Loading deals...";
	}

	public static Object_OzItem createAdItem() {
		Object_OzItem item = new Object_OzItem();
		item.setIsAd(true);
		return item;
	}

	public static void setAdsReady(boolean ready) {
		adsReady = ready;
	}

	/**
	 * Puts the ad SDK's view into the container once the SDK is ready; until then it stays empty.
	 */
	public static void showAds(LinearLayout container, Activity activity) {
		if (container == null || !adsReady) return;
		// Clearing first means a repeated call replaces the ad view instead of stacking a second
		// one.
		container.removeAllViews();
		container.addView(new MaxAdView(activity));
	}

	//======================================================================
	// parsers of the site's pages
	//==
	public static ArrayList<Object_OzItem> parseCategoryPage(String html, Helper_DB db, String type) {
		ArrayList<Object_OzItem> items = new ArrayList<>();
		// Read once per page and copied onto every item, so all rows from one call share a view
		// mode.
		String viewMode = db.getViewMode(type);
		// Items keep page order; a page with no such div gives an empty list.
		for (Element node : Jsoup.parse(html).select("div.node-ozbdeal")) {
			Object_OzItem item = parseNode(node, db);
			item.setQuickdes(text(node, ".content"));
			item.setViewMode(viewMode);
			items.add(item);
		}
		return items;
	}

	/**
	 * The deal of a deal page with its page of comments. A page that says the deal is unpublished,
	 * or holds no deal, gives an item marked deleted.
	 */
	public static Object_Pair<Object_OzItem, ArrayList<Object_Comment>> parseFullItemPageHTML(String html, String url, Helper_DB db) {
		Document doc = Jsoup.parse(html);
		Element node = doc.selectFirst("div.node-ozbdeal");
		if (node == null || node.hasClass("node-unpublished")) {
			Object_OzItem deleted = new Object_OzItem();
			// Only the link and the deleted flag are set, and the comment list is empty.
			deleted.setLinkview(url);
			deleted.setDeleted(true);
			return new Object_Pair<>(deleted, new ArrayList<>());
		}
		Object_OzItem item = parseNode(node, db);
		Element content = node.selectFirst(".content");
		if (content != null) {
			item.setQuickdes(content.text());
			// The same element gives both: quickdes gets its plain text and fulldes its inner
			// HTML.
			item.setFulldes(content.html());
		}
		Element vote = node.selectFirst(".n-vote");
		if (vote != null) item.setVoteMode(vote.attr("data-voted"));
		item.setViewerId(getViewerId(doc));
		Element token = doc.selectFirst("#comment-form #edit-form_token");
		// A page without the comment form leaves the reply token unset.
		if (token != null) item.setReplyToken(token.attr("value"));
		int pages = doc.select("ul.pager li").size();
		// Counts the pager's list items and takes at least 1: a page with no pager gives 0, so 1
		// page.
		item.setComments_max_page(Math.max(pages, 1));
		return new Object_Pair<>(item, parseComments(doc));
	}

	public static Object_Pair<ArrayList<Object_Comment>, HashMap<String, String>> parseCommentsPageHTML(String html, String url, Helper_DB db) {
		Document doc = Jsoup.parse(html);
		HashMap<String, String> tokens = new HashMap<>();
		for (Element reply : doc.select("div.comment a.reply[data-token]")) {
			// The selector only matches reply links inside a div.comment, so closest never returns
			// null here. The key is the id with its prefix cut, e.g. comment-42 gives 42.
			tokens.put(reply.closest("div.comment").id().replace("comment-", ""), reply.attr("data-token"));
		}
		return new Object_Pair<>(parseComments(doc), tokens);
	}

	/**
	 * Sets the signed-in user's picture, id and activity list (its HTML, "" when there is none).
	 */
	public static void parseProfilePage(Object_User user, String html) {
		Document doc = Jsoup.parse(html);
		Element picture = doc.selectFirst(".user-profile img");
		// With no picture, the user's image is left as it was.
		if (picture != null) user.setUserImage(picture.attr("src"));
		user.setUid(getViewerId(doc));
		Element activities = doc.selectFirst(".user-activities");
		user.setActivities(activities == null ? "" : activities.html());
	}

	private static Object_OzItem parseNode(Element node, Helper_DB db) {
		Object_OzItem item = new Object_OzItem();
		// The element id carries the node number: node123 gives id 123 and the site-relative links
		// /node/123 and /goto/123.
		String id = node.id().replace("node", "");
		item.setId(id);
		item.setLinkview("/node/" + id);
		item.setLinkdeal("/goto/" + id);
		item.setBigtitle(text(node, "h2.title"));
		Element poster = node.selectFirst(".submitted a[href^=/user/]");
		if (poster != null) item.setPoster(poster.text());
		Element posterImg = node.selectFirst(".submitted img");
		if (posterImg != null) item.setPosterImg(posterImg.attr("src"));
		item.setPostdate(text(node, ".submitted .date"));
		Element image = node.selectFirst(".foxshot-container img");
		// An image with an empty src is skipped, so the item's image stays unset.
		if (image != null && !image.attr("src").isEmpty()) item.setImage(image.attr("src"));
		item.setWebsite(text(node, ".via"));
		item.setVoteup(number(node, ".n-vote .voteup"));
		item.setVotedown(number(node, ".n-vote .votedown"));
		item.setComments_count(text(node, ".comments"));
		item.setClicks(text(node, ".nodeclicks"));
		item.setCcode(text(node, ".couponcode strong"));
		item.setExpiredate(text(node, ".nodeexpiry"));
		// True only when the deal contains an element with class expired.
		item.setExpire(node.selectFirst(".expired") != null);
		Element category = node.selectFirst(".nodecategory a");
		if (category != null) item.setCategory(category.attr("href"));
		// Looked up by the relative /node/ path set above.
		item.setBookmarked(db.isBookmarked(item.getLinkview()));
		// Must come after setPoster, since it checks the poster read above.
		item.setFromBlockedUser(db.isUserBlocked(item.getPoster()));
		return item;
	}

	private static ArrayList<Object_Comment> parseComments(Document doc) {
		ArrayList<Object_Comment> comments = new ArrayList<>();
		// pos numbers the comments 0, 1, 2 and so on in page order, starting again at 0 for each
		// parsed page.
		int pos = 0;
		for (Element c : doc.select("div.comment[id^=comment-]")) {
			Object_Comment comment = new Object_Comment();
			comment.setCommentID(c.id().replace("comment-", ""));
			comment.setCommentPos(pos++);
			comment.setUser(text(c, ".submitted a"));
			comment.setUserId(c.attr("data-uid"));
			Element img = c.selectFirst(".submitted img");
			if (img != null) comment.setUserimg(img.attr("src"));
			Element content = c.selectFirst(".content");
			if (content != null) comment.setComment(content.html());
			comment.setPosttime(text(c, ".submitted .date"));
			comment.setVotes(text(c, ".cvc"));
			comment.setVotedMode(c.attr("data-voted"));
			for (String cls : c.classNames()) {
				// Only the class level followed by one digit counts, e.g. level2. If there are
				// several, the last one wins.
				if (cls.matches("level\\d")) comment.setLevel(cls);
			}
			comments.add(comment);
		}
		return comments;
	}

	private static String getViewerId(Document doc) {
		Element menu = doc.getElementById("menu-user");
		// The digits of the user menu's link are the id: /user/12345 gives 12345, and no menu
		// gives "".
		return menu == null ? "" : menu.attr("href").replaceAll("\\D", "");
	}

	private static String text(Element parent, String query) {
		Element e = parent.selectFirst(query);
		// A missing element gives "" rather than null, so callers can pass the result straight to
		// setters.
		return e == null ? "" : e.text();
	}

	private static int number(Element parent, String query) {
		// Keeps only the digits, e.g. 1,234 gives 1234; no element, or no digits, gives -1.
		String digits = text(parent, query).replaceAll("\\D", "");
		return digits.isEmpty() ? -1 : Integer.parseInt(digits);
	}
}
