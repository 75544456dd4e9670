/*
 * Drives one launch of the game under Robolectric and prints what each entry point returns; it is
 * a walk-through, not a check, and asserts nothing. Order matters. The lifecycle provider and
 * Firebase come before the activity, as in the package's tests. The last action and ad type are
 * set before the Home press. registerEvents runs before the Bluetooth route is added, so the route
 * change is heard.
 */
package com.bradalio.beatsaber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.welvolia.audio.AudioDeviceDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the host's part under Robolectric. The app starts from its manifest, the game
 * makes its calls, the player presses Home and comes back, and all that comes back is printed.
 * Run it with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // Sends Log output to standard output, including the FirebaseAnalytics and Unity tags that
        // the stubs write, and that is how the events get printed.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Android creates this provider at process start, before the first activity.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.bradalio.beatsaber.lifecycle-process");
        // What the game's Firebase SDK does.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("example-key").setProjectId("example").build());
        // setup() runs create, start and resume, so the game is the resumed activity before the
        // calls below.
        ActivityController<NotificationChecker> game = Robolectric.buildActivity(NotificationChecker.class).setup();

        UserLeaveAppTracking.setUserLastAction("APPlaying", new String[] {"Example Song"});
        // Going by UserLeaveAppTrackingTest, the ad type shapes the event only while an ad
        // activity is in front. Here the game itself is left, so APPlaying and the song are
        // expected instead.
        UserLeaveAppTracking.setCurrentAdType(2);
        System.out.println("Launched activity: " + NotificationChecker.GetInstance());
        System.out.println("Notification permission: " + NotificationChecker.HasNotificationPermission(app));
        // The device: its built-in speaker plays, then a Bluetooth headset connects.
        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(
                List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        AudioDeviceDetector.registerEvents();
        System.out.println("Audio info: " + AudioDeviceDetector.getAudioInfo());
        // After registerEvents, a newly selected Bluetooth route is expected to log
        // AmaGDK.OnAudioRouteChanged() under the Unity tag, as AudioDeviceDetectorTest asserts.
        shadowOf(app.getSystemService(MediaRouter.class)).addBluetoothRoute();

        System.out.println("Home press and return:");
        game.pause().stop();
        // ProcessLifecycleOwner sends its pause and stop only after a short delay, so the looper
        // is idled a second for the leave event to go out before the restart brings the return
        // event.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        game.restart().resume();
    }
}
