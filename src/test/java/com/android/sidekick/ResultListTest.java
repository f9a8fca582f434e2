/*
 * Exercises the result list, a PinnedHeaderListView. Covers the group icon pinned at its top while
 * scrolling, arrow-key selection with Enter starting the selected row, and long-press deletion of
 * recent results, which must survive a settings change and SideKick closing. Position 0 is the
 * list's own header row, so results start at position 1. The recent result count is read as
 * getCount() - 2.
 */
package com.android.sidekick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultListTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void scrollingPinsTheGroupIconThenTheNextGroupPushesItUp() {
        SideKickActivity activity = Phone.start(Phone.globalSearchIntent()).get();
        // contacts at list positions 1 to 3, messages at 4 and 5, files at 6 and 7
        Phone.type(activity, "an");
        PinnedHeaderListView list = activity.findViewById(R.id.result_list);
        // The header view and its visibility are read through package fields, which only works
        // because the test shares the list's package.
        ImageView header = (ImageView) list.mHeaderView;

        // Position 2, a contact, sits at the top, so the contacts icon shows pinned at the very
        // top.
        list.setSelectionFromTop(2, 0);
        Phone.settle();
        assertTrue(list.mHeaderViewVisible);
        assertEquals(0, header.getTop());
        assertNotNull(header.getDrawable());

        // the group's last row leaves the top, 10 pixels of it still showing
        int rowHeight = list.getChildAt(0).getHeight();
        // Position 3 is the contacts group's last row, and its top at 10 - rowHeight leaves 10
        // pixels of it visible. The pinned icon is pushed up with it, so its bottom sits at 10 and
        // its top at 10 minus its height, and it starts to fade.
        list.setSelectionFromTop(3, 10 - rowHeight);
        Phone.settle();
        assertTrue(list.mHeaderViewVisible);
        assertEquals(10 - header.getHeight(), header.getTop());
        assertTrue(header.getAlpha() < 1);

        // back at the top, the list's header row shows: nothing is pinned
        list.setSelectionFromTop(0, 0);
        Phone.settle();
        assertFalse(list.mHeaderViewVisible);
    }

    @Test
    public void arrowKeysSelectARowAndEnterStartsIt() {
        SideKickActivity activity = Phone.start(Phone.globalSearchIntent()).get();
        Phone.type(activity, "an");
        PinnedHeaderListView list = activity.findViewById(R.id.result_list);
        // a key press takes the window out of touch mode
        list.getViewRootImpl().touchModeChanged(false);
        Phone.settle();
        list.requestFocus();
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // One DPAD_DOWN leaves position 2 selected, the second contact, whose lookup URI ends in
        // 2.
        assertEquals(2, list.getSelectedItemPosition());

        // With a row selected, Enter in the search box starts that row instead of searching.
        // SearchTest checks the case with no selection.
        activity.findViewById(R.id.search_src_text).dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent intent = Phone.nextStarted();
        assertEquals("content://com.android.contacts/contacts/lookup/2", intent.getDataString());
    }

    @Test
    public void deletingRecentResults() {
        // Two launches give two recent results to delete.
        Phone.launch("Hannah", 1);
        Phone.launch("Anna", 1);
        ActivityController<SideKickActivity> controller = Phone.start(Phone.globalSearchIntent());
        SideKickActivity activity = controller.get();
        PinnedHeaderListView list = activity.findViewById(R.id.result_list);
        assertEquals(2, list.getCount() - 2);

        // a touch elsewhere leaves delete mode
        View delete = longPress(list, 1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.result_view).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, delete.getVisibility());

        // Each pass long-presses position 1 and clicks its delete control, so the count drops to 1
        // and then 0.
        for (int left = 1; left >= 0; left--) {
            longPress(list, 1).performClick();
            Phone.settle();
            assertEquals(left, list.getCount() - 2);
        }
        // With no recent results left, the hint shows, the list hides and the count text is empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_recent_hint).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.text)).getText().toString());

        // a settings change before SideKick closes keeps the deletions
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("baidu", true)
                .commit();
        controller.pause().stop().destroy();
        // A fresh start finds no recent results, so the deletions reached the file.
        assertEquals(0, Phone.results(Phone.start(Phone.globalSearchIntent()).get()).getCount());
    }

    /** Long-presses the row at the list position, and returns its delete control. */
    private static View longPress(PinnedHeaderListView list, int position) {
        // Calls the long-click listener directly and checks that it consumed the press. The delete
        // control is read as the row's last child, which is where enterDeleteMode appends its
        // button.
        ViewGroup row = (ViewGroup) Phone.row(list, position);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position,
                list.getItemIdAtPosition(position)));
        return row.getChildAt(row.getChildCount() - 1);
    }
}
