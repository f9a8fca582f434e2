/*
 * Covers the recent results store and the pieces under it. A launched result persists to a file
 * and its usage grows across SideKick restarts, and GroupCorpus.query numbers its rows and marks
 * each row's place within its source group. FlexMatrixCursor keeps copies of rows and can merge,
 * find, delete and sort them, and SimpleParcelFile reads back what it wrote and reports malformed
 * input. Result columns are read by index: 0 is the title, 13 the row's position, 15 its group
 * status and 16 its usage count.
 */
package com.android.sidekick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class RecentResultsTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void recentResultsOutliveSideKickAndALaunchGrowsTheirUsage() {
        Phone.launch("jpg", 1);
        ActivityController<SideKickActivity> controller = Phone.start(Phone.globalSearchIntent());
        SideKickActivity activity = controller.get();
        // The recent results file in the files directory must exist right after the start, because
        // the second start reads the row back from it.
        assertTrue(new File(activity.getFilesDir(), "search_recent_3").exists());
        assertEquals("最近使用 1 项",
                ((TextView) activity.findViewById(R.id.text)).getText().toString());
        Cursor recent = Phone.results(activity);
        assertEquals(1, recent.getCount());
        recent.moveToFirst();
        assertEquals("anna.jpg", recent.getString(0));
        // Usage starts at 0. After the click below and a second Phone.launch, the same single row
        // comes back with usage 2.
        assertEquals(0, recent.getInt(16));

        Phone.click(activity, 1);
        // Destroying the activity before the next start proves the row outlives SideKick itself.
        controller.pause().stop().destroy();
        // the row read back from its file is the same result as the source's own row
        Phone.launch("jpg", 1);
        recent = Phone.results(Phone.start(Phone.globalSearchIntent()).get());
        assertEquals(1, recent.getCount());
        recent.moveToFirst();
        assertEquals(2, recent.getInt(16));
    }

    @Test
    public void queryOrdersEachSourcesRowsFirstMiddleLastOrAlone() {
        GroupCorpus corpus = new GroupCorpus(RuntimeEnvironment.getApplication());
        // contacts Anna, Daniel, Hannah; messages Anna, Daniel; files anna.jpg, plan.txt
        assertStatuses(corpus.query("an"), 1, 2, 3, 1, 3, 1, 3);
        assertStatuses(corpus.query("Hannah"), 4);
        assertTrue(corpus.query("").getCount() == 0 && corpus.inRecentMode());
    }

    /**
     * Checks the row count, then checks that each row's column 13 equals its index and column 15
     * equals the expected status.
     */
    private static void assertStatuses(Cursor c, int... statuses) {
        assertEquals(statuses.length, c.getCount());
        for (int i = 0; i < statuses.length; i++) {
            c.moveToPosition(i);
            assertEquals(i, c.getInt(13));
            assertEquals(statuses[i], c.getInt(15));
        }
    }

    @Test
    public void flexMatrixCursorKeepsCopiesMergesFindsDeletesAndSorts() {
        // byFirst orders rows by their first Integer, and its overridden equals matches any row
        // whose first value is 2. findRow uses that match to pick a row, as the asserts show.
        Comparator<Object[]> byFirst = new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                return ((Integer) a[0]).compareTo((Integer) b[0]);
            }

            public boolean equals(Object row) {
                return ((Object[]) row)[0].equals(2);
            }
        };
        // Adds one to the stored row's second value. Parsing its string form lets the same code
        // work whether the value is an Integer or a String read back from a file.
        FlexMatrixCursor.Merger<Object[]> count = new FlexMatrixCursor.Merger<Object[]>() {
            public boolean merge(Object[] stored, Object[] row) {
                stored[1] = Integer.parseInt(stored[1].toString()) + 1;
                return true;
            }
        };
        FlexMatrixCursor c = new FlexMatrixCursor(new String[] { "a", "b" }, true);
        Object[] row = { 3, "5" };
        // The same array is added twice with its first value changed in between, yet the first row
        // still reads 3, so addRow stores a copy. Merging {3, 0} then matches that row under
        // byFirst and bumps "5" to 6, while {1, 0} matches none and is appended, giving 3 rows.
        c.addRow(row);
        row[0] = 2;
        c.addRow(row);
        c.mergeRow(new Object[] { 3, 0 }, byFirst, count);
        c.mergeRow(new Object[] { 1, 0 }, byFirst, count);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals(3, c.getInt(0));
        assertEquals(6, c.getInt(1));
        // a number kept as a string, as read back from a file, reads as an int
        c.moveToNext();
        assertEquals(5, c.getInt(1));

        // After sorting, the rows are [1, 0], [2, "5"], [3, 6], so the row starting with 2 is at
        // index 1. getCurrentRow hands out the stored array itself, so writing into it changes
        // what the cursor reads. After the delete only indexes 0 and 1 remain, so deleting 2
        // returns false.
        c.sort(byFirst);
        assertEquals(1, c.findRow(byFirst));
        c.moveToPosition(1);
        c.getCurrentRow()[1] = "written";
        assertEquals("written", c.getString(1));
        assertTrue(c.deleteRow(c.findRow(byFirst)));
        assertEquals(-1, c.findRow(byFirst));
        assertFalse(c.deleteRow(2));
        c.moveToLast();
        assertEquals(3, c.getInt(0));
        // the recent results' cursor is handed out again after an adapter closes it
        c.close();
        assertEquals(2, c.getCount());
    }

    @Test
    public void simpleParcelFileReadsBackWhatItWroteAndReportsMalformedData() throws Exception {
        String name = new File(RuntimeEnvironment.getApplication().getFilesDir(), "parcel")
                .getPath();
        // Covers a string holding a newline, an empty string, null, a negative int and a long past
        // 32 bits, each read back in the order written. Two hand-written contents are then each
        // reported as malformed, and a missing file is not found.
        SimpleParcelFile.Writer writer = SimpleParcelFile.newWriter(name);
        writer.putString("two\nlines");
        writer.putString("");
        writer.putString(null);
        writer.putInteger(-7);
        writer.putLong(1L << 40);
        writer.close();
        SimpleParcelFile.Reader reader = SimpleParcelFile.newReader(name);
        assertEquals("two\nlines", reader.getString());
        assertEquals("", reader.getString());
        assertEquals(null, reader.getString());
        assertEquals(-7, reader.getInteger());
        assertEquals(1L << 40, reader.getLong());

        try (FileWriter out = new FileWriter(name)) {
            out.write("0\n20\ntruncated");
        }
        assertMalformed(name, 0);
        assertMalformed(name + "-missing", -1);
        try (FileWriter out = new FileWriter(name)) {
            out.write("1\n5\n");
        }
        assertMalformed(name, 0);
    }

    /** Reading a string from the file is reported as malformed, or the file is not found. */
    private static void assertMalformed(String name, int expected) throws Exception {
        // expected selects the outcome: 0 means a RuntimeException whose message has the malformed
        // prefix, and -1 means FileNotFoundException. fail() throws an AssertionError, which is an
        // Error, so neither catch swallows it.
        try {
            SimpleParcelFile.newReader(name).getString();
            fail();
        } catch (RuntimeException e) {
            assertEquals(0, expected);
            assertTrue(e.getMessage().startsWith("SimpleParcelFile:input data malformed"));
        } catch (java.io.FileNotFoundException e) {
            assertEquals(-1, expected);
        }
    }
}
