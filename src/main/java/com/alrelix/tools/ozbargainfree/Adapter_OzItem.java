/*
 * Binds each list item to a row view, showing either a blocked-user notice, an ad slot, or one of
 * several deal layouts picked by the item's view mode string. getView inflates the outer row,
 * hides every section and then fills and reveals one. For ordinary items it builds the full,
 * compact, mini or notification, and full-description variants through genRowView, genRowViewMini
 * and genRowViewNotification, and attaches them all before showing the matching section. User
 * actions on a row (open, comments, bookmark, remove, unblock, options) go to an optional
 * callback, which every listener checks for null first. truncateAtWhitespace shortens previews at
 * a word boundary.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class Adapter_OzItem extends ArrayAdapter<Object_OzItem> {
	/**
	 * The same list handed to the superclass; getView reads items by position from it directly, so
	 * changes made to it are seen the next time a row is built.
	 */
	private final ArrayList<Object_OzItem> items;
	private final LayoutInflater vi;
	private final Activity context;

	public Adapter_OzItem(Activity context, ArrayList<Object_OzItem> items,
			String itemType) {
		super(context, 0, items);

		this.context = context;
		this.items = items;
		this.itemType = itemType;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * One drawable manager shared by every row this adapter builds; each remote image is requested
	 * through fetchDrawableOnThread with its URL and the target ImageView.
	 */
	private final Helper_DrawableManager drawsmanager = new Helper_DrawableManager();
	private final String itemType;

	/**
	 * Fills the notification row: title, poster, post date, and an image chosen in the order deal
	 * image, then poster image, then placeholder. Tapping the row opens the description; tapping
	 * the remove icon reports the item and hides this row at once, without changing the items list
	 * here.
	 */
	private View genRowViewNotification(final View v1, final Object_OzItem p) {
		final TextView comment2 = v1.findViewById(R.id.BigText2);
		final TextView user2 = v1.findViewById(R.id.User2);
		final ImageView imguser2 = v1.findViewById(R.id.UserImg2);
		final TextView expire2 = v1.findViewById(R.id.Expire2);

		comment2.setText(p.getBigtitle());
		user2.setText(p.getPoster() + " ");

		// load the image here
		if (p.getImage().length() > 0) {
			drawsmanager.fetchDrawableOnThread(p.getImage(), imguser2);
		} else if (p.getPosterImg().length() > 0) {
			drawsmanager.fetchDrawableOnThread(p.getPosterImg(), imguser2);
		} else {
			// In the placeholder case the image view is forced to 50 by 50 dp, converted to pixels
			// for this device, so the placeholder keeps a fixed size.
			final LayoutParams params = imguser2.getLayoutParams();
			imguser2.setImageResource(R.drawable.coming);
			params.height = Helper_Tools.convertDpToPx(context, 50);
			params.width = Helper_Tools.convertDpToPx(context, 50);
			imguser2.setLayoutParams(params);
		}

		expire2.setText(p.getPostdate());

		v1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// show dialog on the data for the deal
				if (callback != null) {
					callback.viewDescription(p);
				}
			}
		});

		// set button operation
		final ImageView btnDel = v1.findViewById(R.id.removeNotification);
		btnDel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// remove item from the list
				if (callback != null) {
					callback.removeNotificationItem(p);
				}
				// Hidden locally even when no callback is set, so the row disappears whatever the
				// listener does.
				v1.setVisibility(View.GONE);
			}
		});

		return v1;
	}

	/**
	 * Uses the same title, poster and image rules as the notification row, but shows expiry
	 * instead of post date and has no remove button.
	 */
	private View genRowViewMini(final View v1, final Object_OzItem p) {
		final TextView comment2 = v1.findViewById(R.id.BigText2);
		final TextView user2 = v1.findViewById(R.id.User2);
		final ImageView imguser2 = v1.findViewById(R.id.UserImg2);
		final TextView expire2 = v1.findViewById(R.id.Expire2);

		comment2.setText(p.getBigtitle());
		user2.setText(p.getPoster() + " ");

		// load the image here
		if (p.getImage().length() > 0) {
			drawsmanager.fetchDrawableOnThread(p.getImage(), imguser2);
		} else if (p.getPosterImg().length() > 0) {
			drawsmanager.fetchDrawableOnThread(p.getPosterImg(), imguser2);
		} else {
			final LayoutParams params = imguser2.getLayoutParams();
			imguser2.setImageResource(R.drawable.coming);
			params.height = Helper_Tools.convertDpToPx(context, 50);
			params.width = Helper_Tools.convertDpToPx(context, 50);
			imguser2.setLayoutParams(params);
		}

		// Expired items read "expired" on the expiry background with 5dp side padding and dark
		// text; otherwise the expiry date is shown if there is one, and the label is removed from
		// the layout if not.
		if (p.isExpire()) {
			expire2.setText("expired");
			expire2.setBackgroundResource(R.drawable.backexpire);
			expire2.setPadding(Helper_Tools.convertDpToPx(getContext(), 5), 0,
					Helper_Tools.convertDpToPx(getContext(), 5), 0);
			expire2.setTextColor(Color
					.parseColor("#333333"));
		} else {
			if (p.getExpiredate().length() > 0) {
				expire2.setText(p.getExpiredate());
			} else {
				// remove this from textview
				expire2.setVisibility(View.GONE);
			}
		}

		v1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// show dialog on the data for the deal
				if (callback != null) {
					callback.viewDescription(p);
				}
			}
		});
		return v1;
	}

	private static final int MINIMUM_SUPPORTED_LENGTH = 4;

	/**
	 * Returns input unchanged when it fits, otherwise a prefix cut at whitespace plus "...". It
	 * scans backward from index length-1 down to just above length/4, then forward from length up
	 * to below 1.5×length, and falls back to a hard cut at length. Example: "hello world foo" with
	 * length 8 gives minAllowed 2 and maxAllowed 12; the backward scan from index 7 finds the
	 * space at 5, giving "hello...". The result can exceed length by the three ellipsis
	 * characters, plus up to length/2 more when the forward scan is used.
	 */
	public static String truncateAtWhitespace(final String input,
			final int length) {
		// Checked before the fits-already shortcut, so a length under 4 throws even when input is
		// shorter; input must be non-null since its length is read.
		if (length < MINIMUM_SUPPORTED_LENGTH) {
			throw new IllegalArgumentException(
					"Requested length too short (must be "
							+ MINIMUM_SUPPORTED_LENGTH + " or greated)");
		}
		int cutPoint;
		if (input.length() <= length) {
			return input;
		}
		final int minAllowed = length / 4;
		final int maxAllowed = length + length / 2;
		// cut at the last whitespace before the limit
		cutPoint = length - 1;
		// The lower bound keeps a very early space from producing a tiny preview; with length 200
		// the backward scan covers indices 199 down to 51.
		while (cutPoint > minAllowed) {
			if (Character.isWhitespace(input.charAt(cutPoint))) {
				return input.substring(0, cutPoint) + "...";
			}
			cutPoint--;
		}
		// otherwise cut at the first whitespace after the limit
		cutPoint = length;
		// The bound on input.length() keeps charAt in range when the text ends before maxAllowed.
		while (cutPoint < maxAllowed && cutPoint < input.length()) {
			if (Character.isWhitespace(input.charAt(cutPoint))) {
				return input.substring(0, cutPoint) + "...";
			}
			cutPoint++;
		}
		// default -- just cut at absolute limit.
		return input.substring(0, length) + "...";
	}

	/**
	 * Fills one of the three detailed layouts (full, compact, full description) from the item and
	 * wires its buttons. fullDescription switches the preview from a 200-character plain cut of
	 * the quick text to HTML rendering of the full text, falling back to the quick text when the
	 * full text is empty, and lets an expired item show its expiry date. Views null-checked below
	 * are ones a layout may lack, since findViewById returns null for an id not in the inflated
	 * tree; the others are relied on to exist.
	 */
	private View genRowView(final View v1, final Object_OzItem p,
			final Boolean fullDescription, final Activity activity) {
		final TextView comment = v1.findViewById(R.id.BigText);
		final TextView user = v1.findViewById(R.id.User);
		final ImageView imguser = v1.findViewById(R.id.UserImg);
		final TextView datetime = v1.findViewById(R.id.PostDate);
		final TextView comment2 = v1.findViewById(R.id.Cmnt);
		final TextView coupon = v1.findViewById(R.id.Coupon);
		final TextView expire = v1.findViewById(R.id.Expire);
		final TextView prview = v1.findViewById(R.id.SmallText);
		final ImageView icon = v1.findViewById(R.id.Icon);
		final TextView votecount = v1.findViewById(R.id.VoteUp);
		final TextView votecountdown = v1.findViewById(R.id.VoteDown);
		final ImageView votecountimg = v1.findViewById(R.id.VoteUpImg);
		final ImageView votecountimgdown = v1.findViewById(R.id.VoteDownImg);

		user.setText(p.getPoster() + " ");
		datetime.setText(p.getPostdate() + " ");
		final TextView labelComment = v1.findViewById(R.id.commentLabel);

		if (fullDescription) {
			if (p.getFulldes().isEmpty()) {
				prview.setText(Html.fromHtml(p.getQuickdes()));
			} else {
				prview.setText(Html.fromHtml(p.getFulldes()));
			}
		} else {
			prview.setText(truncateAtWhitespace(p.getQuickdes(), 200));
		}

		final TextView toggleBookmark = v1.findViewById(R.id.toggleBookmark);
		// Label and icon start from the item's current bookmark state and are flipped by the click
		// handler further down, which uses the same two text and icon pairs.
		if (p.isBookmarked()) {
			toggleBookmark.setText("Saved");
			final Drawable drawable = getContext().getResources().getDrawable(
					R.drawable.ic_bookmark_grey_filled);
			toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable,
					null, null, null);
		} else {
			toggleBookmark.setText("Save");
			final Drawable drawable = getContext().getResources().getDrawable(
					R.drawable.ic_bookmark_grey);
			toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(drawable,
					null, null, null);
		}

		// The poster avatar is fetched when a URL is present; otherwise the placeholder is set and
		// the existing layout params are reapplied unchanged.
		if (p.getPosterImg().length() > 0) {
			// load the image here
			drawsmanager.fetchDrawableOnThread(p.getPosterImg(), imguser);
		} else {
			final LayoutParams params = imguser.getLayoutParams();
			imguser.setImageResource(R.drawable.coming);
			imguser.setLayoutParams(params);
		}

		// Only a fetched deal image gets a click listener that opens the description; the
		// placeholder stays inert.
		if (p.getImage().length() > 0) {
			// load the image here
			drawsmanager.fetchDrawableOnThread(p.getImage(), icon);

			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (callback != null) {
						callback.viewDescription(p);
					}
				}
			});
		} else {
			final LayoutParams params = icon.getLayoutParams();
			icon.setImageResource(R.drawable.coming);
			icon.setLayoutParams(params);
		}

		// A coupon code makes the label tappable to copy the code to the clipboard and show a
		// notice; with no code the label is removed.
		if (p.getCcode().length() > 0) {
			coupon.setText(p.getCcode());
			coupon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					Helper_Tools.copyToClipboard(activity, "Coupon", p.getCcode());
					Helper_Tools.notice("Coupon code copied to clipboard", activity);
				}
			});
		} else {
			coupon.setVisibility(View.GONE);
		}

		// In full-description mode an expired item shows its expiry date when known and "expired"
		// only when the date is empty; other modes always show "expired". Either way the expiry
		// background and 5dp side padding mark it.
		if (p.isExpire()) {
			if (fullDescription) {
				if (p.getExpiredate().isEmpty()) {
					expire.setText("expired");
				} else {
					expire.setText(p.getExpiredate());
				}
			} else {
				expire.setText("expired");
			}
			expire.setBackgroundResource(R.drawable.backexpire);
			expire.setPadding(Helper_Tools.convertDpToPx(getContext(), 5), 0,
					Helper_Tools.convertDpToPx(getContext(), 5), 0);
		} else {
			if (p.getExpiredate().length() > 0) {
				expire.setText(p.getExpiredate());
			} else {
				// remove this from textview
				expire.setVisibility(View.GONE);
			}
		}

		// Up-votes appear only when above zero, while down-votes below appear at zero too and are
		// hidden only for a negative count.
		if (p.getVoteup() > 0) {
			votecount.setVisibility(View.VISIBLE);
			votecount.setText(Integer.toString(p.getVoteup()));
			votecountimg.setVisibility(View.VISIBLE);
		} else {
			votecount.setVisibility(View.GONE);
			votecountimg.setVisibility(View.GONE);
		}

		if (votecountdown != null) {
			if (p.getVotedown() >= 0) {
				votecountdown.setVisibility(View.VISIBLE);
				votecountdown.setText(Integer.toString(p.getVotedown()));
				votecountimgdown.setVisibility(View.VISIBLE);
			} else {
				votecountdown.setVisibility(View.GONE);
				votecountimgdown.setVisibility(View.GONE);
			}
		}

		// The count text is set whenever it is non-empty, even "0"; the clickable label appears
		// only for a non-empty count other than "0", as "Comments (n)".
		if (p.getComments_count().length() > 0) {
			comment2.setText(p.getComments_count());
			if (p.getComments_count().equalsIgnoreCase("0")) {
				labelComment.setVisibility(View.GONE);
			} else {
				labelComment.setText("Comments (" + p.getComments_count()
						+ ")");
			}
		} else {
			labelComment.setVisibility(View.GONE);
		}

		comment.setText(p.getBigtitle());

		final TextView shareButton = v1.findViewById(R.id.shareButton);
		if (shareButton != null) {
			// The share text joins the title, the deal link and a bracket-and-parenthesis link to
			// the item's view page; it is built once at bind time and captured by the listener.
			final String text = p.getBigtitle() + "\n\nLink: "
					+ p.getLinkdeal() + "\n\n[Sent via OzBargain PLUS on Android]("
					+ p.getLinkview() + ")";

			shareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this deal");
					context.startActivity(Intent.createChooser(sendIntent, "Share using"));
				}
			});
		}

		// set bookmark status
		toggleBookmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The item object itself is flipped, so a later rebind of this row reads the new
				// state; the callback is told the new value only after the label and icon have
				// changed.
				p.setBookmarked(!p.isBookmarked());
				if (p.isBookmarked()) {
					toggleBookmark.setText("Saved");
					final Drawable drawable = getContext()
							.getResources()
							.getDrawable(R.drawable.ic_bookmark_grey_filled);
					toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(
							drawable, null, null, null);
				} else {
					toggleBookmark.setText("Save");
					final Drawable drawable = getContext().getResources()
							.getDrawable(R.drawable.ic_bookmark_grey);
					toggleBookmark.setCompoundDrawablesWithIntrinsicBounds(
							drawable, null, null, null);
				}

				if (callback != null) {
					callback.setBookmarkStatus(p, p.isBookmarked());
				}
			}
		});

		labelComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (callback != null) {
					callback.viewComments(p);
				}
			}
		});

		// A tap opens the description, and a long press passes the deal link to
		// Helper_Tools.openWebUrl; returning true consumes the long press so no tap follows it.
		final LinearLayout clickOpenFull = v1.findViewById(R.id.clickOpenFull);
		clickOpenFull.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (callback != null) {
					callback.viewDescription(p);
				}
			}
		});

		// long press opens the deal link
		clickOpenFull.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				Helper_Tools.openWebUrl(context, p.getLinkdeal());
				return true;
			}
		});

		final TextView openFull = v1.findViewById(R.id.openFull);
		if (openFull != null) {
			openFull.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Helper_Tools.openWebUrl(context, p.getLinkdeal());
				}
			});
		}

		final ImageView moreOptions = v1.findViewById(R.id.moreOptions);
		if (moreOptions != null) {
			moreOptions.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (callback != null) {
						callback.viewOptions(p);
					}
				}
			});
		}

		return v1;
	}

	/**
	 * Actions a row can ask its host to perform; each method gets the item the row was built for,
	 * except unblockUser, which gets the poster name.
	 */
	public interface OzItemAdapterCallback {
		void viewDescription(Object_OzItem p);

		void removeNotificationItem(Object_OzItem p);

		void viewComments(Object_OzItem p);

		void setBookmarkStatus(Object_OzItem p, Boolean status);

		void unblockUser(String userName);

		void viewOptions(Object_OzItem p);
	}

	/**
	 * Null until setCallback is called; every listener checks it, so taps only update the row
	 * itself when none is set.
	 */
	private OzItemAdapterCallback callback;
	/**
	 * Read only in getView, so a change affects rows built afterwards; nothing here refreshes rows
	 * already on screen.
	 */
	private boolean showExpired = true;

	public void setCallback(
			final OzItemAdapterCallback callback) {
		this.callback = callback;
	}

	public boolean isShowExpired() {
		return showExpired;
	}

	public void setShowExpired(final boolean showExpired) {
		this.showExpired = showExpired;
	}

	/**
	 * No position is enabled, so the list never treats a row as selectable or clickable; all
	 * interaction comes from the listeners attached to views inside the row.
	 */
	@Override
	public boolean isEnabled(final int position) {
		return false;
	}

	/**
	 * Builds a fresh row from R.layout.ozitem on each call; convertView is returned only when the
	 * item is null or fetching it throws, for example for a position outside the list. Any
	 * exception while filling the row is swallowed and the partly filled row is returned.
	 */
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		final Object_OzItem p;
		View v1; // create a new view of my layout and inflate it in the row

		try {
			p = items.get(position);
			if (p != null) {
				v1 = vi.inflate(R.layout.ozitem, null);
			} else {
				return convertView;
			}
		} catch (Exception notused) {
			return convertView;
		}

		try {
			// hide expired items when they are not to be shown
			if (!showExpired) {
				if (p.isExpire()) {
					v1.setVisibility(View.GONE);
					return v1;
				}
			}

			// set the layout here
			v1.findViewById(R.id.layout_full).setVisibility(View.GONE);
			v1.findViewById(R.id.layout_fulldes).setVisibility(View.GONE);
			v1.findViewById(R.id.layout_mini).setVisibility(View.GONE);
			v1.findViewById(R.id.layout_default).setVisibility(View.GONE);
			v1.findViewById(R.id.layout_blocked).setVisibility(View.GONE);
			// ads...
			v1.findViewById(R.id.layout_ad).setVisibility(View.GONE);

			// The blocked-user check comes first, so a blocked poster's item shows the notice even
			// if it is also marked as an ad.
			if (p.isFromBlockedUser()) {
				// show blocked ui
				v1.findViewById(R.id.layout_blocked).setVisibility(
						View.VISIBLE);
				final LinearLayout listHolder = v1.findViewById(R.id.itemContainer_blocked);
				final View row = vi.inflate(R.layout.ozitem_blocked, null);
				listHolder.addView(row);

				final TextView blockedMessage = v1.findViewById(R.id.blockUserMsg);
				blockedMessage.setText("Hidden deal from blocked user \""
						+ p.getPoster() + "\"");

				final TextView unblockUser = v1.findViewById(R.id.unblockUser);
				unblockUser.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (callback != null) {
							callback.unblockUser(p.getPoster());
						}
					}
				});
			} else if (p.isAd()) {
				v1.findViewById(R.id.layout_ad).setVisibility(View.VISIBLE);

				final LinearLayout listHolder = v1.findViewById(R.id.itemContainer_ads);
				// The ad container is filled by Helper_Tools.showAds using the hosting activity.
				Helper_Tools.showAds(listHolder, context);
			} else {
				final LinearLayout listHolder1 = v1.findViewById(R.id.itemFull);
				final LinearLayout listHolder2 = v1.findViewById(R.id.itemMini);
				final LinearLayout listHolder3 = v1.findViewById(R.id.itemDefault);
				final LinearLayout listHolder4 = v1.findViewById(R.id.itemFullDes);

				// add each view here
				final View row1 = vi.inflate(R.layout.ozitem_full, null);
				// All variants are inflated and bound even though only one section is shown; for
				// view mode "notification" the notification row goes into the mini holder in place
				// of the mini row.
				final View row2 = vi.inflate(R.layout.ozitem_mini, null);
				final View row3 = vi.inflate(R.layout.ozitem_compact, null);
				final View row4 = vi.inflate(R.layout.ozitem_fulldes, null);

				final View view1 = genRowView(row1, p, false, context);
				final View view2 = genRowView(row3, p, false, context);
				final View view3 = genRowViewMini(row2, p);
				final View view4 = genRowView(row4, p, true, context);

				final View view5 = vi.inflate(R.layout.ozitem_notification,
						null);
				final View view6 = genRowViewNotification(view5, p);

				listHolder1.addView(view1);

				if (p.getViewMode().equalsIgnoreCase("notification")) {
					listHolder2.addView(view6);
				} else {
					listHolder2.addView(view3);
				}

				listHolder3.addView(view2);
				listHolder4.addView(view4);

				final LinearLayout listType1 = v1.findViewById(R.id.layout_full);
				final LinearLayout listType2 = v1.findViewById(R.id.layout_default);
				final LinearLayout listType3 = v1.findViewById(R.id.layout_mini);
				final LinearLayout listType4 = v1.findViewById(R.id.layout_fulldes);

				if (p.getViewMode().equalsIgnoreCase("mini")
						|| p.getViewMode()
								.equalsIgnoreCase("notification")) {
					// View mode is compared ignoring case: "mini" and "notification" show the mini
					// section, "compact" the default section, "fulldes" the full-description
					// section, and any other value the full section.
					listType3.setVisibility(View.VISIBLE);
				} else if (p.getViewMode().equalsIgnoreCase("compact")) {
					listType2.setVisibility(View.VISIBLE);
				} else if (p.getViewMode().equalsIgnoreCase("fulldes")) {
					listType4.setVisibility(View.VISIBLE);
				} else {
					listType1.setVisibility(View.VISIBLE);
				}
			}

			// smaller bottom padding for the mini and notification modes
			if (p.getViewMode().equalsIgnoreCase("mini")
					|| p.getViewMode().equalsIgnoreCase("notification")) {
				// Reached for blocked and ad rows as well as deal rows, since the choice depends
				// only on view mode: 2dp bottom padding here, 5dp otherwise.
				v1.findViewById(R.id.itemContainer).setPadding(0, 0, 0,
						Helper_Tools.convertDpToPx(context, 2));
			} else {
				v1.findViewById(R.id.itemContainer).setPadding(0, 0, 0,
						Helper_Tools.convertDpToPx(context, 5));
			}

		} catch (Exception notused) {
			// A failure during binding, such as a null view mode or a view id the layout lacks,
			// returns the row as far as it was filled.
			return v1;
		}

		return v1;
	}
}
