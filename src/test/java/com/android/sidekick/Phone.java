/*
 * Test fixture that stands in for the phone. setUp installs six packages in Robolectric's package
 * manager, registers a fake search service that lists four searchable sources, starts a suggestion
 * provider with fixed rows for each source, and fills the activity manager's recent tasks. The
 * other helpers drive the app the way a user would (start, type, click, launch) and read results
 * back, while settle pumps the loopers so asynchronous filtering finishes before assertions. All
 * state is static, so setUp must run before each test.
 */
package com.android.sidekick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ISearchManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import phone.SearchService;
import phone.SuggestionProvider;

/**
 * Does the phone's part for the start example and the tests: the phone's search service and the
 * four search sources that SideKick groups, each with a few entries, a couple of recent tasks, and
 * starting SideKick the way the phone does.
 */
final class Phone {

    /**
     * The four search sources; CALENDAR and CAMERA are plain apps that appear only as application
     * results and recent tasks.
     */
    static final ComponentName APPLICATIONS = ComponentName.unflattenFromString(
            "com.android.providers.applications/com.android.providers.applications.ApplicationLauncher");
    static final ComponentName CONTACTS = ComponentName.unflattenFromString(
            "com.android.contacts/com.android.contacts.SearchResultsActivity");
    static final ComponentName MESSAGES = ComponentName.unflattenFromString(
            "com.android.mms/com.android.mms.ui.SearchActivity");
    static final ComponentName FILES = ComponentName.unflattenFromString(
            "com.android.fileexplorer/com.android.fileexplorer.SearchActivity");
    static final ComponentName CALENDAR = new ComponentName("com.example.calendar",
            "com.example.calendar.CalendarActivity");
    static final ComponentName CAMERA = new ComponentName("com.example.camera",
            "com.example.camera.CameraActivity");

    /**
     * Static handles that setUp assigns so tests can reach the service and providers; each setUp
     * call replaces them.
     */
    static SearchService searchService;
    static SuggestionProvider applications;
    static SuggestionProvider contacts;
    static SuggestionProvider messages;
    static SuggestionProvider files;

    private Phone() {
    }

    /** Sets up the phone: its apps, search service, search sources and recent tasks. */
    static void setUp() {
        // Each package gets one exported activity carrying the label, so resolveActivity and
        // loadLabel succeed for it.
        install(APPLICATIONS, "应用");
        install(CONTACTS, "联系人");
        install(MESSAGES, "短信");
        install(FILES, "文件");
        install(CALENDAR, "日历");
        install(CAMERA, "相机");

        searchService = new SearchService();
        // The second argument matches the authority that the provider for the same source is
        // registered under below, such as "mms" for MESSAGES.
        searchService.addSearchable(APPLICATIONS, "applications", Intent.ACTION_MAIN, null);
        searchService.addSearchable(CONTACTS, "contacts", Intent.ACTION_VIEW,
                "content://com.android.contacts/contacts/lookup");
        searchService.addSearchable(MESSAGES, "mms", Intent.ACTION_VIEW, null);
        searchService.addSearchable(FILES, "files", Intent.ACTION_VIEW, null);
        // Registering the object under the search service name routes the app's SearchManager
        // calls to this fake.
        ShadowServiceManager.addBinderService(Context.SEARCH_SERVICE, ISearchManager.class,
                searchService);

        // Icons are given as a resource id written as a string.
        String appIcon = Integer.toString(android.R.drawable.sym_def_app_icon);
        // Column names are chosen per source, and each addRow lists its values in that same column
        // order.
        applications = source("applications", SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_ICON_1, "suggest_intent_component");
        applications.addRow("日历 Calendar", appIcon, CALENDAR.flattenToString());
        applications.addRow("相机 Camera", appIcon, CAMERA.flattenToString());

        contacts = source("contacts", SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        contacts.addRow("Anna Chen", "138 0000 0001", "1");
        contacts.addRow("Daniel Li", "138 0000 0002", "2");
        contacts.addRow("Hannah Wang", "138 0000 0003", "3");

        messages = source("mms", SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA);
        messages.addRow("Anna Chen", "明天下午见", "content://mms-sms/conversations/1");
        messages.addRow("Daniel Li", "Camera is ready", "content://mms-sms/conversations/2");

        files = source("files", SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA, "suggest_intent_view_file");
        files.addRow("anna.jpg", "/sdcard/DCIM/anna.jpg",
                Integer.toString(android.R.drawable.ic_menu_gallery), "file:///sdcard/DCIM/anna.jpg", 1);
        files.addRow("plan.txt", "/sdcard/plan.txt",
                Integer.toString(android.R.drawable.ic_menu_agenda), "file:///sdcard/plan.txt", 1);

        List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<ActivityManager.RecentTaskInfo>();
        // The app's own task comes first, so the recent-apps screen's own-package skip is
        // exercised, leaving calendar and camera.
        tasks.add(task(new ComponentName(RuntimeEnvironment.getApplication(), SideKickActivity.class)));
        tasks.add(task(CALENDAR));
        tasks.add(task(CAMERA));
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(tasks);
    }

    private static void install(ComponentName component, String label) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = component.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        // The label is set on both the application and the activity, so loadLabel returns it from
        // either.
        pkg.applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg.packageName;
        activity.name = component.getClassName();
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        activity.applicationInfo = pkg.applicationInfo;
        pkg.activities = new ActivityInfo[] { activity };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
    }

    private static SuggestionProvider source(String authority, String... columns) {
        // setupContentProvider creates the provider and registers it under the authority, so
        // content resolver queries for that authority reach it.
        SuggestionProvider provider = Robolectric.setupContentProvider(SuggestionProvider.class,
                authority);
        provider.setColumns(columns);
        return provider;
    }

    private static ActivityManager.RecentTaskInfo task(ComponentName component) {
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        // Only baseIntent is set; origActivity stays null, so the recent-apps screen starts the
        // base intent's component.
        task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(component);
        return task;
    }

    static Intent launcherIntent() {
        // The intent a home screen sends when an app's icon is tapped.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static Intent globalSearchIntent() {
        // The intent the phone sends when its search key starts global search.
        return new Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH);
    }

    /** Starts SideKick with the intent that the phone sends, and lets it settle. */
    static ActivityController<SideKickActivity> start(Intent intent) {
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                SideKickActivity.class));
        // setup takes the activity through create, start, post-create, resume and becoming
        // visible.
        ActivityController<SideKickActivity> controller = Robolectric
                .buildActivity(SideKickActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Taps the search box, types the query into it, and waits for its results. */
    static void type(Activity activity, String query) {
        EditText box = activity.findViewById(R.id.search_src_text);
        // a touch puts the phone's window in touch mode
        box.getViewRootImpl().touchModeChanged(true);
        // Lets the touch-mode change be handled before focus is requested.
        settle();
        box.requestFocus();
        // Changing the text starts the filter; settle lets the filter thread finish the query and
        // post its results.
        box.setText(query);
        settle();
    }

    /** The row view at the list position. */
    static View row(ListView list, int position) {
        // List positions are offset by the first visible position, since getChildAt counts only
        // visible rows: position 5 with row 3 first on screen is child 2, and an off-screen row
        // gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row at the list position of the search screen's results. */
    static void click(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.result_list);
        // The position is a list position, so any header rows count toward it.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The intent of the activity that SideKick started last, taken off the phone's list. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The cursor behind the search screen's results. */
    static Cursor results(Activity activity) {
        ListView list = activity.findViewById(R.id.result_list);
        // The result list has header or footer views, so its adapter is a HeaderViewListAdapter
        // that wraps the CursorAdapter.
        return ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
                .getCursor();
    }

    /** The first lines of the search screen's results, in order, each followed by ';'. */
    static String resultTexts(Activity activity) {
        Cursor rows = results(activity);
        StringBuilder texts = new StringBuilder();
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            // Column 0 is read as each row's first line, and the cursor is left past its last row.
            texts.append(rows.getString(0)).append(';');
        }
        return texts.toString();
    }

    /** Starts SideKick by global search, launches the result at the position, and closes it. */
    static void launch(String query, int position) {
        ActivityController<SideKickActivity> controller = start(globalSearchIntent());
        type(controller.get(), query);
        click(controller.get(), position);
        // Ends the activity's lifecycle as closing it would; settle then runs whatever work it
        // posted.
        controller.pause().stop().destroy();
        settle();
    }

    /** Runs the main looper and the filter's thread until both are idle. */
    static void settle() {
        // Four rounds, because work on one looper can post to another; each round idles every
        // background looper and then advances the main looper by 300 ms, so posted delays
        // totalling up to 1.2 s get run.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    // The main looper is skipped here because it is advanced by time below instead
                    // of being idled.
                    if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // the filter's thread quit after a while with nothing to do
                }
            }
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(300));
        }
    }
}
