/*
 * Unity player activity that stores itself in a static field on creation, so static callers can
 * reach the running instance through GetInstance; HasNotificationPermission separately asks
 * NotificationManagerCompat whether notifications are enabled for a given context.
 */
package com.bradalio.beatsaber;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayerActivity;

public class NotificationChecker extends UnityPlayerActivity {
    private String unityGameObjectName;
    private Activity currentActivity;
    private Application application;
    private static NotificationChecker Instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Instance = this;
        application = getApplication();
        currentActivity = this;
    }

    public static NotificationChecker GetInstance() {
        // Returns null until onCreate has run at least once.
        return Instance;
    }

    public static boolean HasNotificationPermission(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
