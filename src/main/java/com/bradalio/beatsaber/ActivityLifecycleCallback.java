/*
 * Records which activity is in front by keeping the last one passed to onActivityResumed. Every
 * other lifecycle callback is ignored, so the field keeps a paused, stopped or even destroyed
 * activity until another one resumes.
 */
package com.bradalio.beatsaber;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the activity most recently resumed, the one in front, for UserLeaveAppTracking.
 */
public class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Null until the first onActivityResumed call. It is package-private, so other classes in this
     * package read it directly.
     */
    Activity curActivity;

    @Override
    public void onActivityResumed(Activity activity) {
        curActivity = activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
