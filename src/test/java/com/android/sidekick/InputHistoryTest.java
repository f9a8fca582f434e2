/*
 * Robolectric tests of the input history. The first test records two queries through real
 * launches, opens the history dialog from the options menu, picks an entry and then clears the
 * list. The second writes a history file directly and checks how the adapter groups its entries by
 * day and that loading closes the file. Both depend on Phone.setUp, which installs the fake search
 * sources before each test.
 */
package com.android.sidekick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class InputHistoryTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    private static Dialog openHistory(SideKickActivity activity) {
        // Menu item id 2 opens the history dialog; settle runs the loopers so the dialog exists
        // before the latest one is fetched.
        assertTrue(shadowOf(activity).clickMenuItem(2));
        Phone.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String label(ExpandableListView list, int flatPosition) {
        // getChildAt counts only visible children, and group headers count as rows, so flat
        // positions hold only while every row fits on screen.
        return ((TextView) list.getChildAt(flatPosition).findViewById(R.id.label)).getText()
                .toString();
    }

    @Test
    public void historyMenuShowsTodaysQueriesAndChoosingOneSearchesIt() {
        // Each launch types a query and taps result 1, which records that query in the history.
        Phone.launch("Hannah", 1);
        Phone.launch("Daniel", 1);
        SideKickActivity activity = Phone.start(Phone.globalSearchIntent()).get();
        Dialog dialog = openHistory(activity);
        ExpandableListView list = dialog.findViewById(R.id.history_list);
        // One header for today plus its two entries, listed in the order they were typed.
        assertEquals(3, list.getChildCount());
        assertEquals("今天", label(list, 0));
        assertEquals("Hannah", label(list, 1));
        assertEquals("Daniel", label(list, 2));

        // Flat position 2 is the second child of group 0.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Phone.settle();
        assertFalse(dialog.isShowing());
        // Choosing an entry writes it into the search box.
        assertEquals("Daniel", ((EditText) activity.findViewById(R.id.search_src_text)).getText()
                .toString());
        // The options menu must still prepare after the dialog is dismissed, before the history is
        // opened again.
        assertTrue(activity.onPrepareOptionsMenu(new org.robolectric.fakes.RoboMenu(activity)));

        dialog = openHistory(activity);
        dialog.findViewById(R.id.history_clear).performClick();
        Phone.settle();
        // Clearing empties the adapter while the dialog stays showing.
        assertEquals(0, ((ExpandableListView) dialog.findViewById(R.id.history_list))
                .getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void historyIsGroupedByDayNewestFirst() throws Exception {
        SideKickActivity activity = Robolectric.buildActivity(SideKickActivity.class).create().get();
        // Whole days since the epoch in UTC, the number that the history file stores before each
        // query.
        long today = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        File history = new File(activity.getFilesDir(), "input_history.txt");
        SimpleParcelFile.Writer writer = SimpleParcelFile.newAppendWriter(history.getPath());
        // The records are out of date order and two days repeat, so the test checks the
        // newest-first order of the groups and the file order within a day, for example "old"
        // before "older".
        long[] days = { today - 40, today, today - 1, today, today - 40 };
        String[] queries = { "old", "first", "yesterday", "second", "older" };
        for (int i = 0; i < days.length; i++) {
            writer.putLong(days[i]);
            writer.putString(queries[i]);
        }
        writer.close();
        // a phone west of UTC
        TimeZone zone = TimeZone.getDefault();
        // The default zone differs from UTC only while the adapter is built, so any zone the
        // adapter captures in its constructor is New York; the labels below are still expected to
        // follow the UTC day numbers.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        InputHistoryAdapter adapter = new InputHistoryAdapter(activity);
        TimeZone.setDefault(zone);
        adapter.loadHistory();
        // Reading must leave no descriptor open on the file.
        assertFalse(isOpen(history));

        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Days older than yesterday are expected to be labelled with their UTC date in yyyy-MM-dd
        // form.
        String old = utc.format(new Date((today - 40) * 86400000L));
        String[] labels = { "今天", "昨天", old };
        String[][] children = { { "first", "second" }, { "yesterday" }, { "old", "older" } };
        assertEquals(3, adapter.getGroupCount());
        FrameLayout parent = new FrameLayout(activity);
        for (int g = 0; g < labels.length; g++) {
            // convertView is null, so getGroupView inflates a new view on each call.
            TextView label = adapter.getGroupView(g, false, null, parent).findViewById(R.id.label);
            assertEquals(labels[g], label.getText().toString());
            assertEquals(children[g].length, adapter.getChildrenCount(g));
            for (int c = 0; c < children[g].length; c++) {
                assertEquals(children[g][c], adapter.getChildLabel(g, c).toString());
            }
        }
    }

    /** Whether this process holds the file open. */
    private static boolean isOpen(File file) throws IOException {
        // toRealPath resolves symbolic links, so the path can match the absolute targets that the
        // links under /proc/self/fd hold; this check works only on Linux.
        java.nio.file.Path path = file.toPath().toRealPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor has
                // open.
                if (Files.readSymbolicLink(fd.toPath()).equals(path)) return true;
            } catch (IOException e) {
                // the descriptor that listed the folder, closed since
            }
        }
        return false;
    }
}
