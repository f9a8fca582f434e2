/*
 * Stand-in for another app's search suggestion provider. It holds the suggestion rows that it is
 * given and answers SearchManager.getSuggestions's query with the rows whose first text contains
 * the query, ignoring case, no more than the limit where one is given. Its cursor has just the
 * columns that its rows fill.
 */
package phone;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SuggestionProvider extends ContentProvider {

    private String[] mColumns = { SearchManager.SUGGEST_COLUMN_TEXT_1 };
    private final List<Object[]> mRows = new ArrayList<Object[]>();

    /** Names the columns that the rows fill, SearchManager's SUGGEST_COLUMN_* among them. */
    public void setColumns(String... columns) {
        mColumns = columns;
    }

    /** Adds a row, its values in the order of the columns. */
    public void addRow(Object... row) {
        mRows.add(row);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The query is the uri's last segment, or the selection's argument where one is given.
        String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0]
                : uri.getLastPathSegment();
        query = query == null ? "" : query.toLowerCase(Locale.ROOT);
        String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
        int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
        int text1 = Arrays.asList(mColumns).indexOf(SearchManager.SUGGEST_COLUMN_TEXT_1);
        MatrixCursor cursor = new MatrixCursor(mColumns);
        for (Object[] row : mRows) {
            if (cursor.getCount() >= max) break;
            if (String.valueOf(row[text1]).toLowerCase(Locale.ROOT).contains(query)) {
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
