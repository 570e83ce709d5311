/*
 * A process-wide singleton that keeps live activities in creation order by listening to lifecycle
 * callbacks. Created activities are appended and destroyed ones removed, so the last entry is the
 * newest still alive. finishAllActivities iterates over a copy of the list.
 */
package com.eltaza.crowdsourcing.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity 栈：经 ActivityLifecycleCallbacks 记录存活的 Activity，由 AppApplication 注册
 */
public final class ActivityManager implements Application.ActivityLifecycleCallbacks {

    public static final ActivityManager instance = new ActivityManager();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /** 最近创建且未销毁的 Activity，没有时为 null */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** 结束所有 Activity，所给的类除外 */
    @SafeVarargs
    public final void finishAllActivities(Class<? extends Activity>... keep) {
        // A copy is iterated so that removals made through onActivityDestroyed during the loop
        // can't disturb it.
        for (Activity activity : new ArrayList<>(activities)) {
            // Matches exact classes, so a subclass of a kept class is still finished. With no
            // arguments, every activity finishes.
            if (!Arrays.asList(keep).contains(activity.getClass())) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
