/*
 * Shows keyword search results as an endlessly loading list, with recent searches and saved-search
 * buttons around it. A search is named by searchId ("recent_search" for a typed query, "saved_"
 * plus a label for a saved button), and searchId2Data maps that name to its keyword. execSearch or
 * refreshPage empties the list and installs a fresh EndlessScrollListener, whose onScroll calls
 * loadNextPage to fetch pages through httpLoader. Each response comes back in OzHttpLoaderDone,
 * which drops stale generations, parses the page with parseAllItems, skips links already shown and
 * appends the rest. onViewCreated must set the shared base-class fields before initUI and the
 * other methods touch them.
 */
package com.alrelix.tools.ozbargainfree;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Fragment_Search extends Fragment_Base implements Helper_HttpGet.OzHttpLoaderCallback {
	private final String fragmentId = "search";
	/**
	 * Tag keys for the two values each saved-search button carries: its searchId and its keyword.
	 */
	private static final int KEY_LABEL = Helper_Tools.genKeyId();
	private static final int KEY_KW = Helper_Tools.genKeyId();
	/**
	 * Set when a page yields no new items, which stops EndlessScrollListener asking for more until
	 * the next refreshPage.
	 */
	private Boolean noNextPage = false;
	/**
	 * True while a page request is in flight, so onScroll sends no second request.
	 */
	private Boolean isExecutingPage = false;
	private final Helper_HttpGet httpLoader = new Helper_HttpGet();
	/**
	 * Empty until a search is chosen, and getCurrentSearchUrl gives "" while it is empty.
	 */
	private String searchId = "";
	/**
	 * Next page number to request; loadNextPage advances it before sending.
	 */
	private int currentSearchPage = 0;
	// Raised by refreshPage; a response to a request sent before that is dropped.
	private int searchGeneration = 0;
	/**
	 * Rows backing arrayAdapter, real deals plus one ad item placed before each batch.
	 */
	private final ArrayList<Object_OzItem> items = new ArrayList<>();
	/**
	 * Links of every deal already added since the last refresh, used to skip duplicates across
	 * pages.
	 */
	private final ArrayList<String> allItemIds;
	private ListView lstTest;
	private Adapter_OzItem arrayAdapter;
	private LinearLayout buttons;
	private LinearLayout topbar_menu;
	private LinearLayout topbar_menu_background;
	/**
	 * Which overlay is open: "none", "topbar_menu" or "recentSearchPopup"; back presses and the
	 * menu toggle read it.
	 */
	private String isUp = "none";
	private TextView saveSearchBtn;
	TextView deleteSavedSearchBtn;
	private SearchView searchView;
	private SwipeRefreshLayout swipeContainer;
	/**
	 * Keyword for each searchId; "recent_search" is overwritten by each typed query, and
	 * addTopbarButtonsToGUI adds one "saved_" entry per saved search.
	 */
	private final HashMap<String, String> searchId2Data = new HashMap<>();
	View footerView;
	Boolean getWithExpire = false;
	CheckBox includeExpired;
	RelativeLayout rListContainer;

	public Fragment_Search() {
		allItemIds = new ArrayList<>();
	}

	/**
	 * Opening is skipped if the popup is already up or there are no recent searches; closing
	 * always resets isUp to "none".
	 */
	private void showRecentSearchWin(Boolean value) {
		if (value) {
			if (isUp.equalsIgnoreCase("recentSearchPopup")) {
				return;
			}
			if (mDbHelper.getRecentSearches().size() <= 0) {
				return;
			}
			rListContainer.setVisibility(View.VISIBLE);
			isUp = "recentSearchPopup";
			logIt("showRecentSearchWin");
		} else {
			rListContainer.setVisibility(View.GONE);
			isUp = "none";
			logIt("showRecentSearchWin");
		}
	}

	/**
	 * Looks up every view of the layout and wires its listeners, restoring the include-expired
	 * flag and the view mode from stored settings. The showSaveBtn call here comes before
	 * saveSearchBtn is assigned, so it returns without doing anything.
	 */
	public void initUI() {
		rListContainer = curr_view.findViewById(R.id.recentSearchList);
		rListContainer.setVisibility(View.GONE);
		includeExpired = curr_view.findViewById(R.id.includeExpired);
		if (mDbHelper.getSetting("search_w_expired").equalsIgnoreCase("true")) {
			includeExpired.setChecked(true);
			getWithExpire = true;
		}
		// The flag changes the search URL, so a search in progress is reloaded after the setting
		// is saved.
		includeExpired.setOnCheckedChangeListener((buttonView, isChecked) -> {
			getWithExpire = isChecked;
			mDbHelper.updateSetting("search_w_expired", getWithExpire ? "true" : "false");
			widget_3dots_show(false);
			if (!searchId.isEmpty()) {
				refreshPage();
			}
		});
		deleteSavedSearchBtn = curr_view.findViewById(R.id.deleteSaveSearch);
		// Removes the saved search whose keyword matches the current search, saves the shortened
		// list and rebuilds the buttons. That rebuild may switch searchId to the newest remaining
		// saved search and reload.
		deleteSavedSearchBtn.setOnClickListener(view -> {
			String kw = searchId2Data.get(searchId);
			if (kw == null || kw.isEmpty()) {
				return;
			}
			Object_Pair<ArrayList<Object_Pair>, Integer> typePair = getSavedSearchByKW(kw);
			int index = typePair.second();
			ArrayList<Object_Pair> list = typePair.first();
			if (index >= 0) {
				list.remove(index);
				mDbHelper.updateSavedSearch(list);
				onTopbarButtonChanged(true);
				view.setVisibility(View.GONE);
				widget_3dots_show(false);
				showSaveBtn();
			}
		});
		searchView = curr_view.findViewById(R.id.searchItems);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the SearchView's default submit handling in place after
				// the search starts.
				performASearch(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				if (!newText.isEmpty()) {
					showRecentSearchWin(true);
				}
				return false;
			}
		});
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus opens the recent-search popup and losing it closes it; a back
				// press closes the popup this way, by clearing focus.
				showRecentSearchWin(hasFocus);
			}
		});
		showSaveBtn();
		swipeContainer = curr_view.findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPage();
			}
		});
		final LayoutInflater li = (LayoutInflater) curr_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = li.inflate(R.layout.row_footer_message, null, false);
		lstTest = curr_view.findViewById(R.id.item_list);
		lstTest.requestFocus();
		lstTest.addFooterView(footerView);
		arrayAdapter = new Adapter_OzItem(curr_activity, items, "normal");
		arrayAdapter.setCallback((Adapter_OzItem.OzItemAdapterCallback) curr_activity);
		lstTest.setAdapter(arrayAdapter);
		buttons = curr_view.findViewById(R.id.topbar_buttons);
		ImageView topbar_menu_toggle = curr_view.findViewById(R.id.topbar_menu_toggle);
		topbar_menu_toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					// Opens the menu when no overlay is shown and closes it otherwise.
					widget_3dots_show(isUp.equalsIgnoreCase("none"));
				}
			}
		});
		saveSearchBtn = curr_view.findViewById(R.id.pinViewBtn);
		saveSearchBtn.setOnClickListener(view -> pinCurrentView());
		RadioGroup group = curr_view.findViewById(R.id.viewModeGrp);
		if (mDbHelper.getViewMode(fragmentId).equalsIgnoreCase("compact")) {
			group.check(R.id.display_compact);
		} else if (mDbHelper.getViewMode(fragmentId).equalsIgnoreCase("mini")) {
			group.check(R.id.display_mini);
		} else {
			group.check(R.id.display_full);
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This will get the radiobutton that has changed in its check state
				RadioButton checkedRadioButton = group.findViewById(checkedId);
				// This puts the value (true/false) into the variable
				boolean isChecked = checkedRadioButton.isChecked();
				// If the radiobutton that has changed in check state is get checked
				if (isChecked) {
					// The choice is saved per fragment and applied to the rows already loaded.
					if (checkedId == R.id.display_full) {
						mDbHelper.setViewMode(fragmentId, "full");
						view_setMode("full");
					} else if (checkedId == R.id.display_mini) {
						mDbHelper.setViewMode(fragmentId, "mini");
						view_setMode("mini");
					} else {
						mDbHelper.setViewMode(fragmentId, "compact");
						view_setMode("compact");
					}
				}
			}
		});
		topbar_menu = curr_view.findViewById(R.id.topbar_menu);
		topbar_menu.setVisibility(View.INVISIBLE);
		topbar_menu_background = curr_view.findViewById(R.id.topbar_menu_background);
		topbar_menu_background.setVisibility(View.INVISIBLE);
		topbar_menu_background.setOnClickListener(view -> widget_3dots_show(false));
		renderRecentSearchList();
	}

	/**
	 * Removes the first entry equal to key and saves the list.
	 */
	private void removeRecentSearch(String key) {
		ArrayList<String> arr = mDbHelper.getRecentSearches();
		arr.remove(key);
		mDbHelper.updateRecentSearch(arr);
	}

	/**
	 * Rebuilds the popup rows from storage, newest first, since performASearch appends each query
	 * at the end. Tapping a keyword submits it through the SearchView, which ends in
	 * performASearch.
	 */
	private void renderRecentSearchList() {
		final LayoutInflater li = (LayoutInflater) curr_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = rListContainer.findViewById(R.id.recent_search_list);
		container.removeAllViews();
		ArrayList<String> arr = mDbHelper.getRecentSearches();
		Collections.reverse(arr);
		for (String e : arr) {
			View view = li.inflate(R.layout.row_recent_search_item, null);
			TextView title = view.findViewById(R.id.search_keyword);
			title.setText(e);
			ImageView removeSearchBtn = view.findViewById(R.id.removeRecentSearch);
			removeSearchBtn.setTag(e);
			removeSearchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeRecentSearch((String) v.getTag());
					renderRecentSearchList();
				}
			});
			title.setTag(e);
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String kw = (String) v.getTag();
					searchView.setQuery(kw, true);
				}
			});
			container.addView(view);
		}
		TextView removeRecentSearchLst = rListContainer.findViewById(R.id.removeAllRecentSearches);
		// Clears all stored recent searches, empties the rows and hides the popup.
		removeRecentSearchLst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> arr = new ArrayList<>();
				mDbHelper.updateRecentSearch(arr);
				renderRecentSearchList();
				showRecentSearchWin(false);
			}
		});
	}

	/**
	 * The query moves to the end of the recent list (removed, then appended), so it is stored once
	 * and shown first. It is run under the fixed searchId "recent_search".
	 */
	private void performASearch(String text) {
		showRecentSearchWin(false);
		searchId = "recent_search";
		ArrayList<String> arr = mDbHelper.getRecentSearches();
		arr.remove(text);
		arr.add(text);
		mDbHelper.updateRecentSearch(arr);
		searchId2Data.put(searchId, text);
		execSearch(searchId);
		renderRecentSearchList();
	}

	/**
	 * Returns the stored saved-search list together with the index of the pair whose keyword
	 * equals kw ignoring case, or -1 if none matches; with several matches the last one wins.
	 * Callers edit the returned list and write it back.
	 */
	private Object_Pair<ArrayList<Object_Pair>, Integer> getSavedSearchByKW(String kw) {
		ArrayList<Object_Pair> savedSearches = mDbHelper.getSavedSearches();
		int foundAt = -1;
		int idx = 0;
		for (Object_Pair<String, String> e : savedSearches) {
			String label = e.first();
			String _kw = e.second();
			if (_kw.equalsIgnoreCase(kw)) {
				foundAt = idx;
			}
			idx++;
		}
		return new Object_Pair<>(savedSearches, foundAt);
	}

	/**
	 * Saves the current keyword as a pair whose label and keyword are the same, replacing any
	 * earlier copy so it moves to the end. Because addTopbarButtonsToGUI reverses the list, the
	 * new button comes first and is selected, searchId already equals its id, and no reload
	 * happens.
	 */
	private void pinCurrentView() {
		if (isFragmentReady()) {
			String kw = searchId2Data.get(searchId);
			if (kw == null || kw.isEmpty()) {
				return;
			}
			Object_Pair<ArrayList<Object_Pair>, Integer> typePair = getSavedSearchByKW(kw);
			ArrayList<Object_Pair> savedSearches = typePair.first();
			int foundAt = typePair.second();
			if (foundAt != -1) {
				savedSearches.remove(foundAt);
			}
			savedSearches.add(new Object_Pair(kw, kw));
			mDbHelper.updateSavedSearch(savedSearches);
			searchId = "saved_" + kw;
			searchId2Data.put(searchId, kw);
			widget_3dots_show(false);
			onTopbarButtonChanged(false);
		}
	}

	/**
	 * Adds one saved-search button; the KEY_LABEL tag holds the searchId to run, and the outer
	 * view's plain tag holds the keyword that showSaveBtn and view_indicateSelected compare
	 * against.
	 */
	private void view_createBtn(String label, String kw, Boolean isSelected) {
		final View vBtn = getLayoutInflater().inflate(R.layout.button_home, null);
		final TextView btn = vBtn.findViewById(R.id.button);
		btn.setText(label);
		btn.setTag(KEY_LABEL, "saved_" + label);
		btn.setTag(KEY_KW, kw);
		vBtn.setTag(kw);
		buttons.addView(vBtn);
		if (isSelected) {
			btn.setBackgroundResource(R.drawable.button_background_selected);
			btn.setTextColor(Color.parseColor("#112288"));
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < buttons.getChildCount(); i++) {
					TextView btn = (TextView) buttons.getChildAt(i).findViewById(R.id.button);
					btn.setBackgroundResource(R.drawable.button_background);
					btn.setTextColor(Color.parseColor("#333333"));
				}
				btn.setBackgroundResource(R.drawable.button_background_selected);
				btn.setTextColor(Color.parseColor("#112288"));
				// The search being left is pushed before switching, so a back press can return to
				// it through popHistoryStack.
				addHistoryStack(searchId);
				searchView.setQuery("", false);
				execSearch((String) v.getTag(KEY_LABEL));
			}
		});
	}

	/**
	 * Rebuilds the buttons and reloads only when that rebuild changed searchId; with no saved
	 * searches nothing is reloaded.
	 */
	private void onTopbarButtonChanged(Boolean performSearch) {
		if (curr_view == null) {
			return;
		}
		if (!addTopbarButtonsToGUI()) {
			refreshPage();
		}
		view_indicateSelected();
	}

	private void execSearch(String _searchId) {
		searchId = _searchId;
		refreshPage();
	}

	/**
	 * Rebuilds the button row newest first and sets searchId to the first button's id; that first
	 * button is always marked selected, and so is any button matching the current keyword. Returns
	 * true when searchId is unchanged (ignoring case) or the list is empty. Example: saved [tv,
	 * shoes] shows shoes then tv, and searchId becomes "saved_shoes".
	 */
	private Boolean addTopbarButtonsToGUI() {
		buttons.removeAllViews();
		ArrayList<Object_Pair> savedSearches = mDbHelper.getSavedSearches();
		Collections.reverse(savedSearches);
		if (savedSearches.size() == 0) {
			buttons.setVisibility(View.GONE);
			return true;
		} else {
			buttons.setVisibility(View.VISIBLE);
		}
		String interSearchId = "";
		String oldId = "" + searchId;
		int idx = 0;
		for (Object_Pair<String, String> e : savedSearches) {
			String label = e.first();
			String kw = e.second();
			Boolean isSelected = (idx == 0 ? true : false);
			String kw2 = searchId2Data.get(searchId);
			if (kw2 != null && !kw2.isEmpty() && kw2.equalsIgnoreCase(kw)) {
				isSelected = true;
			}
			view_createBtn(label, kw, isSelected);
			if (idx == 0) {
				interSearchId = "saved_" + label;
			}
			searchId2Data.put("saved_" + label, kw);
			idx++;
		}
		searchId = interSearchId;
		return oldId.equalsIgnoreCase(searchId);
	}

	private void loadingMsg_hide() {
		if (isFragmentReady()) {
			if (footerView != null) {
				footerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces the footer's contents with a loading row showing a wait message.
	 */
	private void loadingMsg_show() {
		if (isFragmentReady()) {
			if (footerView != null) {
				LinearLayout container = footerView.findViewById(R.id.footerView);
				View mView = getLayoutInflater().inflate(R.layout.row_loading_msg, null);
				final TextView pageText = mView.findViewById(R.id.pageText);
				mView.setPadding(Helper_Tools.convertDpToPx(curr_activity, 15.0f), Helper_Tools.convertDpToPx(curr_activity, 15.0f), Helper_Tools.convertDpToPx(curr_activity, 15.0f), Helper_Tools.convertDpToPx(curr_activity, 15.0f));
				// show page navigator
				final View navs = mView.findViewById(R.id.navContainer);
				mView.findViewById(R.id.progressBar).setVisibility(View.GONE);
				navs.setVisibility(View.VISIBLE);
				pageText.setVisibility(View.VISIBLE);
				pageText.setText("Please wait. " + getLoadingMsg());
				mView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				container.removeAllViews();
				container.addView(mView);
				footerView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reuses the footer row for the empty-result message, or hides the footer.
	 */
	private void showNotFoundMsg(Boolean show) {
		if (isFragmentReady() && footerView != null) {
			if (show) {
				LinearLayout container = footerView.findViewById(R.id.footerView);
				View mView = getLayoutInflater().inflate(R.layout.ozitem_noitemmsg, null);
				TextView msg = mView.findViewById(R.id.footerMessage);
				msg.setText("Nothing found. A true OzBargainer would not give up at this point.");
				container.removeAllViews();
				container.addView(mView);
				footerView.setVisibility(View.VISIBLE);
			} else {
				footerView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Pairs each dt element of the results block with the next dd element, in order; the dt gives
	 * title, image, link and the expired flag, and the dd gives poster, votes, comment count, date
	 * and description. Any exception drops only that item and is printed. Returns an empty list
	 * when the results block is missing.
	 */
	public ArrayList<Object_OzItem> parseAllItems(String html) {
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		org.jsoup.nodes.Element base = doc.getElementsByClass("search-results").first();
		ArrayList<Object_OzItem> items = new ArrayList<>();
		if (base != null) {
			Elements img = base.getElementsByTag("dt");
			Elements quicklinks = base.getElementsByTag("dd");
			for (Element itemElement : img) {
				try {
					Element quickLinkElement = quicklinks.first();
					// The dd is consumed even if the item later fails, which keeps later dt and dd
					// elements paired.
					quicklinks.remove(0);
					Object_OzItem o = new Object_OzItem();
					Element fisrtImg = itemElement.getElementsByTag("img").first();
					if (fisrtImg != null && fisrtImg.attr("alt") != null && fisrtImg.attr("src") != null) {
						o.setBigtitle(fisrtImg.attr("alt"));
						o.setImage(fisrtImg.attr("src"));
					}
					// link view
					Element link = itemElement.getElementsByTag("a").get(0);
					if (link != null) {
						o.setLinkview(link.attr("href"));
					}
					// dealurl
					String dealUrl = o.getLinkview().replaceAll("node", "goto");
					if (dealUrl.length() > 0) {
						o.setLinkdeal(dealUrl);
					}
					// poster, votes and comment count
					Element linksContainer = quickLinkElement.getElementsByClass("links").first();
					if (linksContainer != null) {
						Elements all_li = linksContainer.getElementsByTag("li");
						if (all_li != null) {
							Integer idx = 0;
							// List items by position: first is the poster and avatar, second the
							// vote counts, third the comment count.
							for (Element one_li : all_li) {
								idx++;
								if (idx == 1) {
									if (one_li != null) {
										o.setPoster(one_li.text());
										o.setFromBlockedUser(mDbHelper.isUserBlocked(one_li.text()));
										Element avatar = one_li.getElementsByTag("img").first();
										if (avatar != null) {
											o.setPosterImg(avatar.attr("src"));
										}
									}
								}
								if (idx == 2) {
									// vote
									Element vup = one_li.getElementsByClass("voteup").first();
									if (vup != null) {
										// A vote count that is not a plain integer throws,
										// dropping the whole item.
										o.setVoteup(Integer.parseInt(vup.text()));
									}
									Element vdown = one_li.getElementsByClass("votedown").first();
									if (vdown != null) {
										o.setVotedown(Integer.parseInt(vdown.text()));
									}
								}
								if (idx == 3) {
									o.setComments_count(one_li.text());
								}
							}
						}
					}
					// post date
					Element metaConatiner = quickLinkElement.getElementsByClass("meta").first();
					if (metaConatiner != null) {
						o.setPostdate("on " + metaConatiner.text());
						// Removed from the parsed tree after being read, so later lookups in
						// quickLinkElement no longer see it.
						metaConatiner.remove();
					}
					// expired
					Element expired = itemElement.getElementsByClass("expired").first();
					if (expired != null && expired.hasText()) {
						o.setExpire(true);
					}
					// quickdes
					Element getDescription = quickLinkElement.getElementsByTag("p").first();
					if (getDescription != null) {
						// Strips em-dash separators, first the spaced form and then any left over.
						o.setQuickdes(getDescription.text().replace(" \u2014  ", "").replace("\u2014", ""));
					}
					// bookmark
					o.setBookmarked(mDbHelper.isBookmarked(o.getLinkview()));
					o.setViewMode(mDbHelper.getViewMode(fragmentId));
					items.add(o);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}

	@Override
	public void OzHttpLoaderDone(String html, String url, String tagHtml) {
		// The tag carries the generation in use when the request was sent, so a page from before
		// the last refreshPage is ignored.
		if (!tagHtml.equals("loadSearch" + searchGeneration)) {
			return;
		}
		isExecutingPage = false;
		ArrayList<Object_OzItem> _items = parseAllItems(html);
		ArrayList<Object_OzItem> newItems = new ArrayList<>();
		// Deleted items and links already shown are skipped.
		for (Object_OzItem item : _items) {
			if (item.isDeleted()) {
				continue;
			}
			if (allItemIds.contains(item.getLinkview())) {
				continue;
			}
			allItemIds.add(item.getLinkview());
			newItems.add(item);
		}
		// Each non-empty batch gets an ad row in front of it; an empty batch marks the end of the
		// results.
		if (newItems.size() > 0) {
			// add ad item
			Object_OzItem o = Helper_Tools.createAdItem();
			o.setViewMode(mDbHelper.getViewMode(fragmentId));
			items.add(o);
			noNextPage = false;
			items.addAll(newItems);
		} else {
			noNextPage = true;
		}
		loadingMsg_hide();
		swipeContainer.setRefreshing(false);
		isExecutingPage = false;
		// More than one row means at least one real deal besides an ad. Example: a first page of
		// 20 new deals leaves 21 rows. With no rows at all, a lone ad row is added and the empty
		// message is shown.
		if (items.size() > 1) {
			showNotFoundMsg(false);
		} else {
			if (items.size() == 0) {
				// add ad item
				Object_OzItem o = Helper_Tools.createAdItem();
				o.setViewMode(mDbHelper.getViewMode(fragmentId));
				items.add(o);
			}
			showNotFoundMsg(true);
		}
		arrayAdapter.notifyDataSetChanged();
		searchView.clearFocus();
		lstTest.requestFocus();
		showSaveBtn();
	}

	@Override
	public void onResume() {
		super.onResume();
		for (Object_OzItem item : items) {
			item.setBookmarked(mDbHelper.isBookmarked(item.getLinkview()));
		}
		arrayAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		curr_activity = getActivity();
		mApplication = (OzBargainApplication) curr_activity.getApplication();
		user = mApplication.getCurrentUser();
		mDbHelper = mApplication.getmDbHelper();
		curr_view = view;
		callback = (Interface_Communication) curr_activity;
		try {
			appCode = mDbHelper.getAppCode(curr_activity);
		} catch (Exception ex) {
			// getAppCode
		}
		initUI();
		httpLoader.setCallback(this);
		onTopbarButtonChanged(true);
	}

	private String getCurrentSearchUrl() {
		if (!searchId.isEmpty()) {
			String kw = searchId2Data.get(searchId);
			if (kw != null && !kw.isEmpty()) {
				// The keyword is URL-encoded (spaces become %20) and the deal-type filter is
				// appended, e.g. "gift card" gives
				// ".../search/node/gift%20card%20type%3Aozbdeal", plus "%20option%3Anoexpired"
				// unless expired deals are included.
				String url = "https://www.ozbargain.com.au/search/node/" + Uri.encode(kw) + "%20type%3Aozbdeal";
				if (!getWithExpire) {
					url += "%20option%3Anoexpired";
				}
				return url;
			}
		}
		return "";
	}

	/**
	 * Raising the generation makes any in-flight response stale. The new scroll listener starts
	 * with fresh counters, and its onScroll requests page 0 again.
	 */
	private void refreshPage() {
		searchGeneration++;
		allItemIds.clear();
		currentSearchPage = 0;
		noNextPage = false;
		isExecutingPage = false;
		items.clear();
		allItemIds.clear();
		arrayAdapter.notifyDataSetChanged();
		lstTest.setOnScrollListener(new EndlessScrollListener());
	}

	protected void loadNextPage() {
		// With no network no request is sent and the page counter is left as it was, so the same
		// page is tried again later.
		if (isNetworkAvailable() == false) {
			swipeContainer.setRefreshing(false);
			return;
		}
		String url;
		// Page 0 uses the bare URL; later pages add the page number as a query, and the counter
		// is advanced before the request goes out.
		if (currentSearchPage == 0) {
			url = getCurrentSearchUrl();
		} else {
			url = getCurrentSearchUrl() + "?page=" + currentSearchPage;
		}
		currentSearchPage++;
		loadingMsg_show();
		view_indicateSelected();
		isExecutingPage = true;
		httpLoader.getPage(curr_activity, url, "loadSearch" + searchGeneration);
	}

	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		/**
		 * How many rows from the end the last visible row may be before the next page is
		 * requested.
		 */
		private int visibleThreshold = 1;
		/**
		 * totalItemCount when the last page was requested; growth past it means that page arrived.
		 */
		private int previousTotal = 0;
		/**
		 * True while waiting for rows to grow; it starts true so the first growth unlocks the
		 * first request.
		 */
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
		                     int visibleItemCount, int totalItemCount) {
			// Nothing loads while no search keyword is set, after the last page, or during a
			// request.
			if (getCurrentSearchUrl().isEmpty()) {
				return;
			}
			if (noNextPage) {
				return;
			}
			if (isExecutingPage) {
				return;
			}
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// Fires once the last visible row is within visibleThreshold of the end, e.g. total
			// 21, visible 5, first 15 gives 16 <= 16, so the next page loads; loading then stays
			// true until totalItemCount grows past previousTotal. A request that was not sent
			// (no network) leaves loading false, so a later scroll retries.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				loadNextPage();
				loading = isExecutingPage;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Shows the delete button instead of the save button when the current keyword has a button and
	 * is in the stored list; otherwise the save button is dark when there is a keyword and hidden
	 * when there is none.
	 */
	private void showSaveBtn() {
		if (saveSearchBtn != null) {
			int foundAt = -1;
			String kw = searchId2Data.get(searchId);
			if (buttons != null) {
				for (int i = 0; i < buttons.getChildCount(); i++) {
					View vBtn = buttons.getChildAt(i);
					if (kw != null && !kw.isEmpty()) {
						if (kw.equalsIgnoreCase((String) vBtn.getTag())) {
							foundAt = i;
						}
					}
				}
			}
			deleteSavedSearchBtn.setVisibility(View.GONE);
			saveSearchBtn.setVisibility(View.VISIBLE);
			if (foundAt != -1) {
				saveSearchBtn.setTextColor(Color.parseColor("#B5B5B5"));
				Object_Pair<ArrayList<Object_Pair>, Integer> typePair = getSavedSearchByKW(kw);
				int index = typePair.second();
				ArrayList<Object_Pair> list = typePair.first();
				if (index >= 0) {
					deleteSavedSearchBtn.setVisibility(View.VISIBLE);
					saveSearchBtn.setVisibility(View.GONE);
				}
			} else {
				if (kw != null && !kw.isEmpty()) {
					saveSearchBtn.setTextColor(Color.parseColor("#333333"));
				} else {
					saveSearchBtn.setTextColor(Color.parseColor("#B5B5B5"));
					saveSearchBtn.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Highlights every button whose keyword matches the current search ignoring case, resets the
	 * rest, then updates the save and delete buttons.
	 */
	private void view_indicateSelected() {
		if (isFragmentReady()) {
			if (buttons != null) {
				for (int i = 0; i < buttons.getChildCount(); i++) {
					View vBtn = buttons.getChildAt(i);
					TextView btn = vBtn.findViewById(R.id.button);
					String kw = searchId2Data.get(searchId);
					if (kw != null && !kw.isEmpty()) {
						if (kw.equalsIgnoreCase((String) vBtn.getTag())) {
							btn.setBackgroundResource(R.drawable.button_background_selected);
							btn.setTextColor(Color.parseColor("#112288"));
						} else {
							btn.setBackgroundResource(R.drawable.button_background);
							btn.setTextColor(Color.parseColor("#333333"));
						}
					} else {
						btn.setBackgroundResource(R.drawable.button_background);
						btn.setTextColor(Color.parseColor("#333333"));
					}
				}
			}
			showSaveBtn();
		}
	}

	/**
	 * Applies the mode to each loaded row and redraws.
	 */
	private void view_setMode(String mode) {
		if (isFragmentReady()) {
			for (Object_OzItem item : items) {
				item.setViewMode(mode);
			}
			arrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opening refreshes the save button first so the menu shows the right save or delete option.
	 */
	private void widget_3dots_show(Boolean value) {
		if (value) {
			showSaveBtn();
			topbar_menu_background.setVisibility(View.VISIBLE);
			Helper_Tools.fade(topbar_menu, true);
			isUp = "topbar_menu";
			logIt("widget_3dots_show");
		} else {
			topbar_menu_background.setVisibility(View.GONE);
			topbar_menu.setVisibility(View.GONE);
			isUp = "none";
			logIt("widget_3dots_show");
		}
	}

	protected boolean isNetworkAvailable() {
		return Helper_Tools.isNetworkAvailable(curr_activity);
	}

	protected String getLoadingMsg() {
		return Helper_Tools.getLoadingMsg();
	}

	@Override
	public void onReceived_messageFromOthers(String msg, Object_Pair data) {
		if (isFragmentReady()) {
			if (msg.equalsIgnoreCase("onBackPressed")) {
				if (!isUp.equalsIgnoreCase("none")) {
					if (isUp.equalsIgnoreCase("topbar_menu")) {
						widget_3dots_show(false);
					}
					if (isUp.equalsIgnoreCase("recentSearchPopup")) {
						searchView.clearFocus();
						lstTest.requestFocus();
					}
				} else {
					String sid = popHistoryStack();
					if (!sid.isEmpty()) {
						execSearch(sid);
					} else {
						if (callback != null) {
							callback.onMessage("gotoHome", "");
						}
					}
				}
			} else if (msg.equalsIgnoreCase("gotoSection")) {
				// The message data's first value is taken as the searchId to run.
				execSearch((String) data.first());
			} else if (msg.equalsIgnoreCase("bookmarkChanged")) {
				String path = (String) data.first();
				Boolean isBookmarked = (Boolean) data.second();
				for (Object_OzItem item : items) {
					if (item.getLinkview().equalsIgnoreCase(path)) {
						item.setBookmarked(isBookmarked);
						arrayAdapter.notifyDataSetChanged();
						return;
					}
				}
			} else if (msg.equalsIgnoreCase("votesChanged")) {
				String path = (String) data.first();
				Object_Pair<Integer, Integer> votes = (Object_Pair<Integer, Integer>) data.second();
				for (Object_OzItem item : items) {
					if (item.getLinkview().equalsIgnoreCase(path)) {
						item.setVoteup(votes.first());
						item.setVotedown(votes.second());
						arrayAdapter.notifyDataSetChanged();
						return;
					}
				}
			} else if (msg.equalsIgnoreCase("onPageResume")) {
				// A resumed page reloads only if a search is active.
				if (!searchId.isEmpty()) {
					refreshPage();
				}
			} else if (msg.equalsIgnoreCase("userblockChanged")) {
				for (Object_OzItem item : items) {
					item.setFromBlockedUser(mDbHelper.isUserBlocked(item.getPoster()));
				}
				arrayAdapter.notifyDataSetChanged();
			}
		}
	}

	private void logIt(String msg) {
	}
}
