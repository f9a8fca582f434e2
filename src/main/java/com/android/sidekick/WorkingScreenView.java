/*
 * Two-page ScreenView that holds a search page and a recent-applications page, both inflated on
 * the first onStart. It forwards the activity's lifecycle calls to those pages and tells the
 * search page when it becomes the current screen or leaves it. Any page that is not current is
 * partly faded.
 */
package com.android.sidekick;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ScreenView;

class WorkingScreenView extends ScreenView {

    private Activity mParent;

    private RecentApplicationsView mRecentAppsView = null;

    private GroupSearchView mGroupSearchView = null;

    public WorkingScreenView(Activity context) {
        super(context);
        mParent = context;
        setConfirmHorizontalScrollRatio(2.5f);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return false;
    }

    @Override
    protected boolean getChildStaticTransformationByScreen(View child, Transformation t,
            float ratio) {

        boolean result = true;
        // A ratio of 0 leaves the child untouched; otherwise alpha falls linearly, e.g. ratio 0.5
        // gives 0.5*0.7+0.3 = 0.65 and ratio ±1 gives 0.3.
        if (ratio == 0) {
            result = false;
        } else {
            t.setAlpha((1 - Math.abs(ratio)) * 0.7f + 0.3f);
        }
        return result;
    }

    private boolean isViewsLoaded() {
        return mGroupSearchView != null && mRecentAppsView != null;
    }

    private void loadViews() {
        if (!isViewsLoaded()) {
            loadRecentAppsView();
            loadGroupSearchView();
            // Index -1 appends, so the search page is added before the recent page; showSearch,
            // showRecent and isSearchViewShowing find the pages by indexOfChild.
            addView(mGroupSearchView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            addView(mRecentAppsView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void loadRecentAppsView() {
        if (mRecentAppsView == null) {
            mRecentAppsView = RecentApplicationsView.fromXml(mParent);
        }
    }

    private void loadGroupSearchView() {
        if (mGroupSearchView == null) {
            mGroupSearchView = GroupSearchView.fromXml(mParent);
        }
    }

    public void onStart() {
        if (!isViewsLoaded()) loadViews();

        // Guards against either fromXml call having left a page null.
        if (isViewsLoaded()) {
            mRecentAppsView.onStart();
            mGroupSearchView.onStart();
        }
        setScreenTransitionType(9);
    }

    public void onResume() {
        // onResume and onDestroy dereference the pages without a null check, so onStart must have
        // run before them.
        mGroupSearchView.onResume();
    }

    public void onDestroy() {
        mRecentAppsView.onDestroy();
        mGroupSearchView.onDestroy();
    }

    public void onPause() {
    }

    @Override
    protected void setCurrentScreenInner(int index) {
        super.setCurrentScreenInner(index);
        if (mGroupSearchView != null) {
            // Every screen change tells the search page whether it is now current, via onShow or
            // onHide.
            if (index == indexOfChild(mGroupSearchView)) {
                mGroupSearchView.onShow();
            } else {
                mGroupSearchView.onHide();
            }
        }
    }

    GroupSearchView getSearchView() {
        return mGroupSearchView;
    }

    void showSearch() {
        int index = indexOfChild(mGroupSearchView);
        setCurrentScreen(index);
        // onShow is called again 100 ms after the switch.
        postDelayed(new Runnable() {
            public void run() {
                mGroupSearchView.onShow();
            }
        }, 100);
    }

    void showRecent() {
        int index = indexOfChild(mRecentAppsView);
        setCurrentScreen(index);
    }

    boolean isSearchViewShowing() {
        // True only while the current screen index equals the search page's child index.
        return getCurrentScreenIndex() == indexOfChild(mGroupSearchView);
    }
}
