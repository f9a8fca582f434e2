/*
 * Merges search suggestions from several system searchable components into one 17-column
 * FlexMatrixCursor, and keeps a list of recently used suggestions that is saved to files. query
 * initializes lazily: it loads settings, then the enabled searchables, then the recents read back
 * from files. An empty constraint returns the shared recent cursor; any other constraint returns a
 * new cursor filled from each enabled searchable in turn. makeOrder numbers the rows and marks
 * where each searchable's group starts and ends, and the getters read those columns back. Column
 * 14 indexes mEnabledSearchables, so a row only makes sense against the list it was built with.
 */
package com.android.sidekick;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.webkit.URLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

//search all of the searchable components to get combined results
public class GroupCorpus {

    /**
     * Ranked by indexOfDefaultEnabledComponent: applications 0, contacts 1, messages 2, files 49,
     * and any other component 50.
     */
    private static final ComponentName COMPONENT_APPLICATIONS
            = ComponentName.unflattenFromString("com.android.providers.applications/com.android.providers.applications.ApplicationLauncher");
    private static final ComponentName COMPONENT_CONTACTS
            = ComponentName.unflattenFromString("com.android.contacts/com.android.contacts.SearchResultsActivity");
    private static final ComponentName COMPONENT_MESSAGES
            = ComponentName.unflattenFromString("com.android.mms/com.android.mms.ui.SearchActivity");
    private static final ComponentName COMPONENT_FILES
            = ComponentName.unflattenFromString("com.android.fileexplorer/com.android.fileexplorer.SearchActivity");

    Context mContext;
    /**
     * Filled by loadSearchSettings. It is null after a NullPointerException there and empty when
     * no preference key parses as a component. Either case makes loadLocalSearchables fall back to
     * the default components.
     */
    private List<ComponentName> mEnabledSearchComponents = null;
    /**
     * The position of a searchable in this list is the value stored in column 14 of every row and
     * the number in its recent file's name.
     */
    private List<SearchableInfo> mEnabledSearchables;
    //cols of cursor come from different searchablecomponent
    private static final String[] mMatrixCursorCols = {
        "suggest_text_1", "suggest_text_2",
        "suggest_text_2_url",
        "suggest_icon_1", "suggest_icon_2",
        "suggest_background_color",
        "suggest_intent_action", "suggest_intent_data",
        "suggest_intent_data_id", "suggest_intent_component",
        "suggest_intent_query",
        "suggest_intent_extra_data", "suggest_intent_view_file",
        //search manager use "_id" considering a provider column.
        //replace it with new id against one single MatrixCursor
        "_id", "__index_by_si", "__status",
        "__usage_count"
    };
    //cursor columns index
    private static final int[] mCursorColumnIndex = new int[mMatrixCursorCols.length];
    private String mWebSearchEngine;
    private ColorStateList mUrlColor;
    /**
     * Stays -1 unless a preference selects 30 or 10, and is passed unchanged as the limit of every
     * getSuggestions call.
     */
    private int mQueryLimit = -1;
    /**
     * Static and built on first use, so all instances share one ranking list.
     */
    private static List<ComponentName> sDefaultEnabledComponents = null;
    private SearchManager mSearchManager;
    private List<ComponentName> mDefaultMultiIconComponents = null;
    //has initialized ?
    private boolean mInited;
    /**
     * Set by each query call. deleteRecentItem relies on it so that row ids are only looked up in
     * the recent cursor.
     */
    private boolean mInRecentMode;
    //use to search history suggestions
    FlexMatrixCursor mSearchRecent;

    public GroupCorpus(Context context) {
        mContext = context;
        mSearchManager = (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);
        mInited = false;
    }

    /**
     * The order matters: the searchables depend on the enabled components from settings, and
     * loading recents maps each file to an index in mEnabledSearchables.
     */
    private void init() {
        loadSearchSettings();
        loadLocalSearchables();
        loadSearchRecent();
        mInited = true;
    }

    private void loadSearchSettings() {
        try {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            // Every preference key that parses as a flattened component name counts as a search
            // component, and it is enabled unless stored as false. Keys such as "ten" or "baidu"
            // do not parse as component names, so they are skipped here.
            Set<String> components = preferences.getAll().keySet();
            mEnabledSearchComponents = new ArrayList<ComponentName>();
            for (String componentStr : components) {
                ComponentName name = ComponentName.unflattenFromString(componentStr);
                if (name != null) {
                    if (preferences.getBoolean(componentStr, true)) {
                        mEnabledSearchComponents.add(name);
                    }
                }
            }
            // "infinite" wins over "thirty", which wins over "ten". If none is true, the limit
            // keeps its previous value, which is -1 on a new instance.
            if (preferences.getBoolean("infinite", false)) {
                mQueryLimit = -1;
            } else if (preferences.getBoolean("thirty", false)) {
                mQueryLimit = 30;
            } else if (preferences.getBoolean("ten", false)) {
                mQueryLimit = 10;
            }
            if (preferences.getBoolean("baidu", false)) {
                mWebSearchEngine = mContext.getResources().getString(
                        R.string.default_web_search_engine_baidu);
            } else {
                mWebSearchEngine = mContext.getResources().getString(
                        R.string.default_web_search_engine_google);
            }
        } catch (NullPointerException e) {
            // Clearing the list makes loadLocalSearchables use the default components.
            mEnabledSearchComponents = null;
        }
    }

    //web content search intent
    Intent createBrowseIntent(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK lets the intent be started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The query is encoded and appended to the engine prefix before guessUrl normalizes it.
        String url = URLUtil.guessUrl(mWebSearchEngine + Uri.encode(query));
        intent.setData(Uri.parse(url));
        return intent;
    }

    private String getSearchableInfoRecentFilename(int index) {
        // For example, index 3 gives "<files dir>/search_recent_3".
        return mContext.getFilesDir().getAbsolutePath() + "/search_recent_" + index;
    }

    //load search history suggestion
    private void loadSearchRecent() {
        mSearchRecent = new FlexMatrixCursor(mMatrixCursorCols, true);
        //contains search component index
        ArrayList<Integer> loadedList = new ArrayList<Integer>();
        // At most 50 files are tried, and a missing or unreadable file is skipped silently.
        for (int i = 0; i < 50; i++) {
            try (SimpleParcelFile.Reader reader = SimpleParcelFile.newReader(
                        getSearchableInfoRecentFilename(i))) {
                String componentNameStr = reader.getString();
                if (componentNameStr != null) {
                    int sindex = getSearchablesIndex(
                            ComponentName.unflattenFromString(componentNameStr));
                    // Rows are tagged with the component's current index, not the file number, so
                    // recents survive a reordering of the searchables. If two files name the same
                    // component, the first one is used and later ones are skipped, and a component
                    // that is no longer enabled gives -1 and is ignored.
                    if (sindex != -1 && !loadedList.contains(sindex)) {
                        loadedList.add(sindex);
                        Integer itemCount = reader.getInteger();
                        // The count must equal the 17 columns written by saveSearchRecent,
                        // otherwise the file's rows are not read.
                        if (itemCount != null && itemCount == mMatrixCursorCols.length) {
                            // rows are read until the reader throws at the end of the file
                            for (;;) {
                                Object[] row = readNewRow(reader, sindex);
                                mSearchRecent.addRow(row);
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        // Sorting groups the rows by searchable index, which makeOrder needs to mark each group's
        // first and last row.
        sortSearchRecent();
        makeOrder(mSearchRecent);
    }

    private Object[] readNewRow(SimpleParcelFile.Reader reader, int searchInfoIndex)
            throws NumberFormatException, IOException {
        // Only the 13 provider columns, 0 to 12, are stored. Columns 13 (id) and 15 (status) stay
        // null until makeOrder fills them.
        Object[] row = new Object[mMatrixCursorCols.length];
        //read from search recent history
        for (int j = 0; j < mMatrixCursorCols.length - 4; j++) {
            row[j] = reader.getString();
        }
        //set valid value
        row[14] = searchInfoIndex;
        // The usage count is stored after the 13 strings, in the same order saveSearchRecent
        // writes them.
        row[16] = reader.getInteger();
        return row;
    }

    /**
     * Writes into the rows from getCurrentRow. The id counts up from 0 in cursor order, and the
     * status depends on each row's neighbours with the same searchable index. For indexes
     * [0,0,0,1,2,2] the statuses become [1,2,3,4,1,3]. Rows must be contiguous per index: an index
     * that appears again later starts a new group.
     */
    private void makeOrder(FlexMatrixCursor c) {
        if (c != null) {
            // The column to make the order by is SearchableInfo index,
            // it is use to retrieve data from GroupCorpus
            Object[] previous = null;
            boolean single = false;
            int ref_id = -1;
            int i = 0;
            if (c.moveToFirst()) {
                single = true;
                for (;;) {
                    Object[] value = c.getCurrentRow();
                    // set valid column id value
                    value[13] = i++;
                    // status: 1 first, 2 normal, 3 last, 4 only one of its SearchableInfo
                    int indexSI = c.getInt(14);
                    // ref_id starts at -1 and the indexes are never negative, so the first row
                    // always opens a group. When a new group opens, the previous row is closed as
                    // 3 (last) or 4 (alone).
                    if (indexSI != ref_id) {
                        ref_id = indexSI;
                        value[15] = 1;
                        if (previous != null) {
                            previous[15] = single ? 4 : 3;
                        }
                        single = true;
                    } else {
                        value[15] = 2;
                        single = false;
                    }
                    previous = value;
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
            if (previous != null) {
                // The loop ends without closing the final group, so its last row is marked here.
                previous[15] = single ? 4 : 3;
            }
        }
    }

    //save search history
    private void saveSearchRecent() {
        // Does nothing before init or after close, so an uninitialized instance never overwrites
        // the files.
        if (mInited) {
            // Save each SearchableInfo's available recent.
            // To make it clear and without repented data.
            try {
                for (int i = 0; i < mEnabledSearchables.size(); i++) {
                    SimpleParcelFile.Writer writer;
                    // File i is rewritten for searchable i. Any file numbered at or beyond the
                    // list size is left as it is.
                    writer = SimpleParcelFile.newWriter(getSearchableInfoRecentFilename(i));
                    writer.putString(mEnabledSearchables.get(i).getSearchActivity()
                            .flattenToString());
                    writer.putInteger(mMatrixCursorCols.length);
                    if (mSearchRecent.moveToFirst()) {
                        for (;;) {
                            if (mSearchRecent.isAfterLast()) {
                                break;
                            }
                            // Only rows of this searchable go into its file, so each row is
                            // written exactly once across all files.
                            if (i == mSearchRecent.getInt(14)) {
                                for (int j = 0; j < mMatrixCursorCols.length - 4; j++) {
                                    writer.putString(mSearchRecent.getString(j));
                                }
                                writer.putInteger(mSearchRecent.getInt(16));
                            }
                            mSearchRecent.moveToNext();
                        }
                    }
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders rows by searchable index ascending, then by usage count ascending. Both rows need 17
     * entries, otherwise IllegalStateException is thrown. Columns 14 and 16 must hold Integers,
     * since getRowColumnInteger yields null otherwise and intValue then throws
     * NullPointerException.
     */
    private Comparator<Object[]> mRowUsageCountComparator = new Comparator<Object[]>() {
        public int compare(Object[] object1, Object[] object2) {
            if (!checkCursorRow(object1) || !checkCursorRow(object2)) {
                throw new IllegalStateException();
            }
            //compare by SearchableInfo index
            return getRowColumnInteger(object1, 14)
                .intValue() > getRowColumnInteger(object2, 14)
                .intValue() ? 1 : getRowColumnInteger(object1,
                14).intValue() < getRowColumnInteger(
                        object2, 14).intValue() ? -1 :
            //if their SearchableInfo indexes are equal , compare by usage count
            getRowColumnInteger(object1, 16).intValue() >
                    getRowColumnInteger(object2, 16).intValue() ?
                    1 : getRowColumnInteger(object1, 16)
                    .intValue() < getRowColumnInteger(
                    object2, 16).intValue() ? -1 : 0;
        }

    };
    private Comparator<Object[]> mRowContentComparator = new Comparator<Object[]>() {
        public int compare(Object[] object1, Object[] object2) {
            // This only tests equality of the 13 provider columns: 0 when equal, -1 otherwise. Two
            // nulls are equal, a null never equals a value. Values compare as text, since a row read
            // back from its file holds strings. Id, index, status and usage count are ignored.
            int result = -1;
            if (object1.length == object2.length) {
                result = 0;
                for (int i = 0; i < mMatrixCursorCols.length - 4; i++) {
                    if (object1[i] == null || object2[i] == null) {
                        if (object1[i] != object2[i]) {
                            result = -1;
                            break;
                        }
                    } else {
                        if (!object1[i].toString().equals(object2[i].toString())) {
                            result = -1;
                            break;
                        }
                    }
                }
            }
            return result;
        }
    };
    //make search components order by their default component index
    private Comparator<SearchableInfo> mSearchComponentComparator
            = new Comparator<SearchableInfo>() {
        // Orders searchables by default rank, so applications (0) come before files (49) and both
        // come before any other component (50).
        public int compare(SearchableInfo object1, SearchableInfo object2) {
            int val1 = indexOfDefaultEnabledComponent(object1.getSearchActivity());
            int val2 = indexOfDefaultEnabledComponent(object2.getSearchActivity());
            return val1 < val2 ?
                    -1 : 1;
        }
    };

    /**
     * For rows of equal length, adds one to the usage count in the first row's column 16 (for
     * example 3 becomes 4) and reports the merge as done. If that column is null, the unboxing
     * throws NullPointerException.
     */
    private FlexMatrixCursor.Merger<Object[]> mRecentMerger = new FlexMatrixCursor.Merger<Object[]>() {
        public boolean merge(Object[] object1, Object[] object2) {
            boolean result;
            if (object1.length != object2.length) {
                result = false;
            } else {
                result = true;
                int i = (Integer) object1[16];
                object1[16] = i + 1;
            }
            return result;
        }
    };

    private void sortSearchRecent() {
        if (mSearchRecent != null) {
            mSearchRecent.sort(mRowUsageCountComparator);
        }
    }

    // add the item into mSearchRecent Cursor in right position.
    void addSearchRecent(Cursor cursor) {
        if (cursor != null && cursor instanceof FlexMatrixCursor) {
            FlexMatrixCursor fc = (FlexMatrixCursor) cursor;
            Object[] current = fc.getCurrentRow();
            // The row at the given cursor's current position is merged by content. A matching
            // recent row gets its usage count raised through mRecentMerger.
            mSearchRecent.mergeRow(current, mRowContentComparator, mRecentMerger);
        }
    }

    // load supported and enabled SearchableInfos
    private void loadLocalSearchables() {
        List<SearchableInfo> searchables = mSearchManager.getSearchablesInGlobalSearch();
        mEnabledSearchables = new ArrayList<SearchableInfo>();
        // With no components from settings, every global searchable ranked below 50 is kept, in
        // the order the SearchManager returns them.
        if (mEnabledSearchComponents == null || mEnabledSearchComponents.size() == 0) {
            for (SearchableInfo si : searchables) {
                if (indexOfDefaultEnabledComponent(si.getSearchActivity()) != 50) {
                    mEnabledSearchables.add(si);
                }
            }
        } else {
            // Components that are not among the global searchables are dropped. The rest are then
            // sorted by default rank.
            for (ComponentName cn : mEnabledSearchComponents) {
                int index = getSearchablesIndex(searchables, cn);
                if (index != -1) {
                    mEnabledSearchables.add(searchables.get(index));
                }
            }
            Collections.sort(mEnabledSearchables, mSearchComponentComparator);
        }
    }

    private int getSearchablesIndex(ComponentName name) {
        return getSearchablesIndex(mEnabledSearchables, name);
    }

    /**
     * Linear search that returns the position of the first searchable whose search activity equals
     * the name, or -1 when none matches, including a null name.
     */
    private int getSearchablesIndex(List<SearchableInfo> searchables, ComponentName name) {
        int i = 0;
        for (SearchableInfo si : searchables) {
            if (si.getSearchActivity().equals(name)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public Cursor query(CharSequence constraint) {
        if (!mInited) {
            init();
        }
        // A null or empty constraint returns the shared recent cursor itself, not a new one.
        if (TextUtils.isEmpty(constraint)) {
            mInRecentMode = true;
            return getRecent();
        }
        mInRecentMode = false;
        return getSuggestions(constraint);
    }

    public boolean inRecentMode() {
        return mInRecentMode;
    }

    private Cursor getRecent() {
        return mSearchRecent;
    }

    private Cursor getSuggestions(CharSequence constraint) {
        // A new cursor is built for every query. Each searchable's rows are added in one
        // contiguous run, so makeOrder sees one group per searchable.
        FlexMatrixCursor mc = new FlexMatrixCursor(mMatrixCursorCols, -1);
        Object[] colVals = null;
        for (int i = 0; i < mEnabledSearchables.size(); i++) {
            //get cursot of each supported search activity
            Cursor cursor = mSearchManager.getSuggestions(
                    mEnabledSearchables.get(i), constraint.toString(), mQueryLimit);
            //load cursor columns index
            loadCursorColumnIndex(cursor);
            // The column positions are reloaded for each provider cursor before the null check,
            // because each provider may lay out its columns differently. loadCursorColumnIndex
            // ignores a null cursor.
            if (cursor != null) {
                if (colVals == null) {
                    colVals = new Object[mMatrixCursorCols.length];
                }
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        //load cursor content of each raw into Object[]
                        for (int j = 0; j < colVals.length - 4; j++) {
                            colVals[j] = loadCursorColumnValue(cursor, j);
                        }
                        // The same colVals array is refilled for every row. Column 16 starts at 0
                        // for new suggestions, and columns 13 and 15 are filled by makeOrder.
                        colVals[14] = i;
                        colVals[16] = 0;
                        //add the cursor row into mc
                        mc.addRow(colVals);
                        cursor.moveToNext();
                    }
                }
                // Each provider cursor is closed once its rows have been copied.
                cursor.close();
            }
        }
        // Generate the order cursor
        makeOrder(mc);
        return mc;
    }

    private void loadCursorColumnIndex(Cursor c) {
        if (c != null) {
            // Only slots 0 to 12 are set, and getColumnIndex gives -1 for a missing column. The
            // array is static, so all instances share these positions.
            mCursorColumnIndex[0] = c.getColumnIndex("suggest_text_1");
            mCursorColumnIndex[1] = c.getColumnIndex("suggest_text_2");
            mCursorColumnIndex[2] = c.getColumnIndex("suggest_text_2_url");
            mCursorColumnIndex[3] = c.getColumnIndex("suggest_icon_1");
            mCursorColumnIndex[4] = c.getColumnIndex("suggest_icon_2");
            mCursorColumnIndex[5] = c.getColumnIndex(
                    "suggest_background_color");
            mCursorColumnIndex[6] = c.getColumnIndex(
                    "suggest_intent_action");
            mCursorColumnIndex[7] = c.getColumnIndex("suggest_intent_data");
            mCursorColumnIndex[8] = c.getColumnIndex(
                    "suggest_intent_data_id");
            mCursorColumnIndex[9] = c.getColumnIndex(
                    "suggest_intent_component");
            mCursorColumnIndex[10] = c.getColumnIndex("suggest_intent_query");
            mCursorColumnIndex[11] = c.getColumnIndex(
                    "suggest_intent_extra_data");
            mCursorColumnIndex[12] = c.getColumnIndex(
                    "suggest_intent_view_file");
        }
    }

    private Object loadCursorColumnValue(Cursor c, int colIndex) {
        // A missing column reads as null. Columns 5 (background color) and 12 (view-as-file flag)
        // are read as ints, and every other column as a string.
        return (mCursorColumnIndex[colIndex] == -1) ? null
                : ((colIndex == 5 || colIndex == 12) ?
                        c.getInt(mCursorColumnIndex[colIndex]) :
                            c.getString(mCursorColumnIndex[colIndex]));
    }

    SearchableInfo getSearchableInfo(Cursor c) {
        // Column 14 must still match the current mEnabledSearchables. A row built before that list
        // was reloaded could point at another searchable or past the end.
        return (c == null) ? null : mEnabledSearchables.get(
                c.getInt(14));
    }

    Context getSearchableContext(Cursor c) {
        SearchableInfo si = getSearchableInfo(c);
        return (si == null) ? null
                : si.getProviderContext(mContext, si.getActivityContext(mContext));
    }

    //text format of url
    private CharSequence formatUrl(CharSequence url) {
        // The color is resolved from the theme on the first call only and reused afterwards.
        if (mUrlColor == null) {
            TypedValue colorValue = new TypedValue();
            mContext.getTheme().resolveAttribute(
                    16843367, colorValue, true);
            mUrlColor = mContext.getResources().getColorStateList(colorValue.resourceId);
        }
        SpannableString text = new SpannableString(url);
        text.setSpan(new TextAppearanceSpan(null, 0, 0, mUrlColor, null), 0, url.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    String getText1(Cursor cursor) {
        return cursor.getString(0);
    }

    CharSequence getText2(Cursor cursor) {
        // A URL in column 2 takes precedence and is styled across its whole length. Otherwise the
        // plain text from column 1 is returned.
        CharSequence text = cursor.getString(2);
        if (text != null) {
            text = formatUrl(text);
        } else {
            text = cursor.getString(1);
        }
        return text;
    }

    String getIcon1(Cursor cursor) {
        return cursor.getString(3);
    }

    String getIcon2(Cursor cursor) {
        return cursor.getString(4);
    }

    String getIntentData(Cursor cursor) {
        String data = cursor.getString(7);
        // When the row gives no data, the searchable's default suggest intent data is used
        // instead.
        if (data == null) {
            data = getSearchableInfo(cursor).getSuggestIntentData();
        }
        return data;
    }

    public String getQuery(Cursor cursor) {
        return cursor.getString(10);
    }

    public String getIntentComponentName(Cursor cursor) {
        return cursor.getString(9);
    }

    public String getIntentAction(Cursor cursor) {
        String action = cursor.getString(6);
        if (action == null) {
            // When the row gives no action, the searchable's default suggest intent action is
            // used.
            action = getSearchableInfo(cursor).getSuggestIntentAction();
        }
        return action;
    }

    public String getIntentDataID(Cursor cursor) {
        return cursor.getString(8);
    }

    public String getIntentExtraData(Cursor cursor) {
        return cursor.getString(11);
    }

    public int getColumnStatus(Cursor cursor) {
        // Returns the 1 to 4 status written by makeOrder.
        return cursor.getInt(15);
    }

    public void close() {
        // Saving must come before the cursor is dropped. Clearing mInited makes the next query or
        // onShow reload everything from the files.
        saveSearchRecent();
        mSearchRecent = null;
        mInited = false;
    }

    private boolean checkCursorRow(Object row) {
        // instanceof is already false for null, so only an Object[] of exactly 17 entries passes.
        return (row instanceof Object[]) ? (row != null
                && ((Object[]) row).length == mMatrixCursorCols.length) : false;
    }

    private Integer getRowColumnInteger(Object[] row, int col) {
        // Any value that is not an Integer, null included, gives null.
        return (row[col] instanceof Integer) ? (Integer) row[col] :
                    null;
    }

    public boolean deleteRecentItem(int id) {
        // Outside recent mode the id would refer to a suggestions cursor, so nothing is deleted
        // and false is returned.
        if (!inRecentMode()) {
            return false;
        } else {
            return mSearchRecent.deleteRow(mSearchRecent.findRow(new RowIDComparator(id)));
        }
    }

    private class RowIDComparator implements Comparator<Object[]> {

        private int mId;

        RowIDComparator(int id) {
            mId = id;
        }

        /**
         * Matches a row whose column 13 id equals mId, which is boxed for the comparison.
         */
        public boolean equals(Object row) {
            return !checkCursorRow(row) ? false : ((Object[]) row)[13]
                    .equals(mId);
        }

        public int compare(Object[] object1, Object[] object2) {
            // TODO prompt indicate that it has been not implemented
            return -1;
        }
    }

    public boolean getIntentViewAsFile(Cursor cursor) {
        // A null cursor or a null column 12 counts as false. Only the value 1 means the intent
        // views a file.
        return (cursor != null && !cursor.isNull(12)) ? (cursor.getInt(12)== 1) : false;
    }

    public boolean isMultiIconComponent(Cursor cursor) {
        // The list is built on first use. Only applications and files are multi-icon components.
        if (mDefaultMultiIconComponents == null) {
            mDefaultMultiIconComponents = new LinkedList<ComponentName>();
            mDefaultMultiIconComponents.add(COMPONENT_APPLICATIONS);
            mDefaultMultiIconComponents.add(COMPONENT_FILES);
        }
        return mDefaultMultiIconComponents.contains(getSearchableInfo(cursor).getSearchActivity());
    }

    public static int indexOfDefaultEnabledComponent(ComponentName name) {
        if (sDefaultEnabledComponents == null) {
            sDefaultEnabledComponents = new LinkedList<ComponentName>();
            sDefaultEnabledComponents.add(COMPONENT_APPLICATIONS);
            sDefaultEnabledComponents.add(COMPONENT_CONTACTS);
            sDefaultEnabledComponents.add(COMPONENT_MESSAGES);
            //Bookmarks is not included
        }
        int index = sDefaultEnabledComponents.indexOf(name);
        // Components outside the default list rank 50, except files, which rank 49. This is why
        // files are enabled by default while other components are not.
        return index == -1 ? (name.equals(COMPONENT_FILES) ? 49 : 50) : index;
    }

    void reloadSearchSettings() {
        // The recents are saved first, since init reads them back from the files.
        saveSearchRecent();
        init();
    }

    public int getRecentCount() {
        // Returns 0 after close, because the recent cursor is dropped there.
        return (mSearchRecent == null ? 0 : mSearchRecent.getCount());
    }

    public void onShow() {
        // Lets the data be loaded before the first query, and avoids a second init when query
        // already ran.
        if (!mInited) {
            init();
        }
    }
}
