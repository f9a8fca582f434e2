/*
 * Hosts a search box above a result list backed by GroupSearchAdapter. Each edit stores the text
 * in mUserQuery and runs the adapter's Filter. The adapter reports back through onStartQuery and
 * onEndQuery, which post display-state changes to the UI thread through the parent activity.
 * Clicks and Enter or Search presses move the adapter's cursor to a row, turn it into an intent,
 * start it and finish the parent. init runs only from fromXml, so a view built any other way keeps
 * its view fields null.
 */
package com.android.sidekick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Acts as its own click, touch and list-item listener and as the adapter's status listener. init
 * wires these callbacks to this object, and the adapter constructor also receives it.
 */
public class GroupSearchView extends LinearLayout implements
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, GroupSearchAdapter.StatusChangeAsyncListener {
    /**
     * The parent activity can implement this to learn which query led to a suggestion launch.
     * onItemClick calls it only after the launch returned true.
     */
    public interface OnLaunchSuggestionListener {
        public void onLaunchSuggestion(CharSequence query);
    }

    /* search the source using a query */
    private static final int SOURCE_QUERY = 1;

    /**
     * Holds the latest edit-box text, set by setUserQuery on each change and null before the first
     * one. The filter, the no-result title and the empty-query state checks all read it.
     */
    private CharSequence mUserQuery;

    private ResultView mResultView;
    private PinnedHeaderListView mResultList;

    private GroupSearchAdapter mSearchAdapter;
    private Filter mSearchFilter;

    private EditText mSearchEditText;

    private View mSearchWebBtn;
    private View mSearchSettingBtn;

    private TextView mSearchRecentHint;
    private TextView mSearchNoResultTitle;

    private TextView mResultListHeaderText;
    private View mResultListHeader;
    private String mResultListHeaderHintSearch;
    private String mResultListHeaderHintRecent;
    private View mResultListFooter;
    private View mDeleteTipsText;
    private String mSearchNoResultTitleText;

    /**
     * This drawable cache is handed to the adapter. Its weak keys let an entry drop once nothing
     * else holds the key string.
     */
    private final WeakHashMap<String, Drawable.ConstantState> mOutsideDrawablesCache = new WeakHashMap<String, Drawable.ConstantState>();

    /**
     * Only fromXml sets this, and only when the inflating context is an Activity. It is used to
     * post UI work, to finish after a launch and as the OnLaunchSuggestionListener target.
     */
    private Activity mParent = null;
    private InputMethodManager mImm;

    /**
     * Makes onShow run the initial history query only once. onResume refilters only after this is
     * set.
     */
    private boolean mHistoryLoaded = false;

    public GroupSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mImm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mHistoryLoaded = false;
    }

    /**
     * Inflates the layout without a parent, records the activity and runs init, which no other
     * path calls.
     */
    public static GroupSearchView fromXml(Context context) {
        GroupSearchView searchView = (GroupSearchView) LayoutInflater.from(
                context).inflate(R.layout.group_search_view, null);
        if (context instanceof Activity) {
            searchView.mParent = (Activity) context;
        }
        searchView.init();
        return searchView;
    }

    private void init() {
        mSearchEditText = (EditText) findViewById(R.id.search_src_text);

        findViewById(R.id.search_clear).setOnClickListener(this);

        mSearchRecentHint = (TextView) findViewById(R.id.search_recent_hint);
        mSearchNoResultTitle = (TextView) findViewById(R.id.search_no_result_title);

        mSearchEditText.addTextChangedListener(mTextWatcher);
        mSearchEditText.setOnKeyListener(mTextKeyListener);

        // ResultList and its footer
        mResultListFooter = LayoutInflater.from(getContext()).inflate(
                R.layout.result_list_footer, null, false);
        mResultListFooter.findViewById(R.id.button_search_setting)
                .setOnClickListener(this);
        mResultListFooter.findViewById(R.id.button_search_web)
                .setOnClickListener(this);
        mDeleteTipsText = mResultListFooter.findViewById(R.id.tips);
        mSearchWebBtn = mResultListFooter.findViewById(R.id.button_search_web);
        mSearchSettingBtn = mResultListFooter
                .findViewById(R.id.button_search_setting);

        // The adapter gets this view as its status listener and the shared drawable cache.
        // ResultView and the list both use this one adapter instance.
        mResultList = (PinnedHeaderListView) findViewById(R.id.result_list);
        mSearchAdapter = new GroupSearchAdapter(getContext(), this,
                mOutsideDrawablesCache);
        mResultView = (ResultView) findViewById(R.id.result_view);
        mResultView.setSearchAdapter(mSearchAdapter);

        mResultList.setOnItemClickListener(this);
        mResultList.setOnItemSelectedListener(this);

        mResultListHeaderHintSearch = getResources().getString(
                R.string.search_result_header_hint_search);
        mResultListHeaderHintRecent = getResources().getString(
                R.string.search_result_header_hint_recent);
        mResultListHeader = LayoutInflater.from(getContext()).inflate(
                R.layout.result_list_header, null, false);
        mResultListHeaderText = (TextView) mResultListHeader
                .findViewById(R.id.text);

        // The header takes list position 0, so each cursor row sits one position lower in the list
        // than in the adapter. The false arguments keep the header and footer from being selected.
        mResultList.addHeaderView(mResultListHeader, null, false);
        mResultList.addFooterView(mResultListFooter, null, false);

        mResultList.setAdapter(mSearchAdapter);
        mResultList.setOnTouchListener(this);

        // Long presses go to a listener supplied by the adapter, not to this view.
        mResultList
                .setOnItemLongClickListener(mSearchAdapter
                        .getDeleteModeListener());

        // Builds the view the list pins at its top: a square of result_list_pinned_size, padded by
        // result_item_left_padding on the left, top and right, with no bottom padding.
        ImageView pv = new ImageView(mParent);
        pv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = (int) (getResources()
                .getDimension(R.dimen.result_list_pinned_size));
        LayoutParams lp = new LayoutParams(size, size);
        int padding = (int)getResources().getDimension(R.dimen.result_item_left_padding);
        pv.setPadding(padding, padding, padding, 0);
        pv.setLayoutParams(lp);
        mResultList.setPinnedHeaderView(pv);
        mResultList.setOnScrollListener(mSearchAdapter);
        // setUserQuery, onShow and onResume all query through this one Filter.
        mSearchFilter = mSearchAdapter.getFilter();
        mSearchNoResultTitleText = getContext().getResources().getString(
                R.string.search_no_result_hint);
    }

    /**
     * Maps five display states to visibilities. States 2 and 3 leave the footer tips and buttons
     * as they were, because the whole list is hidden. State 5 puts mUserQuery into the no-result
     * format, so query "abc" shows the hint with "abc" as its argument.
     */
    private void setViewState(int viewState) {
        switch (viewState) {
        // Empty query with recent results
        case 1:
            mSearchRecentHint.setVisibility(View.VISIBLE);
            mSearchNoResultTitle.setVisibility(View.GONE);
            mResultList.setVisibility(View.VISIBLE);
            mDeleteTipsText.setVisibility(View.VISIBLE);
            mSearchWebBtn.setVisibility(View.GONE);
            mSearchSettingBtn.setVisibility(View.GONE);
            break;
        // Empty query without results, only hint.
        case 2:
            mSearchRecentHint.setVisibility(View.VISIBLE);
            mSearchNoResultTitle.setVisibility(View.GONE);
            mResultList.setVisibility(View.GONE);
            break;
        // Query started, hide everything
        case 3:
            mSearchRecentHint.setVisibility(View.GONE);
            mSearchNoResultTitle.setVisibility(View.GONE);
            mResultList.setVisibility(View.GONE);
            break;
        // Query is not empty, and has results
        case 4:
            mSearchRecentHint.setVisibility(View.GONE);
            mSearchNoResultTitle.setVisibility(View.GONE);
            mResultList.setVisibility(View.VISIBLE);
            mDeleteTipsText.setVisibility(View.GONE);
            mSearchWebBtn.setVisibility(View.VISIBLE);
            mSearchSettingBtn.setVisibility(View.VISIBLE);
            break;
        // Show no result title
        case 5:
            mSearchRecentHint.setVisibility(View.GONE);
            mSearchNoResultTitle.setText(String.format(
                    mSearchNoResultTitleText, mUserQuery));
            mSearchNoResultTitle.setVisibility(View.VISIBLE);
            mResultList.setVisibility(View.VISIBLE);
            mDeleteTipsText.setVisibility(View.GONE);
            mSearchWebBtn.setVisibility(View.VISIBLE);
            mSearchSettingBtn.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    public void onStart() {
    }

    /**
     * Detaches the list and closes the adapter. Afterwards mSearchAdapter is null, and
     * onSuggestionsKey and reloadSearchSettings return early.
     */
    public void onDestroy() {
        closeSearchAdapter();
    }

    /**
     * Shows the keyboard and stops caching the result view's drawing while visible; onHide turns
     * caching back on. On the first call only, filter(null) runs an empty-query search to load
     * recent history.
     */
    void onShow() {
        mImm.showSoftInput(mSearchEditText, 0);
        mResultView.setDrawingCacheEnabled(false);
        mSearchAdapter.onShow();

        if (!mHistoryLoaded) {
            mSearchFilter.filter(null);
            mHistoryLoaded = true;
        }
    }

    void onHide() {
        mImm.hideSoftInputFromWindow(getWindowToken(), 0);
        mResultView.setDrawingCacheEnabled(true);
    }

    /**
     * The list is unset before the adapter closes, so it no longer reads from an adapter that has
     * been closed.
     */
    private void closeSearchAdapter() {
        mResultList.setAdapter(null);
        if (mSearchAdapter != null) {
            mSearchAdapter.close();
        }
        mSearchAdapter = null;
    }

    private boolean isSearchEditTextEmpty() {
        return TextUtils.isEmpty(mSearchEditText.getText());
    }

    /**
     * Returns true only when an Enter or Search key-down actually launched a suggestion. Key-ups,
     * other keys or a closed adapter return false and leave the event to the edit text.
     */
    private boolean onSuggestionsKey(View v, int keyCode, KeyEvent event) {
        // Preconditions. Make sure that we have a valid suggestion(if) and a
        // key

        if (mSearchAdapter == null) {
            return false;
        }

        // Only handle down key and special keys
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_SEARCH:
            // Launch selected suggestion(if); position - 1 skips the header view, as in onItemClick
            final int position = mResultList.getSelectedItemPosition() - 1;
            return launchSuggestion(position);

        default:
            return false;
        }
    }

    private void launchSearchSetting() {
        launchIntent(createSearchSettingIntent(mContext));
    }

    /**
     * Static so a caller without a view can build the same settings intent.
     */
    public static Intent createSearchSettingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, SearchableItemsSettings.class);
        return intent;
    }

    /**
     * Launches a search for the typed query at the given position.
     * 
     * @param position
     *            the position of the cursor row to use
     */
    private void launchQuerySearch(int position) {
        launchQuerySearch(position, KeyEvent.KEYCODE_UNKNOWN, null);
    }

    /**
     * Launches a web search for the current query.
     * 
     * @return true if the search was launched, false otherwise
     */
    private boolean launchWebSearch() {
        // With an empty edit box nothing is launched and the result is false. Otherwise the
        // adapter builds the web-search intent from mUserQuery.
        return !isSearchEditTextEmpty() ? launchIntent(mSearchAdapter
                .createWebSearchIntent(mUserQuery)) : false;
    }

    /**
     * Builds an ACTION_SEARCH intent from the edit text and the cursor row at position. If there
     * is no cursor or the position is out of range, nothing is launched and nothing is reported.
     */
    private void launchQuerySearch(int position, int actionKey,
            String actionMsg) {
        String query = mSearchEditText.getText().toString();
        String action = Intent.ACTION_SEARCH;

        Cursor c = mSearchAdapter.getCursor();
        if (c != null && c.moveToPosition(position)) {
            Intent intent = mSearchAdapter.createIntent(action, null, null,
                    query, null, null, actionKey, actionMsg, c);

            launchIntent(intent);
        }
    }

    /**
     * Launches an intent for the given position.
     * 
     * @param position
     *            the position of the suggestion to be launched
     * @return true if the suggestion was launched, false otherwise
     */
    private boolean launchSuggestion(int position) {
        return launchSuggestion(position, KeyEvent.KEYCODE_UNKNOWN, null);
    }

    /**
     * Moves the adapter's shared cursor to the row, then has the adapter build a corpus intent
     * with the query text. The result is false when there is no cursor, no such row or the launch
     * failed.
     */
    private boolean launchSuggestion(int position, int actionKey,
            String actionMsg) {
        boolean handled = false;

        Cursor c = mSearchAdapter.getCursor();
        if ((c != null) && c.moveToPosition(position)) {
            Intent intent = mSearchAdapter.createCorpusIntent(c,
                    mUserQuery == null ? null : mUserQuery.toString(),
                    actionKey, actionMsg);
            handled = launchIntent(intent);
        }
        return handled;
    }

    /**
     * Starts the intent and then finishes the parent. A RuntimeException from either call, such as
     * no activity matching the intent, is swallowed and the result is false.
     */
    private boolean launchIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        boolean ret = false;
        try {
            getContext().startActivity(intent);
            mParent.finish();
            ret = true;
        } catch (RuntimeException ex) {
        }

        return ret;
    }

    /**
     * Subtracts one for the header row, so a click at list position 3 launches cursor row 2.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (launchSuggestion(position - 1) && (mParent != null)
                && (mParent instanceof OnLaunchSuggestionListener)) {
            ((OnLaunchSuggestionListener) mParent)
                    .onLaunchSuggestion(mUserQuery);
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * setText fires the TextWatcher, which updates mUserQuery and refilters. A non-null query is
     * fully selected so that typing replaces it, and null empties the box.
     */
    void setQuery(CharSequence query) {
        if (mUserQuery != query) {
            mSearchEditText.setText(query);
            if (query != null) {
                mSearchEditText.selectAll();
            }
        }
    }

    /**
     * Refilters only when a new reference arrives. The filter's work then comes back through
     * onStartQuery and onEndQuery.
     */
    private void setUserQuery(String query) {
        if (mUserQuery != query) {
            mUserQuery = query;
            mSearchFilter.filter(query);
        }
    }

    public void onStartQuery() {
        // View changes go to the UI thread the way onEndQuery's do, so the two keep their order
        // even before this view is attached.
        mParent.runOnUiThread(new Runnable() {
            public void run() {
                setViewState(3);
            }
        });
    }

    /**
     * May be called off the UI thread. The count and type are captured in the runnable and applied
     * on the UI thread.
     */
    public void onEndQuery(int resultCount, int resultType) {
        mParent.runOnUiThread(new EndQueryRunnable(resultCount, resultType));
    }

    /**
     * Chooses the state from the result count and whether the query is empty. For example, 7
     * results for "abc" gives state 4 with the header formatted with 7, using the search text when
     * resultType is SOURCE_QUERY. Zero results with an empty query gives state 2 and a blank
     * header.
     */
    private class EndQueryRunnable implements Runnable {
        private int mResultCount;
        private int mResultType;

        EndQueryRunnable(int resultCount, int resultType) {
            mResultCount = resultCount;
            mResultType = resultType;
        }

        public void run() {
            if (mResultCount > 0) {
                if (TextUtils.isEmpty(mUserQuery)) {
                    setViewState(1);
                } else {
                    setViewState(4);
                }
                mResultListHeaderText
                        .setText(String.format(
                                mResultType == SOURCE_QUERY ? mResultListHeaderHintSearch
                                        : mResultListHeaderHintRecent,
                                mResultCount));
            } else {
                if (TextUtils.isEmpty(mUserQuery)) {
                    setViewState(2);
                } else {
                    setViewState(5);
                }
                mResultListHeaderText.setText("");
            }
        }
    }

    /**
     * Returning false leaves the list's own touch handling in place.
     */
    public boolean onTouch(View view, MotionEvent ev) {
        return false;
    }

    /**
     * Clear passes null to setQuery, which empties the query and refilters, then reopens the
     * keyboard. The web button finishes the parent when launchWebSearch returns true, and
     * launchIntent has already called finish on that path.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_clear:
            setQuery(null);
            mImm.showSoftInput(mSearchEditText, 0);
            break;
        case R.id.button_search_web:
            if (launchWebSearch()) {
                mParent.finish();
            }
            break;
        case R.id.button_search_setting:
            launchSearchSetting();
            break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int before,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int after) {
        }

        // Every edit passes the whole current text to setUserQuery, including the setText made by
        // setQuery.
        public void afterTextChanged(Editable s) {
            if (s.length() >= 0) {
                setUserQuery(s.toString());
            }
        }
    };

    /**
     * When the list is shown with a row selected, keys go to onSuggestionsKey. Otherwise,
     * releasing Enter with text in the box cancels any long press and calls launchQuerySearch with
     * the selected item id as the cursor position, consuming the key. Every other key is left
     * unconsumed.
     */
    View.OnKeyListener mTextKeyListener = new View.OnKeyListener() {
        /**
         * This listens for the user pressing the enter key when completing a
         * suggestion from the InputMethod. When a suggestion is being displayed
         * the user may use the arrow keys to select a suggestion, and select
         * using ENTER or SEARCH.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumed = false;
            if (mResultList.isShown()
                    && mResultList.getSelectedItemId() != AdapterView.INVALID_ROW_ID) {
                consumed = onSuggestionsKey(v, keyCode, event);
            } else if (!isSearchEditTextEmpty()) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP)) {
                    v.cancelLongPress();

                    launchQuerySearch((int) mResultList.getSelectedItemId());
                    consumed = true;
                }
            }
            return consumed;
        }
    };

    /**
     * Does nothing once onDestroy has cleared the adapter.
     */
    void reloadSearchSettings() {
        if (mSearchAdapter != null) {
            mSearchAdapter.reloadSearchSettings();
        }
    }

    public void onResume() {
        // Once the results have loaded, the filter runs again with the same query, so a change
        // made meanwhile shows.
        if (mHistoryLoaded) mSearchFilter.filter(mUserQuery);
    }
}
