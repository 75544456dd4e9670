/*
 * Application subclass that logs a Firebase Analytics event each time the whole process goes to
 * the background and each time it returns, tagged with the user's last recorded action. Other code
 * records that action, plus optional extra strings, through the static setUserLastAction, and the
 * ad type through setCurrentAdType. On ON_STOP, if the activity in front is not a
 * UnityPlayerActivity, it is treated as an ad screen. In that case the recorded action and extras
 * are cached and replaced by an ad-watching action, and they are restored after the next ON_START
 * has logged its event. The front activity comes from the curActivity field of the callback
 * registered in onCreate.
 */
package com.bradalio.beatsaber;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserLeaveAppTracking extends MultiDexApplication implements LifecycleObserver {
    private static final String user_leave_app_event = "user_leave_app";
    private static final String user_back_to_app_event = "user_back_to_app";
    private static final String last_action_param = "user_last_action";
    private static final String user_playing_song_param = "user_playing_song";

    public UserLeaveAppTracking() {

    }

    /**
     * Registered in onCreate; its curActivity is what getCurrentActivity reports.
     */
    ActivityLifecycleCallback activityLifecycleCallback = new ActivityLifecycleCallback();
    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the process-wide lifecycle, so the ON_STOP and ON_START handlers fire when the app
        // as a whole leaves or returns, not on each activity switch.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        registerActivityLifecycleCallbacks(activityLifecycleCallback);
    }

    /**
     * Static so the static setters can change it; the initial value means an event sent before any
     * setUserLastAction call still carries an action.
     */
    private static String userLastAction = "WatchingSplashScreen";
    private static List<String> extraParams = new ArrayList<>();
    private static List<String> cacheExtraParams = new ArrayList<>();
    private boolean isFirebaseAnalyticsEnabled = false;
    private boolean isBackgroundedOnAd = false;
    /**
     * Becomes true on the first background event, so the ON_START at launch logs nothing and a
     * back-to-app event is only logged after a leave.
     */
    private boolean isStarted = false;

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        isStarted = true;
        if(!(getCurrentActivity() instanceof UnityPlayerActivity)){
            isBackgroundedOnAd = true;
            cacheUserLastAction(userLastAction, extraParams);
            // The null parameter keeps extraParams unchanged, so the live list still matches the
            // cached one while the ad action is shown.
            setUserLastAction(getCurrentAdTypeAction(), null);
        }
        checkLogEvent(user_leave_app_event);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        if(!isStarted) return;
        checkLogEvent(user_back_to_app_event);
        if(isBackgroundedOnAd){
            isBackgroundedOnAd = false;
            // toArray always passes a non-null array, so the extras are replaced by the cached
            // list even when it is empty.
            setUserLastAction(cacheUserLastAction, cacheExtraParams.toArray(new String[cacheExtraParams.size()]));
        }
    }

    private void checkLogEvent(String event)
    {
        // Does nothing until a FirebaseApp has been initialised, so events before Firebase setup
        // are dropped.
        if(FirebaseApp.getApps(this).isEmpty()) return;
        if(firebaseAnalytics == null)
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collection is switched on once, just before the first event this class logs.
        if(!isFirebaseAnalyticsEnabled) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            isFirebaseAnalyticsEnabled = true;
        }
        // The guard also keeps the switch in getEventParams from running on a null action.
        if(userLastAction != null)
        {
            Bundle bundle = getEventParams();
            firebaseAnalytics.logEvent(event, bundle);
        }
    }

    FirebaseAnalytics firebaseAnalytics;
    private Bundle getEventParams(){
        Bundle bundle = new Bundle();
        bundle.putString(last_action_param, userLastAction);
        // Only these four actions attach the first extra as the song; for example "APPlaying" with
        // extras ["songA", "x"] yields user_last_action=APPlaying and user_playing_song=songA.
        switch (userLastAction)
        {
            case "APPlaying":
            case "APResult":
            case "TutorialPlaying":
            case "TutorialResult":
                if(extraParams.size() > 0)
                    bundle.putString(user_playing_song_param, extraParams.get(0));
                break;
            default:
                break;
        }
        return bundle;
    }

    private Activity getCurrentActivity() {
        return activityLifecycleCallback.curActivity;
    }

    private static int adType;
    public static void setCurrentAdType(int type) {
        adType = type;
    }
    private String getCurrentAdTypeAction() {
        // Type 2 maps to "RewardedWatching"; any other value, including the default 0, maps to
        // "InterstitialWatching".
        return adType == 2 ? "RewardedWatching" : "InterstitialWatching";
    }

    /**
     * A null param keeps the previous extras; a non-null array replaces them entirely, and an
     * empty array clears them.
     */
    public static void setUserLastAction(String action, String[] param) {
        userLastAction = action;
        if(param != null) {
            extraParams.clear();
            extraParams.addAll(Arrays.asList(param));
        }
    }

    private static String cacheUserLastAction;
    private void cacheUserLastAction(String action, List<String> param) {
        cacheUserLastAction = action;
        if(param != null) {
            cacheExtraParams.clear();
            cacheExtraParams.addAll(param);
        }
    }
}
