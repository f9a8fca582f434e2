/*
 * Shows saved input history as an expandable list, one group per day with the newest day first.
 * addHistory appends a day ID and a text to a file in the app's files directory. loadHistory reads
 * every pair into a descending map and copies its keys and values into two parallel arrays, which
 * the group and child methods index by position. Counts stay zero before loadHistory and after
 * destroy or clearHistory, and only clearHistory calls notifyDataSetChanged itself.
 */
package com.android.sidekick;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.TreeMap;

public class InputHistoryAdapter extends BaseExpandableListAdapter {
    Activity mContext;

    /**
     * Points to input_history.txt in the activity's private files directory. Every read, append
     * and delete uses this path.
     */
    private final String DEFAULT_PERSIST_FILE;
    /**
     * mDays[i] and mHistories[i] come from the same TreeMap in the same order, so each index pairs
     * a day with its strings.
     */
    private Object[] mDays; // day IDs, newest first
    private Object[] mHistories; // LinkedList<String> per day
    private Calendar mCalendar;

    public InputHistoryAdapter(Activity context) {
        mContext = context;
        DEFAULT_PERSIST_FILE = mContext.getFilesDir()
                .getAbsolutePath() + "/input_history.txt";
        // Day IDs count UTC days, so their dates are read in UTC.
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public int getGroupCount() {
        return mDays != null ? mDays.length : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mHistories != null ? getHistoryByPos(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    /**
     * Items are not exposed as objects. The views read their text through getGroupLabel and
     * getChildLabel instead.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.input_history_group, null);
        }

        ImageView indicator = (ImageView) convertView
                .findViewById(R.id.indicator);
        if (isExpanded) {
            indicator.setImageResource(R.drawable.group_indicator_down);
        } else {
            indicator.setImageResource(R.drawable.group_indicator_right);
        }

        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(getGroupLabel(groupPosition));

        return convertView;

    }

    @SuppressWarnings("unchecked")
    public LinkedList<String> getHistoryByPos(int pos) {
        return (LinkedList<String>) mHistories[pos];
    }

    /**
     * Labels the current day and the day before by comparing day IDs. Any other day is turned back
     * into milliseconds and formatted by the UTC calendar: day ID 2 times 86,400,000 gives
     * 172,800,000, the UTC midnight that starts that day.
     */
    private CharSequence getGroupLabel(int groupPosition) {
        CharSequence ret = "";
        long today = getCurrentDayID();
        if ((Long) mDays[groupPosition] == today) {
            ret = "今天";
        } else if ((Long) mDays[groupPosition] == today - 1) {
            ret = "昨天";
        } else {
            mCalendar
                    .setTimeInMillis((Long) mDays[groupPosition] * 60 * 60 * 24 * 1000);
            ret = DateFormat.format("yyyy-MM-dd", mCalendar);
        }

        return ret;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.input_history_item, null);
        }

        TextView label = (TextView) convertView.findViewById(R.id.label);
        label.setText(getChildLabel(groupPosition, childPosition));

        return convertView;
    }

    CharSequence getChildLabel(int groupPosition, int childPosition) {
        return getHistoryByPos(groupPosition).get(childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * If opening the file fails with one of the caught exceptions, datas stays null and the
     * earlier arrays are kept. Try-with-resources closes the reader either way.
     */
    void loadHistory() {
        TreeMap<Long, LinkedList<String>> datas = null;
        try (SimpleParcelFile.Reader reader = SimpleParcelFile
                    .newReader(DEFAULT_PERSIST_FILE)) {

            // The comparator sorts day IDs in descending order, so group 0 is the newest day.
            datas = new TreeMap<Long, LinkedList<String>>(
                    new Comparator<Long>() {
                        public int compare(Long o1, Long o2) {
                            return o1 > o2 ? -1 : o1 < o2 ? 1 : 0;
                        }
                    });

            // Reads until the end of the file raises an exception
            while (true) {
                long day = reader.getLong();

                if (!datas.containsKey(day)) {
                    datas.put(day, new LinkedList<String>());
                }

                // The day's list is created before its string is read. A trailing day ID with no
                // string after it therefore leaves an empty group.
                datas.get(day).add(reader.getString());
            }
        } catch (NumberFormatException e) {
        } catch (IOException e) {
        }

        if (datas != null) {
            mDays = datas.keySet().toArray();
            mHistories = datas.values().toArray();
        }
    }

    void destroy() {
        mDays = null;
        mHistories = null;
    }

    /**
     * Integer division of epoch milliseconds by 86,400,000 counts whole UTC days, so 200,000,000
     * ms is day 2. The product fits in an int.
     */
    private long getCurrentDayID() {
        return System.currentTimeMillis() / (1000 * 60 * 60 * 24);
    }

    /**
     * Writes the day ID before the string, the order loadHistory reads them back. On an
     * IOException the stack trace is printed and the entry is lost.
     */
    void addHistory(CharSequence history) {
        try {
            SimpleParcelFile.Writer writer = SimpleParcelFile
                    .newAppendWriter(DEFAULT_PERSIST_FILE);

            writer.putLong(getCurrentDayID());
            writer.putString(history.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file, then destroy nulls both arrays so every count drops to zero. The notify
     * call makes the list redraw empty.
     */
    public void clearHistory() {
        File file = new File(DEFAULT_PERSIST_FILE);
        file.delete();
        destroy();
        this.notifyDataSetChanged();
    }
}
