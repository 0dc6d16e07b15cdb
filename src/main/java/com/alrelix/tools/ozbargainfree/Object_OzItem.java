/*
 * Holds one deal post as text fields, flags and vote counts; string fields start empty, flags
 * start false and the bitmap starts null. Several accessors normalize what they store or return.
 * Relative links and image paths become absolute against the site's https host, an "unknown"
 * expiry is blanked, and the comment count is cut to its leading number. A missing view link is
 * built from the id.
 */
package com.alrelix.tools.ozbargainfree;

import android.graphics.Bitmap;

/**
 * Represent the post of OzBargain.
 */
public class Object_OzItem {

	private boolean clickable = true;
	private boolean isAd = false;
	private String bigtitle = "";
	private String quickdes = "";
	private String fulldes = "";
	private String poster = "";
	private String postdate = "";
	private String posterImg = "";
	private boolean expire = false;
	private String expiredate = "";
	private String ccode = "";
	private String replyToken = "";
	private String viewerId = "";
	private String voteMode = "";
	private boolean deleted = false;
	private String viewMode = "";
	private String image = "";
	private Bitmap imagesrc = null;
	private String linkdeal = "";
	private String linkview = "";
	private String website = "";
	/**
	 * Vote counts start at -1 rather than 0, so a count that was never set stays distinct from a
	 * real zero.
	 */
	private int voteup = -1;
	private int votedown = -1;
	private String clicks = "";
	private String comments_count = "";
	/**
	 * Starts at 1, so an item always reports at least one page of comments until a setter says
	 * otherwise.
	 */
	private int comments_max_page = 1;
	private boolean isBookmarked = false;
	private Boolean apptext = false;

	private String id = "";
	private Boolean isFromBlockedUser = false;
	private String category = "";

	public Object_OzItem() {

	}

	/**
	 * Assigns fields directly instead of going through the setters, so none of their normalization
	 * applies. A relative image or deal link stays relative, and an "unknown" expiry is kept as
	 * given.
	 */
	public Object_OzItem(String bigtitleA, String quickdesA, String fulldesA,
                         String posterA, String expiredateA, String imageA,
                         String linkdealA, String websiteA, String comments_countA) {

		bigtitle = bigtitleA;
		quickdes = quickdesA;
		fulldes = fulldesA;
		poster = posterA;
		expiredate = expiredateA;
		image = imageA;
		linkdeal = linkdealA;
		website = websiteA;
		comments_count = comments_countA;
	}

	public String getViewerId() {
		return viewerId;
	}

	public void setViewerId(String viewerId) {
		this.viewerId = viewerId;
	}

	public String getVoteMode() {
		return voteMode;
	}

	public void setVoteMode(String voteMode) {
		this.voteMode = voteMode;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getViewMode() {
		return viewMode;
	}

	public void setViewMode(String viewMode) {
		this.viewMode = viewMode;
	}

	public int getComments_max_page() {
		return comments_max_page;
	}

	public void setComments_max_page(int comments_max_page) {
		this.comments_max_page = comments_max_page;
	}

	public boolean isBookmarked() {
		return isBookmarked;
	}

	public void setBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}

	public String getId() {

		return this.id;
	}

	public void setId(String idA) {
		this.id = idA;
	}

	public String getCategory() {
		// An empty category is reported as "/", the same path as the first entry in Object_Page's
		// page list.
		if (category.isEmpty()) {
			return "/";
		}
		return category;
	}

	public void setCategory(String category) {
        this.category = category;
	}

	public String getBigtitle() {
		return bigtitle;
	}

	public void setBigtitle(String bigtitle) {
		this.bigtitle = bigtitle;
	}

	public String getQuickdes() {
		quickdes = quickdes.replaceAll("href=\"\\/",
				"href=\"https:\\/\\/www.ozbargain.com.au\\/");

		return quickdes;
	}

	public void setQuickdes(String quickdes) {
		this.quickdes = quickdes;
	}

	public String getFulldes() {
		// Same in-place link rewrite as getQuickdes, applied to the full description.
		fulldes = fulldes.replaceAll("href=\"\\/",
				"href=\"https:\\/\\/www.ozbargain.com.au\\/");

		return fulldes;
	}

	public void setFulldes(String fulldes) {
		this.fulldes = fulldes;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public String getExpiredate() {
		return expiredate;
	}

	public void setExpiredate(String expiredate) {
		// The match ignores case, so "Unknown" and "UNKNOWN" are also stored as an empty string.
		if (expiredate.equalsIgnoreCase("unknown")) {
			this.expiredate = "";
		} else {
			this.expiredate = expiredate;
		}
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		if (image.startsWith("//")) {
			image = "http:" + image;
		}

		if (image.startsWith("/"))
			image = "https://www.ozbargain.com.au" + image;

		this.image = image;
	}

	public String getLinkdeal() {
		return linkdeal;
	}

	public void setLinkdeal(String linkdeal) {
		// Reads the first character without a length check, so an empty string makes charAt(0)
		// throw StringIndexOutOfBoundsException.
		if (linkdeal.charAt(0) == '/')
			linkdeal = "https://www.ozbargain.com.au" + linkdeal;
		this.linkdeal = linkdeal;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getComments_count() {
		// An empty count returns "" before the space search.
		if (comments_count.length() == 0)
			return "";

		// Only the leading number is kept, for example "12 comments" gives "12".
		int tmpInt = comments_count.indexOf(' ');
		// With no space the whole value is returned, so "7" stays "7".
		if (tmpInt == -1) {
			return comments_count;
		}
		return comments_count.substring(0, tmpInt);
	}

	public void setComments_count(String comments_count) {
		this.comments_count = comments_count;
	}

	public int getVoteup() {
		return voteup;
	}

	public void setVoteup(int voteup) {
		this.voteup = voteup;
	}

	public int getVotedown() {
		return votedown;
	}

	public void setVotedown(int votedown) {
		this.votedown = votedown;
	}

	public String getPostdate() {
		return postdate;
	}

	public void setPostdate(String postdate) {
		this.postdate = postdate;
	}

	public String getCcode() {
		return ccode;
	}

	public void setCcode(String ccode) {
		this.ccode = ccode;
	}

	public Bitmap getImagesrc() {
		return imagesrc;
	}

	public void setImagesrc(Bitmap imagesrc) {
		this.imagesrc = imagesrc;
	}

	public boolean isExpire() {
		return expire;
	}

	public void setExpire(boolean expire) {
		this.expire = expire;
	}

	public String getLinkview() {

		if (linkview.isEmpty() && !getId().isEmpty()) {
			return "https://ozbargain.com.au/node/" + getId();
		}

		return linkview;
	}

	public void setLinkview(String linkview) {
		if (linkview.startsWith("/"))
			linkview = "https://www.ozbargain.com.au"
					+ linkview.replace("//", "/");
		this.linkview = linkview;

	}

	public String getClicks() {
		return clicks;
	}

	public void setClicks(String clicks) {
		this.clicks = clicks;
	}

	/**
	 * Covers only part of the state; id, category, tokens, modes and the flags other than expire
	 * are left out.
	 */
	@Override
	public String toString() {
		return "OzItem [bigtitle=" + bigtitle + ", quickdes=" + quickdes
				+ ", fulldes=" + fulldes + ", poster=" + poster + ", postdate="
				+ postdate + ", expire=" + expire + ", expiredate="
				+ expiredate + ", ccode=" + ccode + ", image=" + image
				+ ", imagesrc=" + imagesrc + ", linkdeal=" + linkdeal
				+ ", linkview=" + linkview + ", website=" + website
				+ ", voteup=" + voteup + ", votedown=" + votedown + ", clicks="
				+ clicks + ", comments_count=" + comments_count + "]";
	}

	public Boolean getApptext() {
		return apptext;
	}

	public void setApptext(Boolean apptext) {
		this.apptext = apptext;
	}

	public String getPosterImg() {
		return posterImg;
	}

	public void setPosterImg(String posterImg) {

		// Only a protocol-relative "//" path gets a scheme here; unlike setImage, a single leading
		// "/" is stored unchanged.
		if (posterImg.startsWith("//")) {
			posterImg = "http:" + posterImg;
		}

		this.posterImg = posterImg;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
        this.clickable = clickable;
	}

	public boolean isAd() {
		return isAd;
	}

	public void setIsAd(boolean isAd) {
		this.isAd = isAd;
	}

	public Boolean isFromBlockedUser() {
		return isFromBlockedUser;
	}

	public void setFromBlockedUser(Boolean fromBlockedUser) {
		isFromBlockedUser = fromBlockedUser;
	}

	public String getReplyToken() {
		return replyToken;
	}

	public void setReplyToken(String replyToken) {
		this.replyToken = replyToken;
	}
}
