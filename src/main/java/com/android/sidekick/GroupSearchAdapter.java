package com.android.sidekick;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaFile;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SimpleDeletableListItem;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

/**
 * The adapter for grouped search results, shown in a list with a pinned header.
 */
class GroupSearchAdapter extends ResourceCursorAdapter implements
        AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    private static final String LOG_TAG = "SuggestionsAdapter";

    private Context mContext;
    private GroupCorpus mGroupCorpus;
    public interface StatusChangeAsyncListener {
        void onStartQuery();
        void onEndQuery(int count, int type);
    }
    private StatusChangeAsyncListener mStatusListener;

    /** Flag whether close() has been called. */
    private boolean mClosed = false;

    private WeakHashMap<String, Drawable.ConstantState> mOutsideDrawablesCache;
    private AdapterView.OnItemLongClickListener mDeleteRecentListener;
    SimpleDeletableListItem mCurrentDeleteItem = null;
    private float mItemLeftPadding = 0;
    /**
     * The query being displayed in this adapter. It is used to highlight
     * the matching part of the first text line.
     */
    CharSequence mCurrentQuery = null;

    public GroupSearchAdapter(Context context, StatusChangeAsyncListener listener,
            WeakHashMap<String, Drawable.ConstantState> cache) {
        super(context,
                R.layout.search_item,
                null /* no initial cursor */,
                false /* no auto-requery */);
        mContext = context;
        mStatusListener = listener;
        mGroupCorpus = new GroupCorpus(mContext);
        mOutsideDrawablesCache = cache;
        // Typing forward posts the filter at once, but a shorter constraint than last time waits
        // 500 ms. For example, "abc" to "ab" waits, and "ab" to "abd" does not.
        getFilter().setDelayer(new Filter.Delayer() {
            private int mPreviousLength = 0;

            public long getPostingDelay(CharSequence constraint) {
                long delay = 0;
                if (constraint == null) {
                    // No delay for a null constraint
                    return 0;
                } else if (constraint.length() < mPreviousLength) {
                    // Delay the query while characters are being deleted
                    delay = 500;
                }
                // Only non-null constraints update the length, so a null query does not reset the
                // deletion check.
                mPreviousLength = constraint.length();

                return delay;
            }
        });
        mDeleteRecentListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mGroupCorpus.inRecentMode()) {
                    // Returning false outside recent mode lets normal long-click handling go on.
                    return false;
                }
                if (view instanceof SimpleDeletableListItem) {
                    // The item is kept so tryLeaveDeleteMode can close it later.
                    mCurrentDeleteItem = (SimpleDeletableListItem) view;
                    mCurrentDeleteItem.enterDeleteMode(
                            new ItemOnConfirmDeleteListener((SimpleDeletableListItem) view, id));
                }
                // In recent mode the long click is always consumed, even for rows that cannot be
                // deleted.
                return true;
            }
        };
        mItemLeftPadding = mContext.getResources().getDimension(R.dimen.result_item_left_padding);
    }

    public AdapterView.OnItemLongClickListener getDeleteModeListener() {
        return mDeleteRecentListener;
    }


    void tryLeaveDeleteMode() {
        if (mCurrentDeleteItem != null) {
            mCurrentDeleteItem.leaveDeleteMode();
            mCurrentDeleteItem = null;
        }
    }

    /**
     * Row ids feed the delete listener, which removes recent items by that id.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Queries the group corpus to obtain a live cursor.  This will be called
     * on a worker thread, so it's OK if the query is slow.
     * The results will be processed in the UI thread and changeCursor() will be called.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        Cursor cursor = null;
        // save the input for highlighting in bindView()
        mCurrentQuery = constraint;
        try {
            mStatusListener.onStartQuery();
            cursor = mGroupCorpus.query(constraint);
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "Search suggestions query threw an exception.", ex);
        }
        // Type 0 reports recent mode and 1 a normal search. The same pair also goes out from
        // confirmDelete.
        int type = mGroupCorpus.inRecentMode() ? 0 : 1;
        // The end of the query is always reported, even when the query threw, with a count of 0
        // then.
        mStatusListener.onEndQuery((cursor == null ? 0 : cursor.getCount()), type);
        // Clear the query if the current query returned no cursor
        if (cursor == null) {
            // Without a cursor there is nothing to highlight, so bindView must not keep using a
            // stale query.
            mCurrentQuery = null;
        }
        return cursor;
    }

    public void close() {
        // This must run before mClosed is set, because afterwards changeCursor refuses to swap
        // cursors and the old one would stay held.
        changeCursor(null);
        mGroupCorpus.close();
        mClosed = true;
    }

    @Override
    public void changeCursor(Cursor c) {
        if (mClosed) {
            Log.w(LOG_TAG, "Tried to change cursor after adapter was closed.");
            // A cursor arriving after close is closed here, since nobody else will release it.
            if (c != null) c.close();
            return;
        }
        try {
            super.changeCursor(c);
        } catch (Exception e) {
            Log.e(LOG_TAG, "error changing cursor and caching columns", e);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        v.setTag(new ChildViewCache(v));
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ChildViewCache views = (ChildViewCache) view.getTag();

        if (views.mText1 != null) {
            setViewText(views.mText1, mGroupCorpus.getText1(cursor), mCurrentQuery);
        }
        if (views.mText2 != null) {
            // Let the first line use two lines when there is no second text
            CharSequence text2 = mGroupCorpus.getText2(cursor);
            // Rows are recycled, so both branches set the line limits explicitly. Otherwise a row
            // could keep the limits of the row it showed before.
            if (TextUtils.isEmpty(text2)) {
                if (views.mText1 != null) {
                    views.mText1.setSingleLine(false);
                    views.mText1.setMaxLines(2);
                }
            } else {
                if (views.mText1 != null) {
                    views.mText1.setSingleLine(true);
                    views.mText1.setMaxLines(1);
                }
            }
            setViewText(views.mText2, text2, null);
        }
        if (views.mIcon2 != null) {
            setViewDrawable(views.mIcon2, getIcon2(cursor), true);
        }

        boolean isMultiIcon = mGroupCorpus.isMultiIconComponent(cursor);
        switch (mGroupCorpus.getColumnStatus(cursor)) {
            // Statuses 1 and 4 fall back to the default icon for single-icon rows. Statuses 2 and
            // 3 show an icon only for multi-icon rows and clear it otherwise.
            case 1:
            case 4: {
                if (views.mIcon1 != null) {
                    setViewDrawable(views.mIcon1,
                            (isMultiIcon ? getIcon1(cursor) : getDefaultIcon1(cursor)));
                }
                view.setBackgroundResource(R.drawable.search_item_bg);
                break;
            }
            case 2: {
                if (views.mIcon1 != null) {
                    setViewDrawable(views.mIcon1, (isMultiIcon ? getIcon1(cursor) : null));
                }
                view.setBackgroundResource(R.drawable.search_item_bg);
                break;
            }
            case 3: {
                if (views.mIcon1 != null) {
                    setViewDrawable(views.mIcon1, (isMultiIcon ? getIcon1(cursor) : null));
                }
                view.setBackgroundResource(R.drawable.search_item_sep_bg);
                break;
            }
            // Other statuses leave the icon and background exactly as the recycled view last had
            // them.
            default:
                break;
            }
        // setBackgroundResource can replace the view's padding with the background's own, so the
        // left padding is applied again after it on every bind.
        view.setPadding((int)mItemLeftPadding, 0, 0, 0);
    }
    /**
     * Highlights each run of fullString that matches the query's characters in order. The query
     * must be non-empty, which setViewText ensures. Example: "hello world" with "wor" skips to
     * index 6, matches w, o, r, and spans 6..9, covering "wor".
     */
    private SpannableStringBuilder makeHighLight(CharSequence fullString, CharSequence highlight) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullString);
        int i = 0, j = 0;
        int start;

        while (true) {
            // Skip to the next character equal to the current highlight character
            while (i < fullString.length() && fullString.charAt(i) != highlight.charAt(j))
                i++;
            if (i >= fullString.length()) {
                return ssb;
            }
            start = i;
            // i and j advance together while the characters match, so a span covers just the
            // matching run. j is not reset between runs, so a later run goes on from the query
            // character where the previous one stopped.
            while (i < fullString.length() && j < highlight.length()
                    && fullString.charAt(i) == highlight.charAt(j)) {
                i++;
                j++;
            }
            ssb.setSpan(new TextAppearanceSpan(mContext, R.style.SearchResult_Title_HighLight), start, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Stop once either string is used up, so the outer skip never reads past the end of
            // the query.
            if (i >= fullString.length() || j >= highlight.length())
                break;
        }
        return ssb;
    }

    private void setViewText(TextView v, CharSequence text, CharSequence highlight) {
        if (TextUtils.isEmpty(highlight))
            v.setText(text);
        else
            v.setText(makeHighLight(text, highlight));
        // This sets the visibility to INVISIBLE if the text is empty, VISIBLE otherwise.
        if (TextUtils.isEmpty(text)) {
            v.setVisibility(View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gets the left-hand side icon to be used for a suggestion, falling back
     * to the default icon.
     *
     * @param cursor A cursor whose current position should be used.
     * @return A Drawable resource.
     */
    private Drawable getIcon1(Cursor cursor) {
        String icon = mGroupCorpus.getIcon1(cursor);
        Drawable drawable = getDrawableFromResourceValue(icon, cursor);
        if (drawable != null) {
            return drawable;
        }
        return getDefaultIcon1(cursor);
    }

    /**
     * Gets the right-hand side icon to be used for a suggestion.
     *
     * @param cursor A cursor whose current position should be used.
     * @return A Drawable resource, or null if not available.
     */
    private Drawable getIcon2(Cursor cursor) {
        String icon2 = mGroupCorpus.getIcon2(cursor);
        return getDrawableFromResourceValue(icon2, cursor);
    }

    private void setViewDrawable(ImageView v, Drawable drawable) {
        // Set the icon even if the drawable is null, since we need to clear any
        // previous icon.
        setViewDrawable(v, drawable, false);
    }

    /**
     * goneForNull removes the view from layout, while the two-argument form keeps its space with
     * INVISIBLE so the text stays aligned.
     */
    private void setViewDrawable(ImageView v, Drawable drawable, boolean goneForNull) {
        v.setImageDrawable(drawable);
        if (drawable == null) {
            v.setVisibility(goneForNull ? View.GONE : View.INVISIBLE);
        } else {
            v.setVisibility(View.VISIBLE);
            // This is a hack to stop flashing of drawables
            // Drawable has to "settle in" before making it visible
            drawable.setVisible(false, false);
            drawable.setVisible(true, false);
        }
    }

    /*
     * Non-javadoc - this is in the CursorAdapter interface.
     */
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // First, see if the suggestion has provided the value
        String query = mGroupCorpus.getQuery(cursor);
        // If not, use the data or the text provided from 'text1' column
        if (query == null) {
            // When the row gives no query, the searchable decides whether intent data or text1 may
            // stand in. If it allows neither, the result is null.
            SearchableInfo searchable = mGroupCorpus.getSearchableInfo(cursor);
            if (searchable == null) {
                return null;
            }
            // or possibly generate this from a data uri...
            if (searchable.shouldRewriteQueryFromData()) {
                query = mGroupCorpus.getIntentData(cursor);
                if (query != null) return query;
            }
            if (searchable.shouldRewriteQueryFromText()) {
                query = mGroupCorpus.getText1(cursor);
                if (query != null) return query;
            }
            return null;
        }
        return query;
    }
    /**
     * If building the view throws, a new view showing the exception text
     * is returned instead.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            return super.getView(position, convertView, parent);
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "Search suggestions cursor threw exception.", ex);
            // The fallback view shows the exception text in text1 in place of the row.
            View v = newView(mContext, mCursor, parent);
            if (v != null) {
                ChildViewCache views = (ChildViewCache) v.getTag();
                TextView tv = views.mText1;
                tv.setText(ex.toString());
            }
            return v;
        }
    }

    /**
     * Local cache of the children within a list item.  This is basically a fast way to get at the
     * four child views without having to call findViewById() on each of them, each time the
     * list item is displayed by the ListView.
     */
    private final static class ChildViewCache {
        /**
         * Any of these is null when the layout lacks that id, which is why bindView checks each
         * one.
         */
        public final TextView mText1;
        public final TextView mText2;
        public final ImageView mIcon1;
        public final ImageView mIcon2;

        public ChildViewCache(View v) {
            mText1 = (TextView) v.findViewById(R.id.text1);
            mText2 = (TextView) v.findViewById(R.id.text2);
            mIcon1 = (ImageView) v.findViewById(R.id.icon1);
            mIcon2 = (ImageView) v.findViewById(R.id.icon2);
        }
    }

    /**
     * Given a 'drawable resource' string, try to find a matching drawable.
     *
     * @param drawableId The drawable resource string obtained from the cursor
     * @param cursor The current suggestion cursor
     * @return a Drawable resource, or null if none found
     */
    private Drawable getDrawableFromResourceValue(String drawableId, Cursor cursor) {
        // An empty string or "0" means no icon, so null is returned.
        if (drawableId == null
                || drawableId.length() == 0
                || "0".equals(drawableId)) {
            return null;
        }
        try {
            // First, see if it's just an integer
            int resourceId = Integer.parseInt(drawableId);
            // It appears to be an int, not a URI - look it up here
            Context searchablePackageContext = mGroupCorpus.getSearchableContext(cursor);
            String drawableUri = ContentResolver.SCHEME_ANDROID_RESOURCE +
                    "://" + searchablePackageContext.getPackageName() +
                    "/" + resourceId;
            Drawable drawable = checkIconCache(drawableUri);
            if (drawable != null) {
                return drawable;
            }
            drawable = searchablePackageContext.getResources().getDrawable(resourceId);
            storeInIconCache(drawableUri, drawable);
            return drawable;
        } catch (NumberFormatException nfe) {
            // The id was not an integer resource, so treat it as a URI instead
            Drawable drawable = checkIconCache(drawableId);
            if (drawable != null) {
                return drawable;
            }
            // A non-integer value is treated as a URI and cached under the raw string.
            Uri uri = Uri.parse(drawableId);
            drawable = getDrawable(uri, cursor);
            // A null drawable is not cached, so a failed URI is looked up again on the next bind.
            storeInIconCache(drawableId, drawable);
            return drawable;
        } catch (Resources.NotFoundException nfe) {
            // It was an integer, but it couldn't be found, bail out
            Log.w(LOG_TAG, "Icon resource not found: " + drawableId);
            return null;
        }
    }

    /**
     * Gets a drawable for a URI provided by a suggestion provider.
     *
     * An android.resource URI is resolved through the provider's resources; any
     * other URI is opened with
     * {@link ContentResolver#openInputStream(android.net.Uri)}.
     *
     * All resources and URIs are read using the suggestion provider's context.
     *
     * @param uri the icon URI
     * @param cursor Source of the resource string.
     *
     * @return a Drawable, or null if none found
     */
    private Drawable getDrawable(Uri uri, Cursor cursor) {
        try {
            String scheme = uri.getScheme();
            SearchableInfo searchable = mGroupCorpus.getSearchableInfo(cursor);
            if (searchable == null) return null;

            // get context, etc.
            Context searchablePackageContext = mGroupCorpus.getSearchableContext(cursor);

            // Resource URIs go through Resources so the drawable keeps its source density.
            if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                // Load drawables through Resources, to get the source density information
                ContentResolver.OpenResourceIdResult r =
                        searchablePackageContext.getContentResolver().getResourceId(uri);
                try {
                    return r.r.getDrawable(r.id);
                } catch (Resources.NotFoundException e) {
                    throw new FileNotFoundException("Resource does not exist: " + uri);
                }
            } else {
                // Let the ContentResolver handle content and file URIs.
                InputStream stream = searchablePackageContext.getContentResolver()
                        .openInputStream(uri);
                // A null stream is turned into FileNotFoundException so it ends in the same "not
                // found" path as a missing resource.
                if (stream == null) {
                    throw new FileNotFoundException("Failed to open " + uri);
                }
                try {
                    return Drawable.createFromStream(stream, null);
                } finally {
                    // A failure while closing is only logged and does not discard the drawable
                    // already decoded.
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        Log.e(LOG_TAG, "Error closing icon stream for " + uri, ex);
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            Log.w(LOG_TAG, "Icon not found: " + uri + ", " + fnfe.getMessage());
            return null;
        }
    }

    /**
     * Look for drawables in the cache
     */
    private Drawable checkIconCache(String resourceUri) {
        Drawable.ConstantState cached = mOutsideDrawablesCache.get(resourceUri);
        if (cached == null) {
            return null;
        }
        // newDrawable gives each caller its own drawable, so rows do not share bounds or state.
        return cached.newDrawable();
    }
    private void storeInIconCache(String resourceUri, Drawable drawable) {
        if (drawable != null) {
            mOutsideDrawablesCache.put(resourceUri, drawable.getConstantState());
        }
    }

    /**
     * Fallback order: the intent component's icon, then the search activity's icon, then the
     * system default activity icon.
     */
    private Drawable getDefaultIcon1(Cursor cursor) {
        // first, see if there's a drawable specified in the intent
        String iconComponentName = mGroupCorpus.getIntentComponentName(cursor);
        if (iconComponentName != null) {
            ComponentName component = ComponentName.unflattenFromString(iconComponentName);
            if (component != null) {
                Drawable drawable = getActivityIconWithCache(component, cursor);
                if (drawable != null) {
                    return drawable;
                }
            } else {
                Log.w(LOG_TAG, "Bad component name: " + iconComponentName);
            }
        }

        // next, fall back to the 'default' icon for this searchable
        SearchableInfo searchable = mGroupCorpus.getSearchableInfo(cursor);
        if (searchable != null) {
            ComponentName component = searchable.getSearchActivity();
            Drawable drawable = getActivityIconWithCache(component, cursor);
            if (drawable != null) {
                return drawable;
            }
        }

        // finally, fall back to the default icon
        return mContext.getPackageManager().getDefaultActivityIcon();
    }

    private Drawable getActivityIconWithCache(ComponentName component, Cursor cursor) {
        // First, check the cache
        String componentIconKey = component.flattenToShortString();
        // Using containsKey() since we also store null values.
        Drawable drawable;
        // A key that is present but holds null records a known missing icon, so the package
        // manager is not asked again.
        if (mOutsideDrawablesCache.containsKey(componentIconKey)) {
            Drawable.ConstantState cached = mOutsideDrawablesCache.get(componentIconKey);
            Context searchablePackageContext = mGroupCorpus.getSearchableContext(cursor);
            // Cached icons are rebuilt with the provider's resources. Without a provider context
            // the result is null even when a cached entry exists.
            drawable = cached == null || searchablePackageContext == null ?
                    null : cached.newDrawable(searchablePackageContext.getResources());
        } else {
            drawable = getActivityIcon(component);
            Drawable.ConstantState state = drawable == null ?
                    null : drawable.getConstantState();
            mOutsideDrawablesCache.put(componentIconKey, state);
        }
        return drawable;
    }

    /**
     * Gets the icon for an activity. This properly associates the correct icon
     * with the {@link ComponentName}.
     *
     * @param component The component to get the icon for.
     * @return An icon representation of the component.
     */
    private Drawable getActivityIcon(ComponentName component) {
        PackageManager pm = mContext.getPackageManager();
        ActivityInfo activityInfo;
        try {
            activityInfo = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(LOG_TAG, ex.toString());
            return null;
        }
        Drawable drawable = activityInfo.loadIcon(pm);
        if (drawable == null) {
            Log.w(LOG_TAG, "Invalid icon resource " + activityInfo.getIconResource() + " for " +
                    component.flattenToShortString());
            return null;
        }
        return drawable;
    }

    public ComponentName getDefaultSearchActivity(Cursor cursor) {
        SearchableInfo searchable = mGroupCorpus.getSearchableInfo(cursor);
        return (searchable == null) ? null : searchable.getSearchActivity();
    }

    Intent createCorpusIntent(Cursor c, String userQuery, int actionKey, String actionMsg) {
        try {
            // use specific action if supplied, or fixed default
            String action = mGroupCorpus.getIntentAction(c);
            // This action marks a row that launches nothing, so no intent is built.
            if ("android.search.action.ZILCH".equals(action)) {
                return null;
            }
            if (action == null) {
                action = Intent.ACTION_SEARCH;
            }

            // use specific data if supplied, appending the data id if present
            String data = mGroupCorpus.getIntentData(c);
            if (data != null) {
                String query = mGroupCorpus.getIntentDataID(c);
                if (query != null) {
                    data = data + "/" + Uri.encode(query);
                }
            }
            Uri dataUri = (data == null) ? null : Uri.parse(data);

            String componentName = mGroupCorpus.getIntentComponentName(c);
            String query = mGroupCorpus.getQuery(c);
            String extraData = mGroupCorpus.getIntentExtraData(c);

            return createIntent(action, dataUri, extraData, query, userQuery,
                    componentName, actionKey, actionMsg, c);
        } catch (RuntimeException e ) {
            Log.w(LOG_TAG, "Creating the suggestion's intent threw an exception.", e);
        }
        return null;
    }

    Intent createIntent(String action, Uri data, String extraData, String query,
            String userQuery, String componentName, int actionKey, String actionMsg, Cursor c) {
        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null) {
            intent.setData(data);
        }
        if (userQuery != null) {
            intent.putExtra(SearchManager.USER_QUERY, userQuery);
        }
        if (query != null) {
            intent.putExtra(SearchManager.QUERY, query);
        }
        if (extraData != null) {
            intent.putExtra(SearchManager.EXTRA_DATA_KEY, extraData);
        }
        // The action key and message are added only for a real key press.
        if (actionKey != KeyEvent.KEYCODE_UNKNOWN) {
            intent.putExtra(SearchManager.ACTION_KEY, actionKey);
            intent.putExtra(SearchManager.ACTION_MSG, actionMsg);
        }
        ComponentName realComp = null;
        if (componentName != null) {
            realComp = ComponentName.unflattenFromString(componentName);
        }
        boolean viewAsFile = mGroupCorpus.getIntentViewAsFile(c);
        // A view-as-file row with no component opens the data path as a file URI, with the MIME
        // type taken from the path, and keeps no explicit component.
        if (realComp == null && viewAsFile && action.equals(Intent.ACTION_VIEW)) {
            intent.setDataAndType(Uri.fromFile(new File(data.getPath())),
                    MediaFile.getMimeTypeForFile(data.getPath()));
        } else if (realComp == null) {
            realComp = getDefaultSearchActivity(c);
        }
        // Without a component, only a view-as-file row may still return an intent, to be resolved
        // implicitly.
        if (realComp == null && !viewAsFile) {
            return null;
        }
        intent.setComponent(realComp);
        // The recent entry is recorded only once an intent will actually be returned.
        mGroupCorpus.addSearchRecent(c);
        return intent;
    }

    void reloadSearchSettings() {
        mGroupCorpus.reloadSearchSettings();
    }

    public Intent createWebSearchIntent(CharSequence query) {
        return mGroupCorpus.createBrowseIntent(query.toString());
    }

    public int getPinnedHeaderState(int position) {

        Cursor c = getCursor();
        // List position p reads cursor row p - 1. Position 0, or any row outside the cursor, gives
        // PINNED_HEADER_GONE.
        if (c != null && c.moveToPosition(position - 1)) {
            if (mGroupCorpus.isMultiIconComponent(c)) {
                return PINNED_HEADER_GONE;
            }
            // Statuses 1 and 2 map to PINNED_HEADER_VISIBLE, status 3 to PINNED_HEADER_PUSHED_UP,
            // and multi-icon rows and all others to PINNED_HEADER_GONE.
            switch(mGroupCorpus.getColumnStatus(c)) {
                case 1:
                case 2: {
                    return PINNED_HEADER_VISIBLE;
                }
                case 3: {
                    return PINNED_HEADER_PUSHED_UP;
                }
                default:
                    break;
            }
        }
        return PINNED_HEADER_GONE;
    }


    public void configurePinnedHeader(View header, int position, int alpha) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position - 1)) {
            return;
        }
        if (header instanceof ImageView) {
            ((ImageView) header).setImageDrawable(getDefaultIcon1(cursor));
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private ChildViewCache mFirstItem = null;

    public void configureItem(View listItem, int position, int pinnedHeaderState) {
        if (null == listItem) {
            return;
        }
        // The icon hidden on the last call is restored first, so at most one item has its icon
        // hidden.
        if (mFirstItem != null) {
            mFirstItem.mIcon1.setVisibility(View.VISIBLE);
            mFirstItem = null;
        }
        Cursor cursor = getCursor();
        Object tagobj = listItem.getTag();
        // Hide the icon of the item whose icon is shown in the pinned header
        if (tagobj instanceof ChildViewCache
            && cursor != null 
            && cursor.moveToPosition(position -1)
            && pinnedHeaderState == PINNED_HEADER_VISIBLE){
            int status = mGroupCorpus.getColumnStatus(cursor);
            // Only a status-1 row under PINNED_HEADER_VISIBLE hides its own icon, because the
            // pinned header already shows it.
            if (status == 1) {
                mFirstItem = (ChildViewCache) tagobj;
                mFirstItem.mIcon1.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onShow() {
        mGroupCorpus.onShow();
    }

    private class ItemOnConfirmDeleteListener
            implements SimpleDeletableListItem.OnConfirmDeleteListener {
        private SimpleDeletableListItem mItem;
        private Integer mItemId;

        /* package */ ItemOnConfirmDeleteListener(SimpleDeletableListItem item, long id) {
            mItem = item;
            // The row id is narrowed to int here, so ids outside the int range wrap.
            mItemId = (int)id;
        }

        public void confirmDelete(boolean need) {
            if (need && mGroupCorpus.deleteRecentItem(mItemId)) {
                notifyDataSetChanged();
                mItem.leaveDeleteMode();
                // When the last recent item is deleted, an empty recent result is reported, the
                // same as a query returning nothing.
                if (mGroupCorpus.getRecentCount() == 0) {
                    mStatusListener.onEndQuery(0, 0);
                }
            }
        }
    }
}
