/*
 * A frame around the result list that sees each touch before its children do and ends the search
 * adapter's delete mode when a press lands outside the row being deleted. It never consumes
 * events, so the list still scrolls and clicks normally.
 */
package com.android.sidekick;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.SimpleDeletableListItem;

/**
 * Holds the result list. A touch on the results outside the row in delete mode leaves delete mode.
 */
public class ResultView extends FrameLayout {

    private GroupSearchAdapter mSearchAdapter;

    public ResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSearchAdapter(GroupSearchAdapter adapter) {
        mSearchAdapter = adapter;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mSearchAdapter != null) {
            SimpleDeletableListItem item = mSearchAdapter.mCurrentDeleteItem;
            Rect rect = new Rect();
            // If the row has scrolled fully out of view, getGlobalVisibleRect returns false, so
            // any press leaves delete mode.
            if (item != null && !(item.getGlobalVisibleRect(rect)
                    && rect.contains((int) ev.getRawX(), (int) ev.getRawY()))) {
                mSearchAdapter.tryLeaveDeleteMode();
            }
        }
        return false;
    }
}
