/*
 * Builds a grid of recently used apps from the activity manager's recent-task list and starts the
 * one that is tapped. Instances must come from fromXml, which sets the parent activity, grid and
 * adapter that the other methods use; the plain constructor leaves them null. onStart rebuilds the
 * adapter's items from the recent tasks, skipping tasks that no longer resolve to an activity and
 * this app's own package, and onDestroy drops them. A tap starts the stored intent and then
 * finishes the parent activity.
 */
package com.android.sidekick;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

/**
 * The recent-apps screen: the phone's recent tasks, each with its app's icon and label. Tapping
 * one starts it and closes SideKick.
 */
public class RecentApplicationsView extends FrameLayout implements AdapterView.OnItemClickListener {

    /**
     * Upper bound passed to getRecentTasks; the grid can show fewer items, because unresolvable
     * tasks and this app's own task are skipped.
     */
    private static final int MAX_RECENT_TASKS = 16;

    private Activity mParent;
    private GridView mGrid;
    private ArrayAdapter<RecentApp> mApps;

    /**
     * One grid cell: the intent that restarts the task, plus the label and icon loaded once in
     * onStart.
     */
    private static class RecentApp {
        Intent mIntent;
        CharSequence mLabel;
        Drawable mIcon;
    }

    public RecentApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static RecentApplicationsView fromXml(Activity activity) {
        RecentApplicationsView view = (RecentApplicationsView) LayoutInflater.from(activity)
                .inflate(R.layout.recent_applications_view, null);
        view.mParent = activity;
        view.mGrid = (GridView) view.findViewById(R.id.recent_apps);
        view.mGrid.setOnItemClickListener(view);
        // getView casts the inflated view, so the item layout's root must be a TextView; the icon
        // is drawn above the label.
        view.mApps = new ArrayAdapter<RecentApp>(activity, R.layout.recent_app_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                RecentApp app = getItem(position);
                text.setText(app.mLabel);
                // The icon side is 48 density-independent pixels converted to pixels, so at
                // density 2.0 the bounds are 96 by 96; setCompoundDrawables draws nothing unless
                // bounds are set.
                int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
                app.mIcon.setBounds(0, 0, size, size);
                text.setCompoundDrawables(null, app.mIcon, null, null);
                return text;
            }
        };
        view.mGrid.setAdapter(view.mApps);
        return view;
    }

    public void onStart() {
        final PackageManager pm = mParent.getPackageManager();
        final ActivityManager am = (ActivityManager) mParent
                .getSystemService(Context.ACTIVITY_SERVICE);
        // RECENT_IGNORE_UNAVAILABLE leaves out tasks that are not currently available to the user.
        List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(MAX_RECENT_TASKS,
                ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        // Cleared before refilling, so repeated onStart calls do not duplicate entries.
        mApps.clear();
        for (ActivityManager.RecentTaskInfo task : tasks) {
            // A copy, so the flag and component changes below leave the task info's own intent
            // untouched.
            Intent intent = new Intent(task.baseIntent);
            if (task.origActivity != null) {
                // When origActivity is set, it replaces the base intent's component, so both the
                // resolve and the later start target that activity.
                intent.setComponent(task.origActivity);
            }
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo == null) {
                // A task whose activity no longer resolves, for example because its app was
                // uninstalled, is skipped.
                continue;
            }
            ActivityInfo info = resolveInfo.activityInfo;
            // SideKick itself is left out
            if (info.packageName.equals(mParent.getPackageName())) {
                continue;
            }
            // started again as the phone's own recent list does: in its task, brought forward
            intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            RecentApp app = new RecentApp();
            app.mIntent = intent;
            // Labels and icons are loaded here once per task, not on each getView call.
            app.mLabel = info.loadLabel(pm);
            app.mIcon = info.loadIcon(pm);
            mApps.add(app);
        }
    }

    public void onDestroy() {
        mApps.clear();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A RuntimeException from startActivity, such as ActivityNotFoundException, is swallowed
        // and leaves this screen open.
        try {
            mParent.startActivity(mApps.getItem(position).mIntent);
            // finish runs only after the start has succeeded.
            mParent.finish();
        } catch (RuntimeException e) {
        }
    }
}
