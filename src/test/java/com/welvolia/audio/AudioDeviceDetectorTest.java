/*
 * Checks what AudioDeviceDetector reports to the game through UnitySendMessage, read back from the
 * Unity tag the UnityPlayer stub logs, and what getAudioInfo returns. Each test resets the
 * detector's statics and launches the game activity first. Devices come from Robolectric's audio
 * shadow and are given a sink role and a name by reflection. Some tests lower SDK_INT below
 * Marshmallow to reach the route-based path, and restoreSdk puts it back afterwards. Payloads take
 * the form name;TYPE, and wired kinds are named Headphones.
 */
package com.welvolia.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.MediaRouter;
import android.os.Build;

import com.bradalio.beatsaber.NotificationChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRouter;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceDetectorTest {
    /**
     * Read when the class initializes, before any test changes SDK_INT, so restoreSdk can put the
     * real level back.
     */
    private static final int SDK = Build.VERSION.SDK_INT;
    private AudioManager audioManager;
    private ShadowAudioManager audio;

    // The detector's state is static and outlives a test.
    @Before
    public void launchTheGame() {
        // Returns the three statics to the values they hold at launch, so one test's registration
        // or route does not carry into the next.
        ReflectionHelpers.setStaticField(AudioDeviceDetector.class, "isRegistered", false);
        ReflectionHelpers.setStaticField(AudioDeviceDetector.class, "isFirstCallback", true);
        ReflectionHelpers.setStaticField(AudioDeviceDetector.class, "currentRoute", null);
        Robolectric.buildActivity(NotificationChecker.class).setup();
        audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio = shadowOf(audioManager);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    private static void beforeM() {
        // LOLLIPOP_MR1 is API 22, one below M, the level where AudioDeviceCallback arrived.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * AudioDeviceInfoBuilder sets neither a sink role nor a name on the port, so both are set by
     * reflection. Without ROLE_SINK the device counts as an input, and the detector is expected to
     * leave inputs out.
     */
    private static AudioDeviceInfo output(int type, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
        ReflectionHelpers.setField(port, "mName", name);
        return device;
    }

    private static List<String> messages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static void connectBluetoothRoute() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(MediaRouter.class)).addBluetoothRoute();
    }

    @Test
    public void addedAndRemovedOutputsReachTheGame() {
        audio.setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")));
        AudioDeviceDetector.registerEvents();
        // Registering twice is deliberate: the expected list has one message per change, so a
        // second registration must not add a second listener.
        AudioDeviceDetector.registerEvents();
        AudioDeviceInfo headset = output(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Jack");

        // The true argument makes the shadow notify the registered callbacks.
        audio.addOutputDevice(headset, true);
        audio.removeOutputDevice(headset, true);

        // The headset's own name, Jack, is replaced by Headphones in both payloads.
        assertEquals(List.of("AmaGDK.OnAudioDeviceAdded(Headphones;TYPE_WIRED_HEADSET)",
                "AmaGDK.OnAudioDeviceRemoved(Headphones;TYPE_WIRED_HEADSET)"), messages());
    }

    @Test
    public void devicePayloadsSkipInputsBlankScoAndRenameH2w() {
        AudioDeviceDetector.registerEvents();

        // Built with no sink role, this device is an input, so it is expected to produce no
        // message.
        audio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build(), true);
        // A Bluetooth SCO output is expected to give the empty payload that comes first below.
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Car"), true);
        // A device named h2w is reported as Headphones even though its type is HDMI.
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_HDMI, "h2w"), true);
        audio.addOutputDevice(output(AudioDeviceInfo.TYPE_BLE_SPEAKER, "Box"), true);

        assertEquals(List.of("AmaGDK.OnAudioDeviceAdded()", "AmaGDK.OnAudioDeviceAdded(Headphones;TYPE_HDMI)",
                "AmaGDK.OnAudioDeviceAdded(Box;TYPE_BLE_SPEAKER)"), messages());
    }

    @Test
    public void aSelectedRouteIsReportedAsARouteChange() {
        AudioDeviceDetector.registerEvents();

        connectBluetoothRoute();

        // Compared as a set, so repeats of the same message pass and only which messages appear is
        // pinned.
        assertEquals(Set.of("AmaGDK.OnAudioRouteChanged()"), new HashSet<>(messages()));
    }

    @Test
    public void beforeMRouteChangesAreReportedAsDevices() {
        beforeM();
        AudioDeviceDetector.registerEvents();

        connectBluetoothRoute();

        // containsAll allows other messages too. The old route, Phone, goes out as removed and the
        // Bluetooth route as added, both with NOT_AVAILABLE in place of a type.
        assertTrue(messages().containsAll(List.of("AmaGDK.OnAudioDeviceRemoved(Phone;NOT_AVAILABLE)",
                "AmaGDK.OnAudioDeviceAdded(" + ShadowMediaRouter.BLUETOOTH_DEVICE_NAME + ";NOT_AVAILABLE)")));
    }

    @Test
    public void getAudioInfoTakesTheFirstWiredOutput() {
        audio.setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker"),
                output(AudioDeviceInfo.TYPE_LINE_ANALOG, "Dock")));

        // Line analog counts as wired, so it beats the speaker listed before it and is reported as
        // Headphones.
        assertEquals("Headphones;TYPE_LINE_ANALOG", AudioDeviceDetector.getAudioInfo());
    }

    @Test
    public void getAudioInfoFallsBackToTheRouteNameThenTheFlagsThenTheFirstDevice() {
        // With no output devices set, the result is expected to be empty.
        assertEquals("", AudioDeviceDetector.getAudioInfo());
        audio.setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Ear"),
                output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone")));
        // The speaker wins over the earpiece listed first because its name, Phone, matches the
        // current route's name, the name the beforeM test shows for the default route.
        assertEquals("Phone;TYPE_BUILTIN_SPEAKER", AudioDeviceDetector.getAudioInfo());

        audio.setOutputDevices(List.of(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds"),
                output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")));
        // No device name matches the route now and no flag is set, so the first device, Buds, is
        // expected.
        assertEquals("Buds;TYPE_BLUETOOTH_A2DP", AudioDeviceDetector.getAudioInfo());
        audioManager.setSpeakerphoneOn(true);
        assertEquals("Speaker;TYPE_BUILTIN_SPEAKER", AudioDeviceDetector.getAudioInfo());
        // With both flags on, the Bluetooth device wins again, so A2DP is checked ahead of
        // speakerphone.
        audioManager.setBluetoothA2dpOn(true);
        assertEquals("Buds;TYPE_BLUETOOTH_A2DP", AudioDeviceDetector.getAudioInfo());
    }

    @Test
    public void beforeMGetAudioInfoTypesTheRouteByTheFlags() {
        beforeM();
        audioManager.setBluetoothA2dpOn(true);

        // Before M, the route's name, Phone, is paired with a type taken from the flags, here
        // A2DP.
        assertEquals("Phone;TYPE_BLUETOOTH_A2DP", AudioDeviceDetector.getAudioInfo());
    }
}
