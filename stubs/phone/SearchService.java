/*
 * Stand-in for the phone's search service (the ISearchManager behind SearchManager), which the
 * phone's stand-in here, Robolectric, does not have. It holds the searchables that it is given
 * and answers getSearchablesInGlobalSearch with them; its other methods answer plainly.
 */
package phone;

import android.app.ISearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class SearchService extends ISearchManager.Stub {

    private final List<SearchableInfo> mSearchables = new ArrayList<SearchableInfo>();

    /**
     * Adds the searchable of a search activity whose suggestions come from the given authority.
     * The default suggestion intent action and data may be null.
     */
    public void addSearchable(ComponentName searchActivity, String suggestAuthority,
            String suggestIntentAction, String suggestIntentData) {
        // SearchableInfo has no public constructor: it is read from its Parcel form, in the
        // order in which SearchableInfo(Parcel) reads its fields.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(0); // label
        ComponentName.writeToParcel(searchActivity, parcel);
        parcel.writeInt(0); // hint
        parcel.writeInt(0); // search mode
        parcel.writeInt(0); // icon
        parcel.writeInt(0); // search button text
        parcel.writeInt(0); // input type
        parcel.writeInt(0); // ime options
        parcel.writeInt(1); // included in global search
        parcel.writeInt(0); // query after zero results
        parcel.writeInt(0); // auto url detect
        parcel.writeInt(0); // settings description
        parcel.writeString(suggestAuthority);
        parcel.writeString(null); // suggest path
        parcel.writeString(null); // suggest selection
        parcel.writeString(suggestIntentAction);
        parcel.writeString(suggestIntentData);
        parcel.writeInt(0); // suggest threshold
        parcel.writeInt(0); // action keys
        parcel.writeString(searchActivity.getPackageName()); // suggestion provider's package
        for (int i = 0; i < 5; i++) {
            parcel.writeInt(0); // voice search
        }
        parcel.setDataPosition(0);
        mSearchables.add(SearchableInfo.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    public SearchableInfo getSearchableInfo(ComponentName launchActivity) {
        for (SearchableInfo searchable : mSearchables) {
            if (searchable.getSearchActivity().equals(launchActivity)) return searchable;
        }
        return null;
    }

    public List<SearchableInfo> getSearchablesInGlobalSearch() {
        return new ArrayList<SearchableInfo>(mSearchables);
    }

    public List<ResolveInfo> getGlobalSearchActivities() {
        return new ArrayList<ResolveInfo>();
    }

    public ComponentName getGlobalSearchActivity() {
        return null;
    }

    public ComponentName getWebSearchActivity() {
        return null;
    }

    public void launchAssist(int userHandle, Bundle args) {
    }
}
