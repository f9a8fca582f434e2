package com.android.sidekick;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a header view pinned at its top: the icon of the group at the top of the
 * list stays in place while the group's rows scroll, and the next group pushes it up.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        /** The header is not shown. */
        int PINNED_HEADER_GONE = 0;
        /** The header is shown at the top. */
        int PINNED_HEADER_VISIBLE = 1;
        /** The header is pushed up by the next group. */
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);

        void configureItem(View listItem, int position, int pinnedHeaderState);
    }

    private PinnedHeaderAdapter mAdapter;
    View mHeaderView;
    boolean mHeaderViewVisible;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(),
                    mHeaderView.getMeasuredHeight());
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /** Places and fades the header for the list position at the top of the list. */
    public void configureHeaderView(int firstVisibleItem) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        int state = mAdapter.getPinnedHeaderState(firstVisibleItem);
        View firstView = getChildAt(0);
        int height = mHeaderView.getMeasuredHeight();
        int y = 0;
        if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && firstView != null
                && firstView.getBottom() < height) {
            // the last row of the group is leaving the top: the header follows its bottom edge
            y = firstView.getBottom() - height;
        }
        mHeaderViewVisible = state != PinnedHeaderAdapter.PINNED_HEADER_GONE;
        if (mHeaderViewVisible) {
            int alpha = height == 0 ? 255 : 255 * (height + y) / height;
            mAdapter.configurePinnedHeader(mHeaderView, firstVisibleItem, alpha);
            mHeaderView.setAlpha(alpha / 255f);
            if (mHeaderView.getTop() != y) {
                mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), height + y);
            }
        }
        mAdapter.configureItem(firstView, firstVisibleItem, state);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
