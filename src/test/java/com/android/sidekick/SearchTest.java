/*
 * Tests the global search screen, started fresh in setUp for each test. Covers the keyboard and
 * recent hint at start, grouped and highlighted results for a query, what a contact row, a file
 * row and the web button start, Enter with no row selected, and the clear button. Results come
 * from the fixture data behind Phone: applications, contacts, messages and files.
 * Phone.nextStarted returns what a tap or key started.
 */
package com.android.sidekick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private SideKickActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        Phone.setUp();
        mActivity = Phone.start(Phone.globalSearchIntent()).get();
        mList = mActivity.findViewById(R.id.result_list);
    }

    /** The text of the first line of the result at the list position. */
    private String text1(int position) {
        return ((TextView) Phone.row(mList, position).findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void globalSearchStartShowsTheRecentHintAndAsksForTheKeyboard() {
        // The soft keyboard is already requested right after the start, before anything is typed.
        assertTrue(shadowOf((InputMethodManager) mActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_recent_hint).getVisibility());
        assertEquals(View.GONE, mList.getVisibility());
    }

    @Test
    public void queryGroupsEachSourcesRowsInOrderAndHighlightsTheQuery() {
        // The query a matches 9 rows across the four sources, so the list shows and the hint is
        // gone.
        Phone.type(mActivity, "a");
        assertEquals(View.VISIBLE, mList.getVisibility());
        assertEquals("共找到 9 项结果",
                ((TextView) mActivity.findViewById(R.id.text)).getText().toString());
        // applications, contacts, messages, files
        assertEquals("日历 Calendar;相机 Camera;Anna Chen;Daniel Li;Hannah Wang;Anna Chen;Daniel Li;"
                + "anna.jpg;plan.txt;", Phone.resultTexts(mActivity));
        // Position 1 is the first result. Its title carries exactly one TextAppearanceSpan, and
        // the span covers just the matched a.
        Spanned title = (Spanned) ((TextView) Phone.row(mList, 1).findViewById(R.id.text1)).getText();
        TextAppearanceSpan[] spans = title.getSpans(0, title.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals("a", title.subSequence(title.getSpanStart(spans[0]),
                title.getSpanEnd(spans[0])).toString());

        // With no match, the no-result title shows and names the query.
        Phone.type(mActivity, "zzz");
        TextView noResult = mActivity.findViewById(R.id.search_no_result_title);
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertTrue(noResult.getText().toString().contains("zzz"));
    }

    @Test
    public void tappingAContactStartsItsIntentAndTheQueryJoinsTheHistory() throws Exception {
        Phone.type(mActivity, "Hannah");
        // Hannah is the only match, at position 1. Tapping it starts the contact's lookup URI in
        // the contacts app with the query passed as USER_QUERY, finishes SideKick and appends the
        // query to input_history.txt.
        Phone.click(mActivity, 1);
        Intent intent = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.android.contacts/contacts/lookup/3", intent.getDataString());
        assertEquals(Phone.CONTACTS, intent.getComponent());
        assertEquals("Hannah", intent.getStringExtra(SearchManager.USER_QUERY));
        assertTrue(mActivity.isFinishing());
        String history = new String(Files.readAllBytes(
                new File(mActivity.getFilesDir(), "input_history.txt").toPath()), "UTF-8");
        assertTrue(history.contains("Hannah"));
    }

    @Test
    public void aFileRowOpensTheFileByItsMimeType() {
        // A file row opens its file URI with the file's MIME type and no component, so the system
        // picks the app.
        Phone.type(mActivity, "jpg");
        Phone.click(mActivity, 1);
        Intent intent = Phone.nextStarted();
        assertEquals("file:///sdcard/DCIM/anna.jpg", intent.getDataString());
        assertEquals("image/jpeg", intent.getType());
        assertNull(intent.getComponent());
    }

    @Test
    public void enterWithNoRowSelectedSearchesForTheQuery() {
        Phone.type(mActivity, "Hannah");
        EditText box = mActivity.findViewById(R.id.search_src_text);
        // Both the down and up of Enter are sent. With no row selected, they send ACTION_SEARCH
        // carrying the query.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent intent = Phone.nextStarted();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("Hannah", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void webSearchButtonBrowsesTheQueryOnGoogle() {
        // Percent-encoding the query puts & as %26, space as %20 and # as %23 in the URL.
        Phone.type(mActivity, "Q&A #2");
        mActivity.findViewById(R.id.button_search_web).performClick();
        Intent intent = Phone.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.google.com/search?q=Q%26A%20%232", intent.getDataString());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void clearButtonEmptiesTheBoxAndBringsBackTheRecentResults() {
        Phone.type(mActivity, "an");
        // After the clear, the screen is back in its start state: empty box, hint shown, list
        // hidden.
        mActivity.findViewById(R.id.search_clear).performClick();
        Phone.settle();
        assertEquals("", ((EditText) mActivity.findViewById(R.id.search_src_text)).getText()
                .toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_recent_hint).getVisibility());
        assertEquals(View.GONE, mList.getVisibility());
    }
}
