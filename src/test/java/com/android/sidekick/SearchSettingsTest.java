/*
 * Checks the search settings. The options menu opens SearchableItemsSettings with SideKick still
 * behind it, and a later plain pause finishes SideKick. Preference clicks in the settings take
 * effect at once in the open search screen's results.
 */
package com.android.sidekick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchSettingsTest {

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void menuOpensTheSettingsWithSideKickBehindThemAndAPlainPauseClosesIt() {
        ActivityController<SideKickActivity> controller = Phone.start(Phone.globalSearchIntent());
        // Menu item 1 opens the settings, which is the next activity Phone records.
        assertTrue(shadowOf(controller.get()).clickMenuItem(1));
        assertEquals(SearchableItemsSettings.class.getName(),
                Phone.nextStarted().getComponent().getClassName());
        // The pause and stop caused by opening the settings leave SideKick running. After a
        // restart and resume, the next plain pause finishes it.
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
        controller.restart().resume().pause();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void changesReachTheOpenSearchScreen() {
        SideKickActivity activity = Phone.start(Phone.globalSearchIntent()).get();
        for (int i = 0; i < 12; i++) {
            // Twelve added contacts, Test 0 to Test 11, exceed the result limit so its effect can
            // be seen.
            Phone.contacts.addRow("Test " + i, "139 0000 00" + i, "1" + i);
        }
        SearchableItemsSettings settings = Robolectric.buildActivity(SearchableItemsSettings.class)
                .setup().get();
        ListView items = settings.getListView();
        // sources at 1 to 4, the limits at 6 to 8, Baidu at 9
        assertEquals("联系人", ((CheckBoxPreference) items.getItemAtPosition(2)).getTitle());
        assertTrue(((CheckBoxPreference) items.getItemAtPosition(8)).isChecked());
        // Clicking position 6 clears the check at 8. The query Test then yields only 10 rows for
        // the 12 added contacts.
        items.performItemClick(null, 6, 6);
        assertFalse(((CheckBoxPreference) items.getItemAtPosition(8)).isChecked());
        Phone.type(activity, "Test");
        assertEquals(10, Phone.results(activity).getCount());

        // Position 2 is the contacts source, so after this click the query an lists only messages
        // and files.
        items.performItemClick(null, 2, 2);
        Phone.type(activity, "an");
        assertEquals("Anna Chen;Daniel Li;anna.jpg;plan.txt;", Phone.resultTexts(activity));

        // Position 9 switches web search to Baidu, and the web button then opens Baidu with the
        // query.
        items.performItemClick(null, 9, 9);
        activity.findViewById(R.id.button_search_web).performClick();
        assertEquals("https://www.baidu.com/s?wd=an", Phone.nextStarted().getDataString());
    }
}
