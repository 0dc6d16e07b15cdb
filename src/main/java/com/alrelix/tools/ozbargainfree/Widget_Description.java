/*
 * Runs a deal-detail screen inside a layout supplied by the host. onCreate stores the layout,
 * activity, database helper and user, points the three HTTP helpers back at this object and binds
 * the views, so it must run before exec or any other call. exec, or a deal link tapped in the
 * page, fetches the page with tag "loadItem". OzHttpLoaderDone parses that page into curr_item and
 * commentItems, and updateview renders them. Votes are sent as JSON RPC posts and comments as form
 * posts, and each result is routed back by its tag string. A stack of visited URLs lets back
 * navigation step through linked deals before the host is told to go home.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Serves as the callback for all three loaders and for the comment adapter, so every network
 * result and every comment-row action arrives through the methods below and is dispatched on its
 * tag or action string.
 */
public class Widget_Description  implements Helper_HttpGet.OzHttpLoaderCallback,Helper_HttpPostJSON.OzHttpPostLoaderJSONCallback,Helper_HttpPost.OzHttpPostLoaderCallback,Adapter_Comment.CommentAdapterCallback{
	    private static final int ACTIVITY_PUSHSETTING = 779;
	    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
		TextView dealUnpublished;
		TextView BigText;
		TextView User;
		TextView PostDate;
		TextView Website;
		TextView Go ;
		TextView Coupon;
		TextView Expire;
		WebView SmallText;
		ImageView Icon;
		TextView VoteUp;
		TextView VoteDown;
		ImageView VoteUpImg;
		ImageView VoteDownImg;
		ImageView UserIcon;
		ImageView WebsiteLink;
		ImageView ImgGo;
		ImageView submitComment;
		ScrollView ScrollViewDescription;
	    LinearLayout mainLayout;
	    LinearLayout commentList;
	    LinearLayout addCommentContainer;
	    RelativeLayout descriptionBox;
	    /**
	     * Host listener that receives the messages "gotoHome", "finishLoading",
	     * "bookmarkStatusChanged" and "updateVotes", each with the current item.
	     */
	    private DescriptionLoaderCallBack callback;
		private LinearLayout adView;
		RelativeLayout reply_to_container;
		Activity currActivity;
		private Object_User curr_user;
	    /**
	     * URL of the page last requested, with any fragment removed; comment-page requests are
	     * built from it and addHistoryStack saves it.
	     */
	    private String curr_url = "";
	    /**
	     * Deal being shown; exec sets it to the item passed in, and a finished "loadItem" replaces
	     * it with the item parsed from the page.
	     */
	    private Object_OzItem curr_item = null;
		private final String html = "";
		private final String msg_conn = "Please enable internet connection";
		private final Helper_DrawableManager drawsmanager = new Helper_DrawableManager();
	    /**
	     * Comments of the current page; an index into this list is the position carried in the
	     * tags "reply_to_comment_<pos>" and "comment_vote_exec_<action>_<pos>" and held in
	     * replyToCommentId.
	     */
	    ArrayList<Object_Comment> commentItems = new ArrayList<>();
	    /**
	     * Maps comment ID to the reply-form token fetched for it, so a second reply to the same
	     * comment skips the fetch; it is cleared when a new item loads.
	     */
	    HashMap<String, String> commentsToken = new HashMap<>();
		/**
		 * Placeholder comment inserted into the list as soon as a comment is posted, so the text
		 * appears before the post returns.
		 */
		private Object_Comment newTempComment;
		/**
		 * URL reported by the last finished "loadItem"; exec compares against it to skip
		 * reloading, and vote results clear its cache entry.
		 */
		String isViewing = "";
		Adapter_Comment arrayAdapter;
		private final Helper_HttpGet httpLoader = new Helper_HttpGet();
		private final Helper_HttpPostJSON httpLoaderJSON = new Helper_HttpPostJSON();
		private final Helper_HttpPost httpLoaderPost = new Helper_HttpPost();
	    /**
	     * Position in commentItems of the comment being replied to, or -1 for a top-level comment;
	     * openReplyForm is the only place that sets it to a position.
	     */
	    private Integer replyToCommentId=-1;

	    /**
	     * Two page selectors kept in step: every programmatic selection change below is applied to
	     * both.
	     */
	    Spinner pageCommentSelector1;
	    Spinner pageCommentSelector2;
	    
	    RelativeLayout commentSelectorContainer1;
	    RelativeLayout commentSelectorContainer2;
		/**
		 * Zero-based comment page index; it is both the spinner position and the value sent as
		 * ?page=.
		 */
		private int pg = 0;
		/**
		 * Set when a page or comment-page request goes out and cleared by resetLoading; while it
		 * is set, loadCommentPage does nothing.
		 */
		private Boolean isLoading = false;
		/**
		 * Set when a comment-page request returns nothing usable; only exec clears it again.
		 */
		private Boolean noNextPage = false;
		Helper_DB mDbHelper;
		/**
		 * Visited pages in visit order, each stored with whether the description box was visible;
		 * the last entry is the most recent one.
		 */
		ArrayList<Object_Pair<String,Boolean>> historyStack= new ArrayList<Object_Pair<String,Boolean>>();

	    /**
	     * Saves the current page before navigating away, so it has to run before refresh
	     * overwrites curr_url.
	     */
	    public void addHistoryStack(){
	    	historyStack.add(new Object_Pair<String, Boolean>(curr_url,descriptionBox.getVisibility()!=View.GONE));
	    }
	    
	    /**
	     * Returns "" when the stack is empty; otherwise removes the newest entry, restores that
	     * page's description visibility and returns its URL.
	     */
	    public String popHistoryStack(){
	    	int num = historyStack.size();
	    	if(num==0){
	    		return "";
	    	}
	    	Object_Pair<String, Boolean> lastPair = historyStack.get(num-1);
	    	historyStack.remove(num-1);
	    	showDescription(lastPair.second());
	    	return lastPair.first();
	    }
	    
	    public void clearHistoryStack(){
	    	historyStack.clear();
	    }
	    
	    /**
	     * Example: the deal is opened from home, then linked deal B is tapped, so the stack holds
	     * the first deal's URL; back pops it and reloads it, and a second back finds the stack
	     * empty and sends "gotoHome".
	     */
	    public void onBackPressed(){

	    	String lastPair = popHistoryStack();
	    	if(!lastPair.isEmpty()){
	    		// Reloading through refresh does not push onto the stack, so going back never adds
	    		// entries.
	    		refresh(lastPair,true);
	    	}else{
	    		if(this.callback!=null) this.callback.widget_description_onMessage("gotoHome",curr_item);
	    	}

	    }
	    
	    /**
	     * Requires mainLayout and currActivity to be set, which onCreate does first. The adapter
	     * gets the comment list object and the container it renders rows into.
	     */
	    public void InitializeUI(){
	        commentList = mainLayout.findViewById(R.id.commentList);
			arrayAdapter = new Adapter_Comment(currActivity,commentItems,curr_user,commentList);
			arrayAdapter.setCallback(this);
	    	
			descriptionBox = mainLayout.findViewById(R.id.descriptionBox);
			BigText = mainLayout.findViewById(R.id.BigText);
			
			User = mainLayout.findViewById(R.id.User);
			PostDate  = mainLayout.findViewById(R.id.PostDate);
			Website = mainLayout.findViewById(R.id.Website);
			WebsiteLink = mainLayout.findViewById(R.id.ImgLink);
			Go  = mainLayout.findViewById(R.id.Go);
			ImgGo = mainLayout.findViewById(R.id.ImgGo);
			Coupon  = mainLayout.findViewById(R.id.Coupon);
			Expire  = mainLayout.findViewById(R.id.Expire);
			SmallText = mainLayout.findViewById(R.id.SmallText);
			Icon = mainLayout.findViewById(R.id.Icon);
			VoteUp  = mainLayout.findViewById(R.id.VoteUp);
			VoteDown = mainLayout.findViewById(R.id.VoteDown);
			VoteUpImg  = mainLayout.findViewById(R.id.VoteUpImg);
			VoteDownImg = mainLayout.findViewById(R.id.VoteDownImg);
			UserIcon = mainLayout.findViewById(R.id.UserImg);
			ScrollViewDescription = mainLayout.findViewById(R.id.ScrollViewDescription);
			dealUnpublished = mainLayout.findViewById(R.id.dealUnpublished);
			addCommentContainer = mainLayout.findViewById(R.id.addCommentContainer);
			reply_to_container = mainLayout.findViewById(R.id.reply_to_container);
			commentSelectorContainer1 = mainLayout.findViewById(R.id.commentSelectorContainer1);
			commentSelectorContainer2 = mainLayout.findViewById(R.id.commentSelectorContainer2);
			pageCommentSelector1 = mainLayout.findViewById(R.id.pageCommentSelector1);
			pageCommentSelector2 = mainLayout.findViewById(R.id.pageCommentSelector2);
			
			// Reads the private mPopup field of Spinner to cap the drop-down height at 300dp; if
			// the field is missing or is not a ListPopupWindow, the exception is caught and the
			// spinners keep their default height.
			try {
			    Field popup = Spinner.class.getDeclaredField("mPopup");
			    popup.setAccessible(true);

			    // Get private mPopup member variable and try cast to ListPopupWindow
			    android.widget.ListPopupWindow popupWindow =  (android.widget.ListPopupWindow) popup.get(pageCommentSelector1);
			    
			    // Set popupWindow height to 300dp
			    popupWindow.setHeight(Helper_Tools.convertDpToPx(currActivity,300));
			    // The same Field object is read from the second spinner to apply the same cap.
			    android.widget.ListPopupWindow popupWindow2 = (android.widget.ListPopupWindow) popup.get(pageCommentSelector2);
			    popupWindow2.setHeight(Helper_Tools.convertDpToPx(currActivity,300));
			}
			catch (ClassCastException e) {
			    // silently fail...
			}
			catch (NoSuchFieldException e) {
			    // silently fail...
			}
			catch (IllegalAccessException e) {
			    // silently fail...
			}catch (NoClassDefFoundError e) {
			    // silently fail...
			}
			
			TextView cancel_reply_button = reply_to_container.findViewById(R.id.reply_to_cancel);
			cancel_reply_button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					cancelReplyComment();	
				}
			});
			submitComment  = mainLayout.findViewById(R.id.submitComment);
			submitComment.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					createComment();	
				}
			});
	    	
			// Tells user picks apart from programmatic setSelection calls: a touch arms the flag,
			// and only a selection that follows a touch loads a page. Without it, the setSelection
			// calls in exec, updateview and loadCommentPage would trigger loads.
			class SpinnerInteractionListener implements  
			AdapterView.OnItemSelectedListener, android.view.View.OnTouchListener {
				 
			    boolean userSelect = false;
			 
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        userSelect = true;
			        // Returning false leaves the touch to the spinner, so it still opens its list.
			        return false;
			    }
			 
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View v, int pos,
			            long id) {
			        if (userSelect) {
			        	// pos is zero-based, matching pg and the ?page= value.
			        	loadCommentPage(pos);
			            userSelect = false;
			        }
			    }
			 
			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			        userSelect = false;
			    }
			 
			}
			
			// One listener is shared by both spinners, so a touch on either arms the next
			// selection.
			SpinnerInteractionListener interaction = new SpinnerInteractionListener();
			pageCommentSelector1.setOnTouchListener(interaction);
			pageCommentSelector1.setOnItemSelectedListener(interaction);
			pageCommentSelector2.setOnTouchListener(interaction);
			pageCommentSelector2.setOnItemSelectedListener(interaction);
	    }

		/**
		 * Changes only the label and icon; it neither writes to the database nor changes the item.
		 */
		public void setBookMarkState(Boolean isBookmarked){
			TextView toggleBookmark = mainLayout.findViewById(R.id.toggleBookmark);
			if(isBookmarked){
				toggleBookmark.setText("Saved");
				toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(currActivity.getResources().getDrawable(R.drawable.ic_bookmark_grey_filled), null, null, null);
			}else{
				toggleBookmark.setText("Save"); 
				toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(currActivity.getResources().getDrawable(R.drawable.ic_bookmark_grey), null, null, null);
			}
		}
	    
	    public void onCreate(LinearLayout layout, Activity activity, Helper_DB mDbHelper, Object_User current_user){
	    	mainLayout = layout;
	    	currActivity  = activity;
	    	curr_user = current_user;
	    	this.mDbHelper = mDbHelper;
		    httpLoader.setCallback(this);
		    httpLoaderJSON.setCallback(this);
		    httpLoaderPost.setCallback(this);
		    InitializeUI();
	    }

		/**
		 * Strips the fragment, so "…/node/123#comment-4" becomes "…/node/123", then sets the
		 * bookmark label from the database entry for that URL and fetches the page with tag
		 * "loadItem". fromHistory is not read.
		 */
		private void refresh(String linkView,Boolean fromHistory){
	    	if(linkView.contains("#")){
	    		// A limit of 2 keeps everything before the first '#' as element 0.
	    		linkView = linkView.split("\\#", 2)[0];
	    	}
	    	curr_url = linkView;
	    	setBookMarkState(mDbHelper.isBookmarked(linkView));
	    	isLoading = true;
		    httpLoader.getPage(currActivity ,linkView,"loadItem");
	    }

		/**
		 * Same steps as the overload above; this one is used for new navigation.
		 */
		private void refresh(String linkView){
	    	if(linkView.contains("#")){
	    		linkView = linkView.split("\\#", 2)[0];
	    	}
	    	curr_url = linkView;
	    	setBookMarkState(mDbHelper.isBookmarked(linkView));
	    	isLoading = true;
		    httpLoader.getPage(currActivity ,linkView,"loadItem");
	    }

	    /**
	     * Entry point for showing a deal. It resets history, the last-page flag and the comment
	     * page. If the link matches the page already loaded (ignoring case), it keeps the loaded
	     * data, restores the previous comment page and only re-renders; otherwise it starts a
	     * fetch.
	     */
	    public void exec(Object_OzItem item,Boolean isShowDescription){
	    	adView = mainLayout.findViewById(R.id.adView);
	    	Helper_Tools.showAds(adView,currActivity);
	    	String linkView = item.getLinkview();
	    	clearHistoryStack();
	    	noNextPage = false;
	    	// pg is reset before the same-item check, so its old value is kept here to be restored
	    	// if the item turns out to be the same.
	    	int prevPg = pg;
	    	pg = 0;
	    	pageCommentSelector1.setSelection(pg);
	    	pageCommentSelector2.setSelection(pg);
	    	if(isShowDescription){
	    		showComments(true);
	    		showDescription(true);
	    	}else{
	    		showComments(true);
	    		showDescription(false);
	    	}
	    	if(isViewing.equalsIgnoreCase(linkView)){
	    		ScrollViewDescription.scrollTo(0,0);
	    		if(this.callback!=null) this.callback.widget_description_onMessage("finishLoading",curr_item);
	    		// Same item again: keep the comment page that was shown
	    		pg = prevPg;
	    		pageCommentSelector1.setSelection(pg);
	    		pageCommentSelector2.setSelection(pg);
	    		updateview();
	    		return;
	    	}
	    	// Set before the fetch so curr_item is not stale while loading; the parsed item
	    	// replaces it when the page arrives.
	    	curr_item = item;
	    	refresh(item.getLinkview());
	    }
	    
	    private void showComments(Boolean visibleCommentList){
	    	if(visibleCommentList){
	    		commentList.setVisibility(View.VISIBLE);
	    	}else{
	    		commentList.setVisibility(View.GONE);
	    	}
	    }
	    
	    private void showDescription(Boolean visibleDesp){
	    	if(visibleDesp){
		    	descriptionBox.setVisibility(View.VISIBLE);
	    	}else{
		    	descriptionBox.setVisibility(View.GONE);
	    	}
	    }
	    
	    /**
	     * Does nothing when there is no item. For a deleted deal it shows only the unpublished
	     * notice and returns, leaving the other views as they were. The rest of the rendering sits
	     * in one try block, so an exception is logged and all remaining steps are skipped.
	     */
	    private void updateview(){
	    	if(curr_item==null){
	    		return;
	    	}
	    	if(curr_item.isDeleted()){
	    		dealUnpublished.setVisibility(View.VISIBLE);
	    		return;
	    	}else{
	    		dealUnpublished.setVisibility(View.GONE);
	    	}

		    try {
		    	BigText.setText(curr_item.getBigtitle() );
				User.setText(curr_item.getPoster()+" ");
				PostDate.setText(curr_item.getPostdate()+" ");
				BigText.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Reads curr_item when tapped, so it opens whatever item is current at
						// that moment.
						Helper_Tools.openWebUrl(currActivity, curr_item.getLinkview());
					}
				});
		    	//use this code to fetch images at run time!!
		    	if(curr_item.getPosterImg().length()>0){
		    		drawsmanager.fetchDrawableOnThread(curr_item.getPosterImg(), UserIcon);
		    	}
		 
		    	//load html description
		    	String webViewHTML = "";
		    	webViewHTML += curr_item.getFulldes();
		    	
		    	// Deal links, whether site-relative "/node/" paths or absolute site node URLs,
		    	// load inside this widget and push history. Other http links and other
		    	// site-relative paths go to openWebUrl, and anything else falls through to the
		    	// default handling. processOpenLink applies the same rules to links from comments.
		    	WebViewClient webClient = new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url.startsWith("/node/")){
							addHistoryStack();
							showComments(true);
							showDescription(true);
							refresh("https://www.ozbargain.com.au"+url);
							return true;
						}else if(url.startsWith("https://www.ozbargain.com.au/node/")){
							showComments(true);
							showDescription(true);
							addHistoryStack();
							refresh(url);
							return true;
						}else if(url.startsWith("http")){
							Helper_Tools.openWebUrl(currActivity, url);
							return true;
						}else if(url.startsWith("/")){
							Helper_Tools.openWebUrl(currActivity, "https://www.ozbargain.com.au"+url);
							return true;
						} 

						return super.shouldOverrideUrlLoading(view, url);
					}

		            }  ;
		            
				SmallText.setWebViewClient(webClient);
				// Loaded as data, not as a data URL, so '#' and '%' in the text stay text.
				SmallText.loadDataWithBaseURL(null, webViewHTML, "text/html", "utf-8", null);
				// A transparent background lets the container's background show behind the
				// description.
				SmallText.setBackgroundColor(0x00000000);

				// Website name and its icon are shown or hidden together; an empty name hides
				// both.
				if(curr_item.getWebsite().length()>0){
		    		Website.setText(" "+curr_item.getWebsite());
		    		Website.setVisibility(View.VISIBLE);
		    		WebsiteLink.setVisibility(View.VISIBLE);
		    	}else{
		    		Website.setVisibility(View.GONE);
		    		WebsiteLink.setVisibility(View.GONE);            
		    	}
		    	// Click count and its icon follow the same rule: an empty string hides both.
		    	if(curr_item.getClicks().length()>0){
		    			Go.setText(" "+curr_item.getClicks());
		    			Go.setVisibility(View.VISIBLE);
		    			ImgGo.setVisibility(View.VISIBLE);
		    	}else{
		    		Go.setVisibility(View.GONE);           
		    		ImgGo.setVisibility(View.GONE);           
		    	}
		    		      	

		    	//use this code to fetch images at run time!!
		    	if(curr_item.getImage().length()>0){
		    		// The click listener is set only when the deal has an image; the tap opens the
		    		// deal's outbound link.
		    		drawsmanager.fetchDrawableOnThread(curr_item.getImage(), Icon);
		    		Icon.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View arg0) {
		        				Helper_Tools.openWebUrl(currActivity, curr_item.getLinkdeal());
		    			}
		    		});
		    	}
		    
		    	// An empty coupon code hides the badge.
		    	if(curr_item.getCcode().length()>0){
		    		Coupon.setText(curr_item.getCcode());
		    		Coupon.setBackgroundResource(R.drawable.back);
		    		Coupon.setVisibility(View.VISIBLE);
		    	}else{
		    		Coupon.setVisibility(View.GONE);            
		    	}
	    		// Expired items always show a badge, using "expired" when there is no date.
	    		// Unexpired items show the date only if there is one. The badge starts from the
	    		// layout's look, as the previous deal may have hidden or restyled it.
	    		Expire.setVisibility(View.VISIBLE);
	    		Expire.setBackgroundResource(0);
	    		int layoutPadding = Helper_Tools.convertDpToPx(currActivity,4);
	    		Expire.setPadding(layoutPadding,layoutPadding,layoutPadding,layoutPadding);
	    		if(curr_item.isExpire()){
		    		if(curr_item.getExpiredate().isEmpty()){
		    			Expire.setText("expired");
		    		}else{
		    			Expire.setText(curr_item.getExpiredate());
		    		}
		    		Expire.setBackgroundResource(R.drawable.backexpire);
		    		// The expired style uses 5dp horizontal padding and none vertically, instead
		    		// of the 4dp on all sides set above.
		    		Expire.setPadding(Helper_Tools.convertDpToPx(currActivity,5),0,Helper_Tools.convertDpToPx(currActivity,5),0);
	    		}else{
			    	if(curr_item.getExpiredate().length()>0){
			    		Expire.setText(curr_item.getExpiredate());
			    	}else{
			    		Expire.setVisibility(View.GONE);            
			    	}
	    		}		    	   
		    	
			    
		    	// Vote counts are integers from the parsed item, shown as plain numbers.
		    	VoteUp.setText(Integer.toString(curr_item.getVoteup()));
		    	VoteDown.setText(Integer.toString(curr_item.getVotedown()));
    		    // The text and the icon for each direction both call item_action with the same
    		    // action.
    		    VoteDown.setOnClickListener(new View.OnClickListener() {
    		    	@Override
    		    	public void onClick(View arg0) {
    		    		item_action("down");
	    			}
	    	    });

    		    VoteDownImg.setOnClickListener(new View.OnClickListener() {
    		    	@Override
    		    	public void onClick(View arg0) {
    		    		item_action("down");
	    			}
	    	    });

    		    VoteUp.setOnClickListener(new View.OnClickListener() {
    		    	@Override
    		    	public void onClick(View arg0) {
    		    		item_action("up");
	    			}
	    	    });

	    
    		    VoteUpImg.setOnClickListener(new View.OnClickListener() {
    		    	@Override
    		    	public void onClick(View arg0) {
    		    		item_action("up");
	    			}
	    	    });

	    	    
	    		// A vote mode of "up" or "down" fills the matching thumb, and any other value,
	    		// such as "", leaves both unfilled.
	    		if(curr_item.getVoteMode().equalsIgnoreCase("up")){
	    			VoteUpImg.setImageResource(R.drawable.thumb_up);
	    		}else{
	    			VoteUpImg.setImageResource(R.drawable.thumb_up_unselected);
	    		}
	    		if(curr_item.getVoteMode().equalsIgnoreCase("down")){
	    			VoteDownImg.setImageResource(R.drawable.thumb_down);
	    		}else{
	    			VoteDownImg.setImageResource(R.drawable.thumb_down_unselected);
	    		}
	    	    
	    		// The description string passed in is ignored; this only tells the adapter that
	    		// the data changed.
	    		reRenderCommentList("updatePage");
    		    adView.setVisibility(View.VISIBLE);
    		    
		    	ScrollViewDescription.scrollTo(0,0);
    		    // The tap reads the current item's code, so the copied code matches the deal on
    		    // screen.
    		    Coupon.setOnClickListener(new View.OnClickListener() {
    		    	@Override
					public void onClick(View arg0) {
    	    		    Helper_Tools.copyToClipboard(currActivity, "Coupon", curr_item.getCcode());
    	    		    Helper_Tools.notice("Coupon code copied to clipboard", currActivity);
	    			}
	    	    });
		    

    		    TextView shareButton = mainLayout.findViewById(R.id.shareButton);
		    	shareButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
							
					    String link = "Link: " + curr_item.getLinkdeal();
					    String channelLink = "[Sent via OzBargain PLUS on Android](" + curr_item.getLinkview() + ")";
					    // Share text is the title, a blank line, "Link: " followed by the outbound
					    // URL, a blank line, then the signature line linking the deal page.
					    String shareMsg = curr_item.getBigtitle() + "\n\n" + link + "\n\n" + channelLink;
					    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					    sharingIntent.setType("text/plain");
					    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMsg);
					    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this deal");
					    Intent chooser = Intent.createChooser(sharingIntent, "Share using");
					    // The chooser lets the user pick the app that receives the plain-text
					    // share.
					    if(chooser != null) currActivity.startActivity(chooser);
					}
				});

				TextView gotoSite = mainLayout.findViewById(R.id.gotoSite);
				RelativeLayout topRow = mainLayout.findViewById(R.id.topRow_right);
		    	gotoSite.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Helper_Tools.openWebUrl(currActivity, curr_item.getLinkdeal());
					}
				});
				// The deal button and the whole right side of the top row both open the outbound
				// link.
				topRow.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Helper_Tools.openWebUrl(currActivity, curr_item.getLinkdeal());
					}
				});
		    	
				
				TextView toggleBookmark = mainLayout.findViewById(R.id.toggleBookmark);
				toggleBookmark.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Flips the item's flag and label; this class writes nothing to the
						// database here and only reports the change to the host.
						curr_item.setBookmarked(!curr_item.isBookmarked());
						setBookMarkState(curr_item.isBookmarked());
						if(callback!=null) callback.widget_description_onMessage("bookmarkStatusChanged",curr_item);
					}
				});
				
				// Sets only the icon from the item's flag; the label was set earlier from the
				// database in refresh.
				if(curr_item.isBookmarked()){
					toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(currActivity.getResources().getDrawable(R.drawable.ic_bookmark_grey_filled), null, null, null);
				}else{
					toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(currActivity.getResources().getDrawable(R.drawable.ic_bookmark_grey), null, null, null);
				}
			    // Selectors appear only when there is more than one page. For example, a max page
			    // of 3 gives entries "1","2","3" at positions 0 to 2, and pg selects among them.
			    // One adapter serves both spinners.
			    if(curr_item.getComments_max_page()>1){
			    	commentSelectorContainer1.setVisibility(View.VISIBLE);
			    	commentSelectorContainer2.setVisibility(View.VISIBLE);
			    	List<String> list = new ArrayList<String>();
			    	for(int i=1;i<=curr_item.getComments_max_page();i++){
			    		list.add(Integer.toString(i));
			    	}
			    	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(currActivity,
			    			R.layout.object_spinner_simple, list);
			    	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    	pageCommentSelector1.setAdapter(dataAdapter);
			    	pageCommentSelector2.setAdapter(dataAdapter);
			    	pageCommentSelector1.setSelection(pg);
			    	pageCommentSelector2.setSelection(pg);
			    }else{
			    	commentSelectorContainer1.setVisibility(View.GONE);
			    	commentSelectorContainer2.setVisibility(View.GONE);
			    }
		    } catch (Exception e) {
		        Log.e("OzBargainErr", e.toString());
		    }   	
	    }
	    
	    /**
	     * desp is not read.
	     */
	    private void reRenderCommentList(String desp){
	    	arrayAdapter.notifyDataSetChanged();
	    }
	    /**
	     * Handles links tapped inside comments, with the same routing as the description's
	     * WebViewClient.
	     */
	    protected void processOpenLink(String url) {
			if(url.startsWith("/node/")){
				addHistoryStack();
				showComments(true);
				showDescription(true);
				refresh("https://www.ozbargain.com.au"+url);
			}else if(url.startsWith("https://www.ozbargain.com.au/node/")){
				addHistoryStack();
				showComments(true);
				showDescription(true);
				refresh(url);
			}else if(url.startsWith("http")){
				Helper_Tools.openWebUrl(currActivity, url);
			}else if(url.startsWith("/")){
				Helper_Tools.openWebUrl(currActivity, "https://www.ozbargain.com.au"+url);
			} 
	    }
		/**
		 * Implemented by the host to receive the messages listed at the callback field.
		 */
		public interface DescriptionLoaderCallBack
		{
		   void widget_description_onMessage(String what,Object_OzItem item);
		}
		public void setCallback(DescriptionLoaderCallBack callback)
		{
		   this.callback = callback;
		}

		/**
		 * For "openLink", the first element of the pair is the URL. For "comment_action", the
		 * first element is the action name and the second is the comment's position in
		 * commentItems.
		 */
		@Override
		public void onCommentAction(String action, Object_Pair param) {
			if(action.equalsIgnoreCase("openLink")){
				processOpenLink((String) param.first());
			}else if(action.equalsIgnoreCase("comment_action")){
				process_comment_action((String) param.first(),(Integer) param.second());
			}
		}
		/**
		 * new Handler() binds to the calling thread's Looper. After 300 ms it clears isLoading
		 * and, when asked, scrolls so the top page selector sits 10dp below the top of the view.
		 */
		private void resetLoading(final Boolean scrollTo){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isLoading = false;
					if(scrollTo) ScrollViewDescription.scrollTo(0,pageCommentSelector1.getTop()-Helper_Tools.convertDpToPx(currActivity,10));
				}
			}, 300); 
		}
		/**
		 * Dispatches on the request tag; a tag matching none of the branches is ignored.
		 */
		@Override
		public void OzHttpLoaderDone(String html, String url, String tag) {
			
			if(tag.indexOf("reply_to_comment_")>=0){
				// Tag "reply_to_comment_7" becomes "7", so cPos is 7; split with a limit of 2
				// keeps only the part before any further underscore.
				Integer cPos = Integer.parseInt(tag.replaceAll("reply_to_comment_","").split("_",2)[0]);
				// A form without the token (e.g. an error page) gives null, which hides the reply bar.
				org.jsoup.nodes.Element tokenInput = Jsoup.parse(html).getElementById("edit-form_token");
				String token = tokenInput==null?null:tokenInput.attr("value");
				openReplyForm(cPos,token);
			}else if(tag.equalsIgnoreCase("loadItemComments") ){
				// Replaces the whole comment list with the parsed comments and hands it to the
				// adapter.
				Object_Pair<ArrayList<Object_Comment>,HashMap<String,String>> result = Helper_Tools.parseCommentsPageHTML(html,url,mDbHelper);
				commentItems = result.first();
				arrayAdapter.setItems(commentItems);
				reRenderCommentList("loadItemComments");
			}else if(tag.equalsIgnoreCase("loadExtraComments") ){
				// An empty body or a 404 page means there is no further page, and the flag stops
				// later loadCommentPage calls.
				if(html.isEmpty() || html.contains("404 Not Found")){
					noNextPage = true;
					return;
				}
				Object_Pair<ArrayList<Object_Comment>,HashMap<String,String>> result_comments = Helper_Tools.parseCommentsPageHTML(html,url,mDbHelper);
				commentItems = result_comments.first();
				// A reply position points into the old page's list, so an open reply is dropped.
				replyToCommentId=-1;
				reply_to_container.setVisibility(View.GONE);
				arrayAdapter.addToDataSet(commentItems,true);	
				resetLoading(true);
			}else if(tag.equalsIgnoreCase("loadItem")){
			// Records the URL as loaded, which exec later compares against to skip a reload.
			isViewing = url;	
			// Reply tokens belong to the comments of the previous page, so they are dropped on
			// every new item, with any open reply.
			commentsToken.clear();
			replyToCommentId=-1;
			reply_to_container.setVisibility(View.GONE);
			// The full page yields both the item and its first page of comments.
			Object_Pair<Object_OzItem,ArrayList<Object_Comment>> result = Helper_Tools.parseFullItemPageHTML(html,url,mDbHelper);
			curr_item = result.first(); 
			commentItems = result.second();
			arrayAdapter.setItems(commentItems);
			updateview();
			// Runs after updateview, so the host is told about an item that has already been
			// rendered.
			if(this.callback!=null) this.callback.widget_description_onMessage("finishLoading",curr_item);
			resetLoading(false);
		 }
	}
	    
	/**
	 * When signed in, it shows the comment box and gives the scroll view a 70dp bottom margin so
	 * the box does not cover the last content. When signed out, it hides the box and removes the
	 * margin. In both cases the adapter gets the updated user and redraws.
	 */
	public void onUserDataChanged(Boolean isSignin){
		curr_user.setSignin(isSignin);
		if(curr_user.isSignin()){
	    	if(addCommentContainer!=null)
	    		addCommentContainer.setVisibility(View.VISIBLE);
	    	if(ScrollViewDescription!=null){
	    		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    		param.setMargins(0, 0, 0,Helper_Tools.convertDpToPx(currActivity,70));
	    		ScrollViewDescription.setLayoutParams(param);
	    	}
	    }else{
	    	if(addCommentContainer!=null)
	    		addCommentContainer.setVisibility(View.GONE);
	    	if(ScrollViewDescription!=null){
	    		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    		param.setMargins(0, 0, 0,0);
	    		ScrollViewDescription.setLayoutParams(param);
	    	}
	   }
	    	arrayAdapter.setCurr_user(curr_user);
	    	reRenderCommentList("onUserDataChanged");
	}

    /**
     * Ignored when signed out. Up and down votes are sent only if the comment is not already voted
     * that way; for example, voting up on comment ID 555 sends params [555, 1]. A reply opens the
     * form at once from a cached token, or else fetches the reply form with tag
     * "reply_to_comment_<pos>".
     */
    private void process_comment_action(String action,Integer pos) {
    	if(!curr_user.isSignin()){
    		return;
    	}
    	Object_Comment curCment = commentItems.get(pos);
    	String jsonText = "";
		if(action.equalsIgnoreCase("up")){
			if(!curCment.getVotedMode().equalsIgnoreCase("up")){
				jsonText = "{\"version\": \"1.0\", \"method\": \"comment_vote\", \"params\": ["+curCment.getCommentID()+", 1]}";
			}
		}else if(action.equalsIgnoreCase("down")){
			if(!curCment.getVotedMode().equalsIgnoreCase("down")){
				jsonText = "{\"version\": \"1.0\", \"method\": \"comment_vote\", \"params\": ["+curCment.getCommentID()+", -1]}";
			}
		}else if(action.equalsIgnoreCase("reply")){
			if(commentsToken.containsKey(curCment.getCommentID())){
				openReplyForm(pos,commentsToken.get(curCment.getCommentID()));
			}else{
				httpLoader.getPage(currActivity,"https://www.ozbargain.com.au/ozbapi/comment/"+curCment.getCommentID()+"/replyform","reply_to_comment_"+pos);
			}
		}
		// For example, the tag "comment_vote_exec_up_3" carries both the action and the position
		// back to OzHttpPostLoaderJSONDone.
		if(!jsonText.isEmpty()) httpLoaderJSON.getPage(currActivity,"https://www.ozbargain.com.au/api/rpc","comment_vote_exec_"+action+"_"+pos,jsonText);
	}

	
    /**
     * A null token hides the reply bar. Otherwise the token is cached by comment ID, "@" plus the
     * author's name is shown, the position is remembered, and the editor takes focus and asks for
     * the soft keyboard.
     */
    private void openReplyForm(Integer pos,String token) {
    	Object_Comment curCment = commentItems.get(pos);
    	if(token!=null){
    		commentsToken.put(curCment.getCommentID(), token);
        	reply_to_container.setVisibility(View.VISIBLE);
    		TextView userName = reply_to_container.findViewById(R.id.reply_to_name);
    		userName.setText("@"+curCment.getUser());
    		replyToCommentId = pos;
    		EditText editText= mainLayout.findViewById(R.id.commentText);
    		editText.requestFocus();
    		InputMethodManager imm = (InputMethodManager) currActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    	}else{
        	reply_to_container.setVisibility(View.GONE);
    	}
    	
    	
	}
	/**
	 * Ignored when signed out. With no existing vote, the requested vote is sent. With any
	 * existing vote, either button asks for confirmation and then sends a revoke instead, so the
	 * requested direction is dropped.
	 */
	private void item_action(final String action){
    	if(!curr_user.isSignin()){
    		return;
    	}
    	if(curr_item.getVoteMode().isEmpty()){
    		item_vote_exec(action);
    	}else{
    		AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
    		builder.setMessage("Are you sure you want to revoke your vote? This action cannot be undone.")
    		       .setTitle("Remove vote");
    		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		          	item_vote_exec("revoke");
    		        	dialog.dismiss();
    		           }
    		       });
    		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		               dialog.cancel();
    		           }
    		       });

    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
	}
    
    /**
     * An up vote sends node_vote with [id, 1, false], a down vote with [id, -1, false], and a
     * revoke sends node_revoke_vote with [id, viewerId]. The tag "item_vote_exec_<action>" routes
     * the result back; any other action sends nothing.
     */
    private void item_vote_exec(String action) {
    	String jsonText = "";
		if(action.equalsIgnoreCase("up")){
			jsonText = "{\"version\": \"1.0\", \"method\": \"node_vote\", \"params\": ["+curr_item.getId()+", 1, false]}";
		}else if(action.equalsIgnoreCase("down")){
			jsonText = "{\"version\": \"1.0\", \"method\": \"node_vote\", \"params\": ["+curr_item.getId()+", -1, false]}";
		}else if(action.equalsIgnoreCase("revoke")){
			jsonText = "{\"version\": \"1.0\", \"method\": \"node_revoke_vote\", \"params\": ["+curr_item.getId()+", "+curr_item.getViewerId()+"]}";
		}
		if(!jsonText.isEmpty()) httpLoaderJSON.getPage(currActivity,"https://www.ozbargain.com.au/api/rpc","item_vote_exec_"+action,jsonText);
	}

	/**
	 * reason is the tag the request was sent with. The body is parsed twice: first for errmsg,
	 * then for the new pos and neg counts.
	 */
	public void OzHttpPostLoaderJSONDone(String result,
			String user, String reason) {

		if(reason.indexOf("item_vote_exec")>=0){
			
			Integer pos = -1;
			Integer neg = -1;
			String errmsg = "";
			try {
				JSONObject jObject = new JSONObject(result);
				// A result without "errmsg" leaves errmsg "" and is treated as success; a body
				// that is no RPC answer (an error page, or empty after a failed request) is an
				// error.
				errmsg = jObject.getJSONObject("result").optString("errmsg");  
			} catch (JSONException e) {
				Log.e("OzBargain","Cannot parse RPC JSON 1"+result+e.toString());
				errmsg = "Cannot vote. Please try again.";
			}
			if(!errmsg.isEmpty()){
				Helper_Tools.showAlert(currActivity,"Error", errmsg);
			}else{
				try {
					JSONObject jObject = new JSONObject(result);
					// If either count is missing, the exception is logged and the -1 defaults
					// remain, so only the icons change below.
					pos = jObject.getJSONObject("result").getInt("pos");  
					neg = jObject.getJSONObject("result").getInt("neg");  

				} catch (JSONException e) {
					Log.e("OzBargain","Cannot parse RPC JSON 2"+result+e.toString());
				}
				if(reason.equalsIgnoreCase("item_vote_exec_up")){
					curr_item.setVoteMode("up");
					VoteUpImg.setImageResource(R.drawable.thumb_up);
				}else if(reason.equalsIgnoreCase("item_vote_exec_down")){
					curr_item.setVoteMode("down");
		    		VoteDownImg.setImageResource(R.drawable.thumb_down);
				}else if(reason.equalsIgnoreCase("item_vote_exec_revoke")){
					curr_item.setVoteMode("");
		    		VoteUpImg.setImageResource(R.drawable.thumb_up_unselected);
		    		VoteDownImg.setImageResource(R.drawable.thumb_down_unselected);
				}

				// Counts are shown and stored only when both were read, and then the host is sent
				// "updateVotes".
				if(pos!=-1 && neg!=-1){
					VoteUp.setText(pos.toString());
			    	VoteDown.setText(neg.toString());
					curr_item.setVotedown(neg);
					curr_item.setVoteup(pos);
					callback.widget_description_onMessage("updateVotes", curr_item);
				}
		
				//must reset the page
				httpLoader.clearCache(isViewing);
			}
		}else if(reason.indexOf("comment_vote_exec_")>=0){
			// "comment_vote_exec_down_12" becomes "down_12", which splits into mode "down" and
			// position 12.
			String actionCommentPos = reason.replaceAll("comment_vote_exec_","");
			String[] actionComment = actionCommentPos.split("_",2);
			String mode = actionComment[0];
			Integer pos = Integer.parseInt(actionComment[1]);
			// The row is found by child index, so the rows in commentList are expected to sit at
			// the same indices as commentItems.
			View rowView = commentList.getChildAt(pos);
			Object_Comment curCment = commentItems.get(pos);
			Integer pos_comment = -1;
			Integer neg_comment = -1;
			String errmsg = "";
			try {
				JSONObject jObject = new JSONObject(result);
				errmsg = jObject.getJSONObject("result").optString("errmsg");  
			} catch (JSONException e) {
				Log.e("OzBargain","Cannot parse RPC JSON 3"+result+e.toString());
				errmsg = "Cannot vote. Please try again.";
			}
			if(!errmsg.isEmpty()){
				Helper_Tools.showAlert(currActivity,"Error", errmsg);
			}else{
				try {
					JSONObject jObject = new JSONObject(result);
					pos_comment = jObject.getJSONObject("result").getInt("pos");  
					neg_comment = jObject.getJSONObject("result").getInt("neg");  
				} catch (JSONException e) {
					Log.e("OzBargain","Cannot parse RPC JSON 4"+result+e.toString());
				}
				
				if(mode.equalsIgnoreCase("up")){
					curCment.setVotedMode("up");
				}else if(mode.equalsIgnoreCase("down")){
					curCment.setVotedMode("down");
				}else if(reason.equalsIgnoreCase("reply")){
					
				}
				TextView voteDown = rowView.findViewById(R.id.comment_down);
				TextView voteUp = rowView.findViewById(R.id.comment_up);

				// An up vote shows "Liked" and hides the down control; a down vote shows
				// "Disliked" and leaves the down control visible.
				if(!curCment.getVotedMode().isEmpty()){
					if(curCment.getVotedMode().equalsIgnoreCase("up")){
						voteUp.setTextColor(Color.parseColor("#333333"));
						voteUp.setText("Liked");
						voteDown.setVisibility(View.GONE);
					}else if(curCment.getVotedMode().equalsIgnoreCase("down")){
						voteDown.setTextColor(Color.parseColor("#333333"));
						voteDown.setText("Disliked");
						voteDown.setVisibility(View.VISIBLE);
					}
				}

				// Net score as text: pos 5 and neg 2 give "+3", 2 and 5 give "-3", and equal
				// counts give "0".
				if(pos_comment!=-1 && neg_comment!=-1){
					Integer vote = pos_comment-neg_comment;
					String voteString = (vote>0)?"+":"";
					voteString+=vote;
					curCment.setVotes(voteString);
				}
				
				TextView votes = rowView.findViewById(R.id.Votes);
				ImageView votePlus = rowView.findViewById(R.id.VoteUpImg);
				ImageView voteMinus = rowView.findViewById(R.id.VoteDownImg);
				votes.setText(curCment.getVotes());
				
				// "+3" shows the plus icon with "3", "-3" shows the minus icon with "3", and "0"
				// hides the score and both icons.
				if(curCment.getVotes().contains("+")){
					votePlus.setVisibility(View.VISIBLE);
					voteMinus.setVisibility(View.GONE);
					votes.setText(curCment.getVotes().replaceAll("\\+",""));
					votes.setVisibility(View.VISIBLE);
				} else if(curCment.getVotes().contains("-")){
					voteMinus.setVisibility(View.VISIBLE);
					votePlus.setVisibility(View.GONE);
					votes.setText(curCment.getVotes().replaceAll("\\-",""));
					votes.setVisibility(View.VISIBLE);
				}else{
					votePlus.setVisibility(View.GONE);
					voteMinus.setVisibility(View.GONE);
					votes.setVisibility(View.GONE);
				}
				
				//must clear cache of the current page
				httpLoader.clearCache(isViewing);
			}
		}
		
	}
	
	/**
	 * Does nothing for empty text. A top-level comment uses the item's reply token; a reply
	 * appends the target comment ID to the URL and uses the cached token. An empty token means
	 * nothing is posted. Otherwise a placeholder appears at once and the form is posted with tag
	 * "postComment".
	 */
	private void createComment(){

    	EditText editText= mainLayout.findViewById(R.id.commentText);
		String comment = editText.getText().toString();
    	if(comment.isEmpty()) return;
    	
    	
	    String url = "https://www.ozbargain.com.au/comment/reply/"+curr_item.getId();
		Map<String,Object> postParam = new LinkedHashMap<>();
		postParam.put("edit[comment]",comment);
		postParam.put("edit[notiname]","");
		postParam.put("edit[form_id]","comment_form");
		postParam.put("op","Post Comment");
		newTempComment = null;
		String token = "";
		if(replyToCommentId==-1){
			token = curr_item.getReplyToken();
		}else{
			url+="/"+commentItems.get(replyToCommentId).getCommentID();
			// The token was cached by openReplyForm, the same call that set replyToCommentId.
			token= commentsToken.get(commentItems.get(replyToCommentId).getCommentID());
		}
		if(!token.isEmpty()){
			postParam.put("edit[form_token]",token);
			newTempComment = new Object_Comment();
			newTempComment.setComment(comment);
			newTempComment.setPosttime("Now");
			newTempComment.setUser(curr_user.getUsername());
			newTempComment.setUserimg(curr_user.getUserImage());
			newTempComment.setUserId(curr_user.getUid());
			newTempComment.setTemp(true);
			if(replyToCommentId==-1){
				newTempComment.setLevel("level0");
				commentItems.add(newTempComment);
				arrayAdapter.addToDataSet(newTempComment);
				// A top-level placeholder goes to the end of the list, so the view scrolls to the
				// bottom to show it.
				ScrollViewDescription.fullScroll(View.FOCUS_DOWN);
			}else{
				// A reply goes one level deeper than its target, capped at level4: a level2 target
				// gives level3, and a level4 target stays level4; an unrecognised level gives
				// level0.
				String levelOfDestinationComment = commentItems.get(replyToCommentId).getLevel();
				String levelOfMine="level0";
				if(levelOfDestinationComment.equalsIgnoreCase("level0")){
					levelOfMine="level1";
				}else if(levelOfDestinationComment.equalsIgnoreCase("level1")){
					levelOfMine="level2";
				}else if(levelOfDestinationComment.equalsIgnoreCase("level2")){
					levelOfMine="level3";
				}else if(levelOfDestinationComment.equalsIgnoreCase("level3")){
					levelOfMine="level4";
				}else if(levelOfDestinationComment.equalsIgnoreCase("level4")){
					levelOfMine="level4";
				}
				newTempComment.setLevel(levelOfMine);
				// The placeholder is inserted directly after the target, then the adapter is given
				// the list again and redrawn.
				commentItems.add(replyToCommentId+1,newTempComment);
				arrayAdapter.setItems(commentItems);
				reRenderCommentList("createComment");
			}
			
			httpLoaderPost.getPage(currActivity, url, "postComment",postParam);
		}
    }


	/**
	 * Whatever the result, a finished comment post clears the editor and the reply state; the
	 * response body is not inspected.
	 */
	@Override
	public void OzHttpPostLoaderDone(String result, String url, String reason) {
		if(reason.equalsIgnoreCase("postComment")){
			cancelReplyComment();
		}
	}
	

	/**
	 * Empties and unfocuses the editor, clears the reply target and hides the reply bar, then
	 * tells the adapter to drop its own reply state.
	 */
	private void cancelReplyComment(){
		EditText editText= mainLayout.findViewById(R.id.commentText);
		editText.setText("");
		editText.clearFocus();
		replyToCommentId= -1;
		reply_to_container.setVisibility(View.GONE);
		arrayAdapter.cancelReply();
	}
	
	/**
	 * Ignored when no page is loaded, there are no comments, the last page has been reached, or a
	 * load is running. For example, pgG 2 requests curr_url + "?page=2" with tag
	 * "loadExtraComments".
	 */
	protected void loadCommentPage(int pgG) {	
		if(curr_url.isEmpty() || commentItems.size()<=0 || noNextPage || isLoading){
			return;
		}
		pg = pgG;
		pageCommentSelector1.setSelection(pg);
		pageCommentSelector2.setSelection(pg);
    	isLoading = true;
		httpLoader.getPage(currActivity ,curr_url+"?page="+pg,"loadExtraComments");

	}

}
