package com.android.sidekick;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import java.util.List;

/**
 * Search settings, kept in the default SharedPreferences where GroupCorpus reads them: each search
 * source on or off under its component's flattened name, the result limit as one of the booleans
 * "ten", "thirty" and "infinite", and the web engine as the boolean "baidu".
 */
public class SearchableItemsSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    private static final String[] LIMIT_KEYS = { "ten", "thirty", "infinite" };
    private static final int[] LIMIT_TITLES = { R.string.settings_limit_ten,
            R.string.settings_limit_thirty, R.string.settings_limit_infinite };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);

        PreferenceCategory sources = new PreferenceCategory(this);
        sources.setTitle(R.string.settings_sources);
        screen.addPreference(sources);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();
        PackageManager pm = getPackageManager();
        for (SearchableInfo si : searchables) {
            ComponentName component = si.getSearchActivity();
            // a missing value counts as on, so each source's default is written when it shows
            CheckBoxPreference source = addCheckBox(sources, component.flattenToString(),
                    GroupCorpus.indexOfDefaultEnabledComponent(component) < 50);
            try {
                source.setTitle(pm.getActivityInfo(component, 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                source.setTitle(component.flattenToShortString());
            }
        }

        PreferenceCategory limits = new PreferenceCategory(this);
        limits.setTitle(R.string.settings_limit);
        screen.addPreference(limits);
        for (int i = 0; i < LIMIT_KEYS.length; i++) {
            CheckBoxPreference limit = addCheckBox(limits, LIMIT_KEYS[i], i == LIMIT_KEYS.length - 1);
            limit.setTitle(LIMIT_TITLES[i]);
            limit.setOnPreferenceChangeListener(this);
        }

        addCheckBox(screen, "baidu", false).setTitle(R.string.settings_baidu);
    }

    private CheckBoxPreference addCheckBox(PreferenceGroup group, String key,
            boolean defaultValue) {
        CheckBoxPreference preference = new CheckBoxPreference(this);
        preference.setKey(key);
        preference.setDefaultValue(defaultValue);
        group.addPreference(preference);
        return preference;
    }

    /** The limits are one choice: choosing one clears the others, and the chosen one stays. */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!(Boolean) newValue) {
            return false;
        }
        for (String key : LIMIT_KEYS) {
            if (!key.equals(preference.getKey())) {
                ((CheckBoxPreference) findPreference(key)).setChecked(false);
            }
        }
        return true;
    }
}
