/*
 * Shows or hides one child layout with a sliding animation when the user flings across a root
 * layout. initialize stores the layouts and allowed directions, then registers this object as the
 * root's touch listener, so every touch goes through onTouch to a GestureDetector and its inner
 * listener. A fling is classified by its dominant axis and sign into one of the four onSwipe
 * methods. Each of these checks the current visibility against swipeDirections and calls
 * toggleViewVisibilityWithAnimation, except that a top-to-bottom fling goes to the callback
 * instead when one is set. cancel detaches the listener.
 */
package com.alrelix.tools.ozbargainfree;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.List;

public class Helper_SwipeLayoutToHideAndShow implements View.OnTouchListener
{
    // Common
    private List<SwipeDirection> swipeDirections;

    private GestureDetector gestureDetector;
    private ViewGroup rootLayout;
    private ViewGroup layoutToShowHide;
    private SwipeCallBack callback;
    public enum SwipeDirection
    {
        topToBottom,
        bottomToTop,
        leftToRight,
        rightToLeft
    }

    /**
     * The distance argument replaces the listener's default of 50, so a fling must travel more
     * than this many pixels along its main axis to count.
     */
    public void initialize(ViewGroup rootLayout,
                           ViewGroup layoutToShowHide,
                           List<SwipeDirection> swipeDirections,
                           int maxSwipeDistance)
    {
        GestureListener gestureListener =  new GestureListener();
        gestureDetector = new GestureDetector(rootLayout.getContext(), gestureListener);
        this.rootLayout = rootLayout;
        this.layoutToShowHide = layoutToShowHide;
        this.swipeDirections = swipeDirections;
        gestureListener.MAX_SWIPE_DISTANCE = maxSwipeDistance;
        this.rootLayout.setOnTouchListener(this);
    }
    /**
     * Uses a threshold of 1 pixel, so almost any fling along an axis is accepted.
     */
    public void initialize(ViewGroup rootLayout, ViewGroup layoutToShowHide, List<SwipeDirection> swipeDirections) {
        this.initialize(rootLayout, layoutToShowHide, swipeDirections, 1);
    }


    public void initializeWithCallback(ViewGroup rootLayout, Helper_SwipeLayoutToHideAndShow.SwipeCallBack callback, List<SwipeDirection> verticalSwipe)
    {
        // Set before initialize so a top-to-bottom fling is reported through the callback rather
        // than toggling the layout.
        this.callback = callback;
        this.initialize(rootLayout, layoutToShowHide , verticalSwipe);
    }

    /**
     * Only detaches the touch listener; the detector and fields stay, and calling initialize again
     * re-attaches it.
     */
    public void cancel()
    {
        rootLayout.setOnTouchListener(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning the detector's result tells the view whether the touch was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private int MAX_SWIPE_DISTANCE = 50;
        private final int SWIPE_VELOCITY_THRESHOLD = 1;

        /**
         * Claiming the down event lets the detector keep tracking the gesture so onFling can later
         * be reported.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Flings are acted on only while the root layout is not scrolled vertically; otherwise
            // the default handling applies.
            String scrollY = Integer.toString(rootLayout.getScrollY());
            if(!scrollY.equalsIgnoreCase("0"))
            {
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            else
            {
                boolean result = false;
                try
                {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();

                    // The axis with the larger movement wins; for example dx = 120, dy = -40 is
                    // horizontal, and with dx positive it is a left-to-right swipe.
                    if (Math.abs(diffX) > Math.abs(diffY))
                    {
                        if (Math.abs(diffX) > MAX_SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                        {
                            if (diffX > 0)
                            {
                                onSwipeLeftToRight();
                            }
                            else
                            {
                                onSwipeRightToLeft();
                            }
                        }
                    }
                    else
                    {
                        if (Math.abs(diffY) > MAX_SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                        {
                            if (diffY > 0)
                            {
                                onSwipeTopToBottom();
                            }
                            else
                            {
                                onSwipeBottomToTop();
                            }
                        }
                    }
                    // True is returned for any fling handled here without an exception, even one
                    // too short to trigger a swipe.
                    result = true;
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                return result;
            }
        }
    }

    //===================
    // Horizontal Sliding
    //========================================
    public void onSwipeLeftToRight()
    {
        // Example: with swipeDirections = [leftToRight], a visible layout hides on this swipe,
        // while a hidden one is shown only by a right-to-left swipe.
        boolean isViewVisiable = layoutToShowHide.getVisibility() ==  View.VISIBLE;
        if ((swipeDirections.contains(SwipeDirection.leftToRight) && isViewVisiable) || (swipeDirections.contains(SwipeDirection.rightToLeft) && !isViewVisiable))
        {
            toggleViewVisibilityWithAnimation(SwipeDirection.leftToRight);
        }
    }

    public void onSwipeRightToLeft()
    {
        boolean isViewVisiable = layoutToShowHide.getVisibility() ==  View.VISIBLE;
        if ((swipeDirections.contains(SwipeDirection.rightToLeft) && isViewVisiable) ||  (swipeDirections.contains(SwipeDirection.leftToRight) && !isViewVisiable))
        {
            toggleViewVisibilityWithAnimation(SwipeDirection.rightToLeft);
        }
    }

    public void onSwipeBottomToTop()
    {
        boolean isViewVisiable = layoutToShowHide.getVisibility() ==  View.VISIBLE;
        if ((swipeDirections.contains(SwipeDirection.bottomToTop) && isViewVisiable) ||  (swipeDirections.contains(SwipeDirection.topToBottom) && !isViewVisiable))
        {
            toggleViewVisibilityWithAnimation(SwipeDirection.bottomToTop);
        }
    }

    //===================
    // Vertical Sliding
    //========================================
    public void onSwipeTopToBottom()
    {
        // With a callback set, the callback receives the string "topToBottom" and the layout is
        // not toggled.
        if (this.callback != null)
        {
            this.callback.SwipeCallBackDone("topToBottom");
        }
        else
        {
            boolean isViewVisiable = layoutToShowHide.getVisibility() == View.VISIBLE;
            if ((swipeDirections.contains(SwipeDirection.topToBottom) && isViewVisiable) ||  (swipeDirections.contains(SwipeDirection.bottomToTop) && !isViewVisiable))
            {
                toggleViewVisibilityWithAnimation(SwipeDirection.topToBottom);
            }
        }

    }

    //===================
    // Animation
    //========================================
    void toggleViewVisibilityWithAnimation(SwipeDirection swipeDirection)
    {
        // The end visibility is derived from the computed end offsets: both 0 means the layout
        // slides into place and becomes VISIBLE, otherwise it slides 1000 pixels away and becomes
        // GONE.
        int visibility = layoutToShowHide.getVisibility();

        // This signed 1000-pixel offset is shared by both axes; it is positive for left-to-right
        // and top-to-bottom, and the sign flips when the layout is GONE.
        int initialValueY = -1 * 1000;
        if(swipeDirection == SwipeDirection.leftToRight || swipeDirection == SwipeDirection.topToBottom)
        {
            initialValueY = 1000;
        }
        if (visibility == View.GONE)
        {
            initialValueY *= -1;
        }
        int initialValueX = initialValueY;

        // Trace for a visible layout swiped left to right: X goes from 0 to 1000 and Y stays 0, so
        // it slides right and ends GONE.
        if ((visibility == View.VISIBLE) || swipeDirection == SwipeDirection.topToBottom || swipeDirection == SwipeDirection.bottomToTop)
        {
            initialValueX = 0;
        }

        int endValueX = initialValueY;
        // Trace for a GONE layout swiped right to left: the offset -1000 flips to 1000, so X goes
        // from 1000 to 0 and the layout ends VISIBLE.
        if (visibility == View.GONE || swipeDirection == SwipeDirection.topToBottom || swipeDirection == SwipeDirection.bottomToTop)
        {
            endValueX = 0;
        }

        // Initialize both as 0 then set it to the desired one
        int initialValueYTemp = 0;
        int endValueYTemp = 0;
        // Vertical trace: a visible layout swiped top to bottom moves Y from 0 to 1000 and ends
        // GONE; a GONE layout swiped bottom to top moves Y from 1000 to 0 and ends VISIBLE.
        if ((visibility == View.VISIBLE) || swipeDirection == SwipeDirection.leftToRight || swipeDirection == SwipeDirection.rightToLeft)
        {
            initialValueYTemp = 0;
        }
        else
        {
            initialValueYTemp = initialValueY;
        }

        if (visibility == View.GONE || swipeDirection == SwipeDirection.leftToRight || swipeDirection == SwipeDirection.rightToLeft)
        {
            endValueYTemp = 0;
        }
        else
        {
            endValueYTemp = initialValueY;
        }

        initialValueY = initialValueYTemp;
        int endValueY = endValueYTemp;
        Animation animation = new TranslateAnimation(initialValueX, endValueX, initialValueY, endValueY);
        animation.setDuration(500);
        layoutToShowHide.startAnimation(animation);
        // A layout that starts INVISIBLE (neither VISIBLE nor GONE) always gets a non-zero end
        // offset, so it ends GONE.
        layoutToShowHide.setVisibility((endValueX == 0 && endValueY == 0 ? View.VISIBLE : View.GONE));
    }



    public interface SwipeCallBack{
        public void SwipeCallBackDone(String message);
    }
}
