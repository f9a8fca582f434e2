/*
 * Drives SideKick after a launcher start: the recent tasks grid and what a tap on one starts, then
 * paging by swipe between that screen and the search screen. Each test starts from Phone.setUp.
 * swipe feeds a touch sequence and then calls Phone.settle, so paging and any posted work finish
 * before the asserts.
 */
package com.android.sidekick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class RecentAppsTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void launcherStartListsRecentTasksAndTappingOneStartsIt() {
        SideKickActivity activity = Phone.start(Phone.launcherIntent()).get();
        GridView grid = activity.findViewById(R.id.recent_apps);
        // SideKick's own task is left out
        assertEquals(2, grid.getCount());
        View first = grid.getChildAt(0);
        // The grid's cells are TextViews. The first carries a label, and the second carries an
        // icon as its top compound drawable (index 1 of left, top, right, bottom).
        assertEquals("日历", ((TextView) first).getText().toString());
        assertTrue(((TextView) grid.getChildAt(1)).getCompoundDrawables()[1] != null);
        // The recent apps screen refuses the options menu, while the search screen allows it, as
        // swipePagesToSearchAndBack checks.
        assertFalse(activity.onPrepareOptionsMenu(new RoboMenu(activity)));

        grid.performItemClick(first, 0, 0);
        // A tap starts that task's component in a new task and finishes SideKick, which the intent
        // recorded by Phone.nextStarted shows.
        Intent started = Phone.nextStarted();
        assertEquals(Phone.CALENDAR, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipePagesToSearchAndBack() {
        SideKickActivity activity = Phone.start(Phone.launcherIntent()).get();
        // The paging view is found as result_view's grandparent, so this cast relies on that
        // layout nesting.
        WorkingScreenView screens = (WorkingScreenView) activity.findViewById(R.id.result_view)
                .getParent().getParent();
        View list = activity.findViewById(R.id.result_list);
        assertFalse(screens.isSearchViewShowing());
        assertEquals(View.VISIBLE, list.getVisibility());

        // A rightward drag of 250 pixels brings up the search screen, and the reverse drag below
        // leaves it.
        swipe(screens, 50, 300);
        assertTrue(screens.isSearchViewShowing());
        // the search screen shows: its recent results load, none yet, so only the hint stays
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(activity.onPrepareOptionsMenu(new RoboMenu(activity)));

        swipe(screens, 300, 50);
        assertFalse(screens.isSearchViewShowing());
    }

    /**
     * Sends DOWN at fromX, two MOVEs (midpoint, then toX) and UP, 10 ms apart, with y drifting
     * only 5 pixels per step so the move reads as horizontal. For 50 to 300, the moves are at
     * (175, 205) and (300, 210), a span well past the touch slop.
     */
    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE,
                (fromX + toX) / 2, 205, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, toX, 210, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, toX, 210, 0));
        Phone.settle();
    }
}
