/*
 * Hosts a full-screen two-page WorkingScreenView, with a search page and a recent-applications
 * page, and picks the page to show from the launching intent. The activity finishes itself
 * whenever it is paused, except while the settings screen it opened from the menu is in front.
 * Queries from launched search suggestions go into a history adapter shared with a history dialog.
 * Dismissing that dialog copies the chosen query into the search page and shows it. Any change to
 * the default shared preferences reloads the search settings.
 */
package com.android.sidekick;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class SideKickActivity extends Activity implements DialogInterface.OnDismissListener,
        SharedPreferences.OnSharedPreferenceChangeListener, GroupSearchView.OnLaunchSuggestionListener {

    private WorkingScreenView mWorkingScreenView;
    private InputHistoryDialog mInputHistoryDialog;
    private InputHistoryAdapter mInputHistoryAdapter;
    /**
     * True from a successful launch of the settings activity until the next onResume; onPause
     * reads it to decide whether to finish.
     */
    private boolean mOpeningSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();

        // lay the window out over the whole screen, inset by the decor
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        mWorkingScreenView = new WorkingScreenView(this);
        mWorkingScreenView.setOvershootTension(0);
        mWorkingScreenView.setOverScrollRatio(0);
        // A freshly constructed view usually has no layout params, so new ones are made; otherwise
        // the existing ones are resized in place.
        ViewGroup.LayoutParams lp = mWorkingScreenView.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mWorkingScreenView.setLayoutParams(lp);
        setContentView(mWorkingScreenView);

        // The window is also stretched to MATCH_PARENT so that the content view can actually fill
        // the screen.
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
        attrs.height = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(attrs);

        // One adapter instance is shared: onLaunchSuggestion adds to it and the history dialog
        // displays it, so recorded queries show up in the dialog.
        mInputHistoryAdapter = new InputHistoryAdapter(this);
        mInputHistoryDialog = new InputHistoryDialog(this, mInputHistoryAdapter);
        mInputHistoryDialog.setOnDismissListener(this);

        // Registered here and unregistered in onDestroy, which keeps this listener paired with the
        // activity's lifetime.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(
                this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // This must run before showSearch/showRecent, because WorkingScreenView.onStart creates
        // and adds the pages those calls look up.
        mWorkingScreenView.onStart();
        Intent intent = getIntent();
        // getAction() can be null, for example for an explicit intent, so it is checked before the
        // equals calls; any other action falls through to the recent page.
        if (intent.getAction() != null
                && (intent.getAction().equals(SearchManager.INTENT_ACTION_GLOBAL_SEARCH) || intent
                        .getAction().equals(Intent.ACTION_SEARCH_LONG_PRESS))) {
            mWorkingScreenView.showSearch();
        } else {
            mWorkingScreenView.showRecent();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mWorkingScreenView.onResume();
        // Clears the flag on return from settings, so that the next pause finishes the activity
        // again.
        mOpeningSetting = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for anything other than the settings screen ends the activity instead of keeping
        // it in the back stack.
        if (!mOpeningSetting) finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        mWorkingScreenView.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(1, 1, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences)
                .setAlphabeticShortcut('S');
        menu.add(2, 2, 0, R.string.menu_history).setIcon(android.R.drawable.ic_menu_recent_history)
                .setAlphabeticShortcut('H');
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu from appearing unless the search page is the current
        // screen.
        if (!mWorkingScreenView.isSearchViewShowing()) return false;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case 1:
                // The flag is set only if the start succeeded; a null intent or a failed start
                // leaves it false, so the next pause finishes the activity.
                mOpeningSetting = launchIntent(GroupSearchView.createSearchSettingIntent(this));
                break;
            case 2:
                // The selected query is applied when the dialog is dismissed, in onDismiss.
                mInputHistoryDialog.show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Starts an Activity for a given Intent.
     * 
     * @param intent The intent to start, may be null.
     * @return True if the activity was successfully started, false if the
     *         intent was null or the attempt failed
     */
    private boolean launchIntent(Intent intent) {
        boolean result = false;
        if (intent == null) return result;
        // Any RuntimeException from startActivity, such as ActivityNotFoundException, is swallowed
        // and the method returns false.
        try {
            startActivity(intent);
            result = true;
        } catch (RuntimeException e) {
        }
        return result;
    }

    @Override
    public void onLaunchSuggestion(CharSequence query) {
        // Null or empty queries are not recorded.
        if (!TextUtils.isEmpty(query)) {
            mInputHistoryAdapter.addHistory(query);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal of the history dialog, whatever getSelectQuery returns, and then
        // switches to the search page.
        mWorkingScreenView.getSearchView().setQuery(mInputHistoryDialog.getSelectQuery());
        mWorkingScreenView.showSearch();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is not inspected, so a change to any preference triggers a reload.
        mWorkingScreenView.getSearchView().reloadSearchSettings();
    }
}
