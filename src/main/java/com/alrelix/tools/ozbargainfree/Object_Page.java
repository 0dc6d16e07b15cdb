/*
 * Describes one tab. Its type field is an index into a fixed list of 27 (id, path, title) triples
 * that the constructor builds. getPageName, getPageUrl and getPageId all read the list through
 * that index, so type must be set first, directly, by id or by path. Only getPageUrl tolerates the
 * initial -1. The page also carries its own paging number, query, enabled flag and the items shown
 * in the tab.
 */
package com.alrelix.tools.ozbargainfree;

import java.util.ArrayList;

/**
 * Represent the tab in the app.
 */
public class Object_Page {

	/**
	 * Index into fullPageList. The six numbered entries below are indices 0 to 5, and category
	 * pages follow at 6 to 26.
	 */
	private int type = -1;
	// 0 = front page
	// 1 = New deals
	// 2 = Freebies
	// 3 = Popular Deals
	// 4 = Deals Expiring Soon
	// 5 = Deals Starting Soon

	private int pagenum = 0;
	private boolean enabled = false;
	/**
	 * Defaults to "*" rather than empty.
	 */
	private String query = "*";

	private final ArrayList<String[]> fullPageList = new ArrayList<String[]>();

	private ArrayList<Object_OzItem> items = new ArrayList<Object_OzItem>();

	public Object_Page() {
		// Seeds the list with one blank item, so a new page reports one item before any real items
		// are added.
		Object_OzItem ddd = new Object_OzItem();
		items.add(ddd);

		//[0] ID, [1] Page Path, [2] Title
		addPage("id1", "/", "Home");
		addPage("id2", "/deals", "New Deals");
		addPage("id3", "/freebies", "Freebies");
		addPage("id4", "/deals/popular", "Popular Deals");
		addPage("id5", "/deals/expiring", "Deals Expiring Soon");
		addPage("id6", "/deals/starting", "Deals Starting Soon");

		addPage("id7", "/cat/alcohol", "Alcohol");
		addPage("id8", "/cat/automotive", "Automotive");
		addPage("id9", "/cat/books-magazines", "Books & Magazines");
		addPage("id10", "/cat/computing", "Computing");
		addPage("id11", "/cat/dining-takeaway", "Dining & Takeaway");
		addPage("id12", "/cat/education", "Education");
		addPage("id13", "/cat/electrical-electronics", "Electrical & Electronics");
		addPage("id14", "/cat/entertainment", "Entertainment");
		addPage("id15", "/cat/fashion-apparel", "Fashion & Apparel");
		addPage("id16", "/cat/financial", "Financial");
		addPage("id17", "/cat/gaming", "Gaming");
		addPage("id18", "/cat/groceries", "Groceries");
		addPage("id19", "/cat/health-beauty", "Health & Beauty");
		addPage("id20", "/cat/home-garden", "Home & Garden");
		addPage("id21", "/cat/internet", "Internet");
		addPage("id22", "/cat/mobile", "Mobile");
		addPage("id23", "/cat/pets", "Pets");
		addPage("id24", "/cat/sports-outdoors", "Sports & Outdoors");
		addPage("id25", "/cat/toys-kids", "Toys & Kids");
		addPage("id26", "/cat/travel", "Travel");

		addPage("id27", "/cat/other", "Other");
	}

	public ArrayList<String[]> getFullPageList() {
		return fullPageList;
	}

	public String getPageName() {
		// Needs a valid type; with the initial -1, get(-1) throws IndexOutOfBoundsException.
		return fullPageList.get(this.type)[2];
	}

	public String getPageUrl() {

		if (this.type < 0) {
			return "";
		}

		return "https://www.ozbargain.com.au"
				+ fullPageList.get(this.type)[1];
	}

	private void addPage(String id, String pageURL, String pageName) {
		fullPageList.add(new String[] { id, pageURL, pageName });
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTypeById(String pageId) {
		// Matching ignores case and the first hit wins; an unknown id leaves type unchanged.
		for (int i = 0, size = fullPageList.size(); i < size; i++) {
			if (pageId.equalsIgnoreCase(fullPageList.get(i)[0])) {
				this.type = i;
				break;
			}
		}
	}

	public void setTypeByCatUrl(String pageUrl) {
		for (int i = 0, size = fullPageList.size(); i < size; i++) {
			// Same search keyed on the path. For example, "/cat/pets" sets type to 22, the entry
			// with id "id23".
			if (pageUrl.equalsIgnoreCase(fullPageList.get(i)[1])) {
				this.type = i;
				break;
			}
		}
	}

	public ArrayList<Object_OzItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<Object_OzItem> items) {
		this.items = items;
	}

	public void addItem(Object_OzItem item) {
		this.items.add(item);
	}

	public int getPagenum() {
		return pagenum;
	}

	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public String toString() {
		// Uses getPageUrl, which returns "" for an unset type, so this works before type is
		// assigned.
		return "Page [type=" + type + ", pagenum=" + pagenum + ", pageURL="
				+ getPageUrl() + ", items=" + items + "]";
	}

	public String getPageId() {
		return fullPageList.get(this.type)[0];
	}
}
