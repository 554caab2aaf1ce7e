/*
 * Decides for each gesture whether the refresh layout may take over the touches. On down it
 * records the start point and clears the sideways flag. On each move it measures the distance from
 * that point. Once a drag has gone sideways past the touch slop, it refuses to intercept until the
 * gesture ends; every other case is left to SwipeRefreshLayout.
 */
package com.example.zhou.iwrite;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A SwipeRefreshLayout for a page inside a ViewPager: it claims vertical pulls only, and leaves
 * horizontal drags to the parent ViewPager so the pages can still be swiped.
 */
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int mi_TouchSlop;
    private float mf_StartX;
    private float mf_StartY;
    /**
     * Set once a gesture is judged sideways and kept until the next down, up or cancel, so the
     * choice cannot flip back partway through a drag.
     */
    private boolean mb_HorizontalDrag;

    public VpSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Distance in pixels for this display below which movement is not yet a drag.
        mi_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mf_StartX = ev.getX();
                mf_StartY = ev.getY();
                mb_HorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mb_HorizontalDrag) {
                    return false;
                }
                // Measured from the down point, not from the last move, so small steps add up.
                // With a slop of 16, moving 20 right and 5 down counts as sideways.
                float dx = Math.abs(ev.getX() - mf_StartX);
                float dy = Math.abs(ev.getY() - mf_StartY);
                // A drag that is mostly sideways belongs to the ViewPager.
                if (dx > mi_TouchSlop && dx > dy) {
                    mb_HorizontalDrag = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mb_HorizontalDrag = false;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
