/*
 * Stand-in for the phone's own paging ViewGroup, which android-all does not hold. It lays its
 * children out side by side, one whole screen each, shows the current one, and pages to the
 * neighbouring screen on a horizontal swipe. Only the members that SideKick calls or overrides.
 */
package android.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Transformation;

public class ScreenView extends ViewGroup {

    private int mCurrentScreen;
    private float mConfirmHorizontalScrollRatio = 1;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    public ScreenView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setStaticTransformationsEnabled(true);
    }

    public void setOvershootTension(float tension) {
    }

    public void setOverScrollRatio(float ratio) {
    }

    public void setScreenTransitionType(int type) {
    }

    /** A move counts as a swipe once it is this many times wider than it is high. */
    public void setConfirmHorizontalScrollRatio(float ratio) {
        mConfirmHorizontalScrollRatio = ratio;
    }

    public void setCurrentScreen(int index) {
        setCurrentScreenInner(Math.max(0, Math.min(index, getChildCount() - 1)));
    }

    protected void setCurrentScreenInner(int index) {
        mCurrentScreen = index;
        scrollTo(index * getWidth(), 0);
        invalidate();
    }

    public int getCurrentScreenIndex() {
        return mCurrentScreen;
    }

    /**
     * Asks for a child's transformation by its offset from the current screen: 0 on screen, 1 or
     * -1 one screen away.
     */
    protected boolean getChildStaticTransformationByScreen(View child, Transformation t,
            float ratio) {
        return false;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        float width = getWidth();
        float ratio = width == 0 ? indexOfChild(child) - mCurrentScreen
                : (child.getLeft() - getScrollX()) / width;
        return getChildStaticTransformationByScreen(child, t, ratio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        scrollTo(mCurrentScreen * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        return mSwiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackSwipe(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mSwiping) {
            mSwiping = false;
            setCurrentScreen(mCurrentScreen + (ev.getX() < mDownX ? 1 : -1));
        }
        return true;
    }

    private void trackSwipe(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = Math.abs(ev.getX() - mDownX);
            if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY) * mConfirmHorizontalScrollRatio) {
                mSwiping = true;
            }
        }
    }
}
