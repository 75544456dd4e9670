/*
 * Checks the game activity's two static entry points. GetInstance is expected to follow the
 * launched activity, and HasNotificationPermission is expected to mirror whether
 * NotificationManager has the app's notifications enabled.
 */
package com.bradalio.beatsaber;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationCheckerTest {
    @Test
    public void getInstanceIsNullBeforeTheLaunchAndTheLaunchedActivityAfter() {
        // Instance is static and may still hold an activity from an earlier test, so it is cleared
        // first to make the null check meaningful.
        ReflectionHelpers.setStaticField(NotificationChecker.class, "Instance", null);
        assertNull(NotificationChecker.GetInstance());

        NotificationChecker game = Robolectric.buildActivity(NotificationChecker.class).setup().get();

        assertSame(game, NotificationChecker.GetInstance());
    }

    @Test
    public void hasNotificationPermissionFollowsTheAppSetting() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

        // The shadow's setting plays the user's choice. Both values are checked, so a result that
        // never changes would fail.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(NotificationChecker.HasNotificationPermission(app));
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(NotificationChecker.HasNotificationPermission(app));
    }
}
