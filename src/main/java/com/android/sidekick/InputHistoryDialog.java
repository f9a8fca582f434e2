/*
 * Shows the input history in an expandable list owned by the passed adapter and records which
 * entry the user picks. onCreate wires the list and the clear button once. Each onStart reloads
 * the history, resets the choice and expands every group, so a dialog shown again shows fresh
 * data. A child click stores that entry's label and dismisses, and the caller reads it back
 * through getSelectQuery afterwards.
 */
package com.android.sidekick;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * Shows the input history grouped by day. A chosen entry becomes the selected query and closes the
 * dialog; the clear button empties the history.
 */
public class InputHistoryDialog extends Dialog implements ExpandableListView.OnChildClickListener,
        View.OnClickListener {

    private InputHistoryAdapter mAdapter;
    private ExpandableListView mList;
    private CharSequence mSelectQuery;

    public InputHistoryDialog(Activity context, InputHistoryAdapter adapter) {
        super(context);
        mAdapter = adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_history);
        setContentView(R.layout.input_history_dialog);
        mList = (ExpandableListView) findViewById(R.id.history_list);
        mList.setAdapter(mAdapter);
        mList.setOnChildClickListener(this);
        findViewById(R.id.history_clear).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on each showing, so a dismissal by back or an outside touch yields null instead of
        // the previous showing's choice.
        mSelectQuery = null;
        mAdapter.loadHistory();
        mAdapter.notifyDataSetChanged();
        // Runs after the reload so that the loop uses the new group count.
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mList.expandGroup(i);
        }
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {
        mSelectQuery = mAdapter.getChildLabel(groupPosition, childPosition);
        dismiss();
        // Returning true marks the click as handled.
        return true;
    }

    public void onClick(View v) {
        // The dialog stays open and no entry is chosen.
        mAdapter.clearHistory();
    }

    /** The entry chosen in this showing, or null. */
    public CharSequence getSelectQuery() {
        return mSelectQuery;
    }
}
