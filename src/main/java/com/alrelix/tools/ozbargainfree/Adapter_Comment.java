/*
 * Renders comments as rows in a plain LinearLayout: getView inflates one row per Object_Comment,
 * shows nesting through the spacer views and starts replies collapsed or hidden, and the add
 * methods append rows in the same order as items, so a row's index in the container matches its
 * item's position. setItems and both addToDataSet methods skip any comment whose non-empty ID is
 * already in renderedIds. Tapping a row's intro text expands that row and reveals the deeper
 * replies below it. Link taps, and vote and reply taps from a signed-in user, are passed to the
 * CommentAdapterCallback.
 */
package com.alrelix.tools.ozbargainfree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class Adapter_Comment {
    private final Activity context;
    private Object_User curr_user;
    private ArrayList<Object_Comment> items;
    private final LayoutInflater vi;
    private LinearLayout container = null;
    private CommentAdapterCallback callback = null;
    /**
     * setTag keys. TAG_ACTION_POSITION holds the row position on the up, down and reply buttons,
     * and TAG_INTRO_POSITION holds it on the intro text used to expand threads.
     */
    private final int TAG_ACTION_POSITION = Helper_Tools.genKeyId();
    private final int TAG_INTRO_POSITION = Helper_Tools.genKeyId();
    private final Helper_DrawableManager drawsmanager = new Helper_DrawableManager();
    /**
     * IDs of the comments taken in by setItems or addToDataSet, used to skip duplicates. Empty IDs
     * are added to the list too, but the isEmpty check lets every comment with an empty ID through
     * regardless.
     */
    private ArrayList<String> renderedIds = new ArrayList<>();

    public void setCurr_user(Object_User curr_user) {
        this.curr_user = curr_user;
    }

    public Object_User getCurr_user() {
        return this.curr_user;
    }

    /**
     * Only the reference to items is kept, so setItems and addToDataSet clear and refill the
     * caller's list as well.
     */
    public Adapter_Comment(Activity context, ArrayList<Object_Comment> items, Object_User curr_user, LinearLayout container) {
        this.context = context;
        this.items = items;
        this.vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.curr_user = curr_user;
        this.container = container;
    }

    /**
     * Rebuilds items without touching the container; rows change only when notifyDataSetChanged
     * runs. renderedIds is cleared first, so duplicates are dropped within the new list: IDs "a",
     * "a", "", "" keep "a", "" and "".
     */
    public void setItems(ArrayList<Object_Comment> list) {
        this.items.clear();
        this.renderedIds.clear();
        Iterator<Object_Comment> it = list.iterator();
        while (it.hasNext()) {
            Object_Comment comment = it.next();
            String commentID = comment.getCommentID();
            if (commentID.isEmpty() || !this.renderedIds.contains(commentID)) {
                this.renderedIds.add(commentID);
                this.items.add(comment);
            }
        }
    }

    /**
     * Level 1 shows space1 and level 2 or more shows space2; level 0 or less hides the outer
     * spacer. A collapsed row shows its intro in place of the main text, and at level 2 or more it
     * shows space1 beside space2. The final setVisibility undoes the GONE that getView gives
     * deeper replies.
     */
    private void expandComments(View view, int level, boolean collapsed) {
        LinearLayout space = view.findViewById(R.id.space);
        LinearLayout space1 = view.findViewById(R.id.space1);
        LinearLayout space2 = view.findViewById(R.id.space2);
        RelativeLayout introText = view.findViewById(R.id.introText);
        RelativeLayout mainText = view.findViewById(R.id.mainText);
        if (level == 1) {
            space.setVisibility(View.VISIBLE);
            space1.setVisibility(View.VISIBLE);
            space2.setVisibility(View.GONE);
        } else if (level > 1) {
            space.setVisibility(View.VISIBLE);
            space2.setVisibility(View.VISIBLE);
            space1.setVisibility(View.GONE);
        } else {
            space.setVisibility(View.GONE);
        }
        if (collapsed) {
            introText.setVisibility(View.VISIBLE);
            mainText.setVisibility(View.GONE);
            if (level > 1) {
                space1.setVisibility(View.VISIBLE);
            }
        } else {
            introText.setVisibility(View.GONE);
            mainText.setVisibility(View.VISIBLE);
        }
        view.setVisibility(View.VISIBLE);
    }

    public View getView(Integer position, Object_Comment comment) {
        // attachToRoot is false, so the caller adds the row itself. A null comment returns the
        // bare inflated layout.
        View rowView = this.vi.inflate(R.layout.object_comment, this.container, false);
        if (comment != null) {
            // Any exception during setup is swallowed, and the partly filled row is still returned
            // and added.
            try {
                ImageView iconView = rowView.findViewById(R.id.Icon);
                ImageView iconView2 = rowView.findViewById(R.id.Icon2);
                TextView userText = rowView.findViewById(R.id.User);
                TextView commentText = rowView.findViewById(R.id.Comment);
                TextView posttimeText = rowView.findViewById(R.id.Posttime);
                TextView votesText = rowView.findViewById(R.id.Votes);
                ImageView voteUpImg = rowView.findViewById(R.id.VoteUpImg);
                ImageView voteDownImg = rowView.findViewById(R.id.VoteDownImg);
                TextView introMsgText = rowView.findViewById(R.id.introText_msg);
                ((TextView) rowView.findViewById(R.id.introText_author)).setText(comment.getUser());
                // The avatar is fetched only for a non-empty image URL, into both the intro and
                // the main icon.
                if (comment.getUserimg().length() > 0) {
                    this.drawsmanager.fetchDrawableOnThread(comment.getUserimg(), iconView);
                    this.drawsmanager.fetchDrawableOnThread(comment.getUserimg(), iconView2);
                }
                String level = comment.getLevel();
                LinearLayout space = rowView.findViewById(R.id.space);
                LinearLayout space1 = rowView.findViewById(R.id.space1);
                LinearLayout space2 = rowView.findViewById(R.id.space2);
                RelativeLayout introText = rowView.findViewById(R.id.introText);
                RelativeLayout mainText = rowView.findViewById(R.id.mainText);
                // Level1 rows start collapsed, with intro shown and main text hidden. Other level
                // values keep the layout's default visibility.
                if (level.equalsIgnoreCase("level1")) {
                    space.setVisibility(View.VISIBLE);
                    space1.setVisibility(View.VISIBLE);
                    space2.setVisibility(View.GONE);
                    introText.setVisibility(View.VISIBLE);
                    mainText.setVisibility(View.GONE);
                }
                // Deeper replies stay hidden until a tap on an ancestor's intro runs
                // expandComments on them.
                if (level.equalsIgnoreCase("level2") || level.equalsIgnoreCase("level3") || level.equalsIgnoreCase("level4")) {
                    rowView.setVisibility(View.GONE);
                }
                userText.setText(comment.getUser());
                // Paragraph tags become double breaks and one break is appended. The removal below
                // then drops the run left at the end, e.g. "<p>a</p>" becomes "a<br><br><br>",
                // then "a"; runs inside the text stay.
                String html = comment.getComment().replaceAll("<p>", "").replaceAll("</p>", "<br><br>") + "<br>";
                setTextViewHTML(commentText, html.replaceAll("<br><br><br>$", ""));
                // The intro is taken from html before the trailing breaks are removed; trim drops
                // them. A 60-character text becomes its first 50 characters plus "...", 53 in all.
                String intro = Html.fromHtml(html).toString().trim();
                if (intro.length() > 50) {
                    intro = intro.substring(0, 50) + "...";
                }
                introMsgText.setText(intro);
                posttimeText.setText(" " + comment.getPosttime().replaceAll("on ", ""));
                votesText.setText(comment.getVotes());
                // A "+" shows the up icon and every "+" is stripped, so "+3" shows "3"; "-2" shows
                // the down icon and "2". Text with neither sign, such as "0", hides the count.
                if (comment.getVotes().contains("+")) {
                    voteUpImg.setVisibility(View.VISIBLE);
                    votesText.setText(comment.getVotes().replaceAll("\\+", ""));
                } else if (comment.getVotes().contains("-")) {
                    voteDownImg.setVisibility(View.VISIBLE);
                    votesText.setText(comment.getVotes().replaceAll("\\-", ""));
                } else {
                    votesText.setVisibility(View.GONE);
                }
                rowView.setBackgroundResource(R.drawable.comment_green);
                RelativeLayout commentAction = rowView.findViewById(R.id.comment_action);
                final TextView upText = rowView.findViewById(R.id.comment_up);
                final TextView downText = rowView.findViewById(R.id.comment_down);
                final TextView replyText = rowView.findViewById(R.id.comment_reply);
                // Each button carries its row position, which the click listeners read at tap time
                // and pass on through comment_action.
                upText.setTag(this.TAG_ACTION_POSITION, position);
                downText.setTag(this.TAG_ACTION_POSITION, position);
                replyText.setTag(this.TAG_ACTION_POSITION, position);
                if (commentAction != null) {
                    // Actions are hidden when there is no user, the user is not signed in, or the
                    // comment is temporary.
                    if (this.curr_user == null || !this.curr_user.isSignin() || comment.getTemp()) {
                        commentAction.setVisibility(View.GONE);
                    } else {
                        commentAction.setVisibility(View.VISIBLE);
                    }
                }
                // "up" greys and relabels the up button and hides down; "down" greys and relabels
                // down. Any other non-empty value changes nothing.
                if (!comment.getVotedMode().isEmpty()) {
                    if (comment.getVotedMode().equalsIgnoreCase("up")) {
                        upText.setTextColor(Color.parseColor("#333333"));
                        upText.setText("Liked");
                        downText.setVisibility(View.GONE);
                    } else if (comment.getVotedMode().equalsIgnoreCase("down")) {
                        downText.setTextColor(Color.parseColor("#333333"));
                        downText.setText("Disliked");
                        downText.setVisibility(View.VISIBLE);
                    }
                }
                // The text is greyed at once, even when comment_action then drops the tap.
                // cancelReply resets the reply colour.
                upText.setOnClickListener(v -> {
                    upText.setTextColor(Color.parseColor("#333333"));
                    comment_action("up", (Integer) v.getTag(this.TAG_ACTION_POSITION));
                });
                downText.setOnClickListener(v -> {
                    downText.setTextColor(Color.parseColor("#333333"));
                    comment_action("down", (Integer) v.getTag(this.TAG_ACTION_POSITION));
                });
                replyText.setOnClickListener(v -> {
                    replyText.setTextColor(Color.parseColor("#333333"));
                    comment_action("reply", (Integer) v.getTag(this.TAG_ACTION_POSITION));
                });
                // The author ID is matched ignoring case; with no current user no row is the
                // user's own.
                if (this.curr_user != null && this.curr_user.getUid().equalsIgnoreCase(comment.getUserId())) {
                    rowView.findViewById(R.id.CmntContainer).setBackgroundResource(R.drawable.background_organge3);
                }
                introMsgText.setTag(this.TAG_INTRO_POSITION, position);
                // Expands the tapped comment and shows its deeper replies collapsed
                introMsgText.setOnClickListener(v -> {
                    // Walks the container from the tapped row and relies on child i holding item
                    // i. The tapped row is expanded, and each deeper row after it is shown
                    // collapsed. The walk stops at the next row of the same level or at a
                    // shallower one. For levels 1, 2, 3, 1, tapping row 0 expands it, shows rows 1
                    // and 2 collapsed, and stops at row 3. Levels of 0 or less do nothing, and
                    // errors such as an index past items are ignored.
                    int tappedPosition = (Integer) v.getTag(this.TAG_INTRO_POSITION);
                    try {
                        int levelInt = this.items.get(tappedPosition).getLevelInt();
                        if (levelInt > 0) {
                            for (int i = tappedPosition; i < this.container.getChildCount(); i++) {
                                View childRow = this.container.getChildAt(i);
                                TextView childMsgText = childRow.findViewById(R.id.introText_msg);
                                Object_Comment childComment = this.items.get((Integer) childMsgText.getTag(this.TAG_INTRO_POSITION));
                                if (childComment.getLevelInt() < levelInt) {
                                    return;
                                }
                                if (childComment.getLevelInt() == levelInt) {
                                    if (tappedPosition == i) {
                                        expandComments(childRow, levelInt, false);
                                    } else {
                                        return;
                                    }
                                }
                                if (childComment.getLevelInt() > levelInt) {
                                    expandComments(childRow, childComment.getLevelInt(), true);
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }
        return rowView;
    }

    public void setCallback(CommentAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces every row with new ones for positions 0 to n-1 in items order. No duplicate check
     * is done here.
     */
    public void notifyDataSetChanged() {
        this.container.removeAllViews();
        Integer position = -1;
        Iterator<Object_Comment> it = this.items.iterator();
        while (it.hasNext()) {
            Object_Comment comment = it.next();
            position = position + 1;
            this.container.addView(getView(position, comment));
        }
    }

    /**
     * With reset, everything is cleared first; otherwise positions continue from the current size.
     * With 3 items, two new comments get positions 3 and 4, and skipped duplicates use no
     * position.
     */
    public void addToDataSet(ArrayList<Object_Comment> list, Boolean reset) {
        if (reset) {
            this.renderedIds.clear();
            this.items.clear();
            this.container.removeAllViews();
        }
        Integer position = this.items.size() - 1;
        Iterator<Object_Comment> it = list.iterator();
        while (it.hasNext()) {
            Object_Comment comment = it.next();
            String commentID = comment.getCommentID();
            if (commentID.isEmpty() || !this.renderedIds.contains(commentID)) {
                this.renderedIds.add(commentID);
                this.items.add(comment);
                position = position + 1;
                this.container.addView(getView(position, comment));
            }
        }
    }

    public void addToDataSet(Object_Comment comment) {
        // Taken before the add, so position + 1 equals the new item's index in items.
        Integer position = this.items.size() - 1;
        String commentID = comment.getCommentID();
        if (commentID.isEmpty() || !this.renderedIds.contains(commentID)) {
            this.renderedIds.add(commentID);
            this.items.add(comment);
            this.container.addView(getView(position + 1, comment));
        }
    }

    /**
     * Greys every row's reply label back to the idle colour; rows without one are skipped.
     */
    public void cancelReply() {
        for (int i = 0; i < this.container.getChildCount(); i++) {
            TextView textView = (TextView) this.container.getChildAt(i).findViewById(R.id.comment_reply);
            if (textView != null) {
                textView.setTextColor(Color.parseColor("#999999"));
            }
        }
    }

    /**
     * Parses the HTML and swaps each URLSpan for a span that reports to the callback.
     * LinkMovementMethod is needed for taps on spans to reach them.
     */
    protected void setTextViewHTML(TextView textView, String html) {
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        for (URLSpan span : builder.getSpans(0, spanned.length(), URLSpan.class)) {
            makeLinkClickable(builder, span);
        }
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The new span takes the same range and flags. The URLSpan is then removed so its own link
     * opening does not run. With no callback set, a link tap does nothing.
     */
    protected void makeLinkClickable(SpannableStringBuilder builder, URLSpan span) {
        int spanStart = builder.getSpanStart(span);
        int spanEnd = builder.getSpanEnd(span);
        int spanFlags = builder.getSpanFlags(span);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = span.getURL();
                if (Adapter_Comment.this.callback != null) {
                    Adapter_Comment.this.callback.onCommentAction("openLink", new Object_Pair<>(url, ""));
                }
            }
        }, spanStart, spanEnd, spanFlags);
        builder.removeSpan(span);
    }

    /**
     * Sends the action ("up", "down" or "reply") with the row position, and only for a signed-in
     * user with a callback set.
     */
    private void comment_action(String action, Integer position) {
        if (this.curr_user != null && this.curr_user.isSignin() && this.callback != null) {
            this.callback.onCommentAction("comment_action", new Object_Pair<>(action, position));
        }
    }

    /**
     * Receives "openLink" with the URL and an empty string, or "comment_action" with the action
     * and the row position.
     */
    public interface CommentAdapterCallback {
        void onCommentAction(String action, Object_Pair data);
    }
}
