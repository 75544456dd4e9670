/*
 * Checks the leave and return analytics events by driving activities through Robolectric and
 * reading what the FirebaseAnalytics stub logs. Each test resets the process lifecycle and
 * Firebase state, starts Firebase, and sets the last action and ad type. It then launches the
 * game, presses Home and comes back. The expected strings follow the stub's format: the event
 * name, a space, then the Bundle. The tests pin three rules: leaving from an ad activity reports
 * the ad action, the song goes only with play and result actions, and nothing is sent without a
 * FirebaseApp.
 */
package com.bradalio.beatsaber;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UserLeaveAppTrackingTest {
    /**
     * Prefixes of events that carry no song key; tests append the action and the closing brackets.
     */
    private static final String LEAVE = "user_leave_app Bundle[{user_last_action=";
    private static final String BACK = "user_back_to_app Bundle[{user_last_action=";

    private UserLeaveAppTracking app;

    // ProcessLifecycleOwner and FirebaseApp are static and outlive a test's Application.
    @Before
    public void freshStart() {
        // The cast needs the manifest's application class to be UserLeaveAppTracking, which
        // Robolectric builds anew for each test.
        app = (UserLeaveAppTracking) RuntimeEnvironment.getApplication();
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        // Gives the static owner a new registry and resets its counters to process start: nothing
        // started or resumed, with pause and stop already sent. Without this, a previous test's
        // activities would skew the next dispatch.
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        // The new registry has no observers, so the application is added again by hand. For this
        // call to compile, UserLeaveAppTracking must be a lifecycle observer.
        owner.getLifecycle().addObserver(app);
        // Runs the initializer that Android runs at start. It hooks ProcessLifecycleOwner to this
        // test's Application, so activity starts and stops reach the counters.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.bradalio.beatsaber.lifecycle-process");
        // Drops any FirebaseApp left by an earlier test. Only tests that call startFirebase get
        // one.
        FirebaseApp.clearInstancesForTest();
    }

    private void startFirebase() {
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("test-key").setProjectId("test").build());
    }

    /**
     * Pausing and stopping the front activity, then idling a second, lets ProcessLifecycleOwner's
     * delayed pause and stop fire; that is when the leave event appears.
     */
    private static void home(ActivityController<?> front) {
        front.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Messages only, in the order logged, under the FirebaseAnalytics tag.
     */
    private static List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Imitates an ad opening over the game: the game stops and a plain Activity becomes the front
     * one. The ad starts and resumes before the looper is idled past the delay, so the switch
     * itself sends no leave event.
     */
    private static ActivityController<Activity> showAd(ActivityController<NotificationChecker> game) {
        game.pause().stop();
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void leaveAndReturnCarryTheGamesLastActionAndSong() {
        startFirebase();
        ActivityController<NotificationChecker> game = Robolectric.buildActivity(NotificationChecker.class).setup();
        assertEquals("the start at launch is no return", List.of(), events());
        UserLeaveAppTracking.setUserLastAction("APPlaying", new String[] {"Song A"});

        home(game);
        game.restart().resume();

        assertEquals(List.of("user_leave_app Bundle[{user_playing_song=Song A, user_last_action=APPlaying}]",
                "user_back_to_app Bundle[{user_playing_song=Song A, user_last_action=APPlaying}]"), events());
    }

    @Test
    public void leavingDuringAnAdCarriesTheAdAction() {
        startFirebase();
        UserLeaveAppTracking.setUserLastAction("Home", new String[0]);
        UserLeaveAppTracking.setCurrentAdType(2);
        // Ad type 2 during an ad is expected to read RewardedWatching, replacing the game's Home
        // action. The empty song array adds no song key.
        ActivityController<Activity> ad = showAd(Robolectric.buildActivity(NotificationChecker.class).setup());

        home(ad);
        ad.restart().resume();

        assertEquals(List.of(LEAVE + "RewardedWatching}]", BACK + "RewardedWatching}]"), events());
    }

    @Test
    public void theGamesActionComesBackAfterAnInterstitialAd() {
        startFirebase();
        UserLeaveAppTracking.setUserLastAction("TutorialPlaying", new String[] {"Song B"});
        UserLeaveAppTracking.setCurrentAdType(0);
        ActivityController<NotificationChecker> game = Robolectric.buildActivity(NotificationChecker.class).setup();
        ActivityController<Activity> ad = showAd(game);
        home(ad);
        ad.restart().resume();
        // The ad pauses before the game resumes and stops only afterwards, so one activity stays
        // started throughout and the switch back sends nothing.
        ad.pause();
        game.restart().resume();
        ad.stop().destroy();

        // Back in the game, leaving reports the game's own action and song again, even though the
        // ad type is still 0.
        home(game);

        assertEquals(List.of(LEAVE + "InterstitialWatching}]", BACK + "InterstitialWatching}]",
                "user_leave_app Bundle[{user_playing_song=Song B, user_last_action=TutorialPlaying}]"), events());
    }

    @Test
    public void theSongIsSentOnlyForPlayAndResultActionsAndKeptByNullParams() {
        startFirebase();
        ActivityController<NotificationChecker> game = Robolectric.buildActivity(NotificationChecker.class).setup();
        UserLeaveAppTracking.setUserLastAction("SongSelect", new String[] {"Song C"});
        home(game);
        game.restart().resume();
        // Null params keep the song from the earlier call, Song C. APResult sends that song, while
        // SongSelect did not.
        UserLeaveAppTracking.setUserLastAction("APResult", null);
        home(game);

        assertEquals(List.of(LEAVE + "SongSelect}]", BACK + "SongSelect}]",
                "user_leave_app Bundle[{user_playing_song=Song C, user_last_action=APResult}]"), events());
    }

    @Test
    public void nothingIsLoggedWithoutAFirebaseApp() {
        // There is no startFirebase here, and freshStart cleared any FirebaseApp, so the list
        // stays empty even after a full leave and return.
        ActivityController<NotificationChecker> game = Robolectric.buildActivity(NotificationChecker.class).setup();
        home(game);
        game.restart().resume();

        assertEquals(List.of(), events());
    }
}
