package com.android.sidekick;

import android.database.AbstractCursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A cursor over Object[] rows that can be sorted, merged into, searched and deleted from. Values
 * read back as a MatrixCursor reads them, so a number stored as a string still reads as an int.
 */
public class FlexMatrixCursor extends AbstractCursor {

    public interface Merger<T> {
        boolean merge(T object1, T object2);
    }

    private final String[] mColumns;
    private final ArrayList<Object[]> mRows;
    /** A reused cursor is handed out again after its reader closes it, so close keeps its rows. */
    private final boolean mReused;

    /**
     * @param initialCapacity the number of rows to make room for, or less than 1 for the default
     */
    public FlexMatrixCursor(String[] columns, int initialCapacity) {
        mColumns = columns;
        mRows = new ArrayList<Object[]>(initialCapacity < 1 ? 10 : initialCapacity);
        mReused = false;
    }

    public FlexMatrixCursor(String[] columns, boolean reused) {
        mColumns = columns;
        mRows = new ArrayList<Object[]>();
        mReused = reused;
    }

    /** Adds a copy of the row, so that the caller may fill the same array again. */
    public void addRow(Object[] row) {
        mRows.add(row.clone());
    }

    /** The row at the cursor's position itself: changes to it change the cursor. */
    public Object[] getCurrentRow() {
        return mRows.get(getPosition());
    }

    public void sort(Comparator<Object[]> comparator) {
        Collections.sort(mRows, comparator);
    }

    /** Merges the row into the first stored row that compares 0 with it, else adds a copy. */
    public void mergeRow(Object[] row, Comparator<Object[]> same, Merger<Object[]> merger) {
        for (Object[] stored : mRows) {
            if (same.compare(stored, row) == 0 && merger.merge(stored, row)) {
                return;
            }
        }
        addRow(row);
    }

    /** The position of the first row that the comparator's equals accepts, or -1. */
    public int findRow(Comparator<Object[]> comparator) {
        for (int i = 0; i < mRows.size(); i++) {
            if (comparator.equals(mRows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public boolean deleteRow(int position) {
        if (position < 0 || position >= mRows.size()) {
            return false;
        }
        mRows.remove(position);
        return true;
    }

    @Override
    public void close() {
        if (!mReused) {
            super.close();
            mRows.clear();
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public String[] getColumnNames() {
        return mColumns;
    }

    private Object get(int column) {
        return getCurrentRow()[column];
    }

    @Override
    public String getString(int column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    /** A number, or a number kept as a string, as read back from a file; null reads as 0. */
    private Number getNumber(int column) {
        Object value = get(column);
        if (value == null) return 0;
        if (value instanceof Number) return (Number) value;
        return new BigDecimal(value.toString());
    }

    @Override
    public short getShort(int column) {
        return getNumber(column).shortValue();
    }

    @Override
    public int getInt(int column) {
        return getNumber(column).intValue();
    }

    @Override
    public long getLong(int column) {
        return getNumber(column).longValue();
    }

    @Override
    public float getFloat(int column) {
        return getNumber(column).floatValue();
    }

    @Override
    public double getDouble(int column) {
        return getNumber(column).doubleValue();
    }

    @Override
    public boolean isNull(int column) {
        return get(column) == null;
    }
}
