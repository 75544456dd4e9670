/*
 * Reports the device's audio output to Unity through UnitySendMessage and answers on-demand
 * queries for the current output, each as a "productName;typeName" string. registerEvents installs
 * listeners once per process. On API level M and above, AudioManager device callbacks report
 * output devices added or removed, and MediaRouter live-audio callbacks record the chosen route in
 * the static currentRoute. getActiveParamM later uses that route's name to pick the matching
 * device. Below M, only MediaRouter callbacks exist, so routes are reported as devices and the
 * queried type is inferred from AudioManager flags. Both registration and queries need
 * UnityPlayer.currentActivity to be set, because its application context is read directly.
 */
package com.welvolia.audio;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class AudioDeviceDetector {
    /**
     * Produces strings such as "Headphones;TYPE_WIRED_HEADSET".
     */
    private static final String PARAM_FORMAT= "%s;%s";
    private static final String DEFAULT_HEADPHONE_NAME = "h2w";
    private static boolean isRegistered;
    /**
     * Skips the first onAudioDevicesAdded batch after registration, which lists devices already
     * connected, so they are not reported as newly added.
     */
    private static boolean isFirstCallback = true;

    /**
     * Keys follow the AudioDeviceInfo TYPE_ constants; an id missing from the map, such as 28,
     * falls back to "TYPE_UNKNOWN" in toTypeString.
     */
    private static final Map<Integer, String> DEVICE_TYPE_MAP = new HashMap<>();

    static {
        DEVICE_TYPE_MAP.put(0, "TYPE_UNKNOWN");
        DEVICE_TYPE_MAP.put(1, "TYPE_BUILTIN_EARPIECE");
        DEVICE_TYPE_MAP.put(2, "TYPE_BUILTIN_SPEAKER");
        DEVICE_TYPE_MAP.put(3, "TYPE_WIRED_HEADSET");
        DEVICE_TYPE_MAP.put(4, "TYPE_WIRED_HEADPHONES");
        DEVICE_TYPE_MAP.put(5, "TYPE_LINE_ANALOG");
        DEVICE_TYPE_MAP.put(6, "TYPE_LINE_DIGITAL");
        DEVICE_TYPE_MAP.put(7, "TYPE_BLUETOOTH_SCO");
        DEVICE_TYPE_MAP.put(8, "TYPE_BLUETOOTH_A2DP");
        DEVICE_TYPE_MAP.put(9, "TYPE_HDMI");
        DEVICE_TYPE_MAP.put(10, "TYPE_HDMI_ARC");
        DEVICE_TYPE_MAP.put(11, "TYPE_USB_DEVICE");
        DEVICE_TYPE_MAP.put(12, "TYPE_USB_ACCESSORY");
        DEVICE_TYPE_MAP.put(13, "TYPE_DOCK");
        DEVICE_TYPE_MAP.put(14, "TYPE_FM");
        DEVICE_TYPE_MAP.put(15, "TYPE_BUILTIN_MIC");
        DEVICE_TYPE_MAP.put(16, "TYPE_FM_TUNER");
        DEVICE_TYPE_MAP.put(17, "TYPE_TV_TUNER");
        DEVICE_TYPE_MAP.put(18, "TYPE_TELEPHONY");
        DEVICE_TYPE_MAP.put(19, "TYPE_AUX_LINE");
        DEVICE_TYPE_MAP.put(20, "TYPE_IP");
        DEVICE_TYPE_MAP.put(21, "TYPE_BUS");
        DEVICE_TYPE_MAP.put(22, "TYPE_USB_HEADSET");
        DEVICE_TYPE_MAP.put(23, "TYPE_HEARING_AID");
        DEVICE_TYPE_MAP.put(24, "TYPE_BUILTIN_SPEAKER_SAFE");
        DEVICE_TYPE_MAP.put(25, "TYPE_REMOTE_SUBMIX");
        DEVICE_TYPE_MAP.put(26, "TYPE_BLE_HEADSET");
        DEVICE_TYPE_MAP.put(27, "TYPE_BLE_SPEAKER");
        DEVICE_TYPE_MAP.put(29, "TYPE_HDMI_EARC");
        DEVICE_TYPE_MAP.put(30, "TYPE_BLE_BROADCAST");
    }

    public static void registerEvents() {
        // The flag is set before any listener is added, so a registration that returns early on a
        // null context or service is not retried on later calls.
        if (isRegistered) return;
        isRegistered = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerForVersionM();
        } else {
            // MediaRouterAPI for version before M
            registerForVersionBeforeM();
        }
    }

    public static String getAudioInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getActiveParamM();
        } else {
            return getActiveParamBeforeM();
        }
    }

    /**
     * Written by the M-level route callbacks and read by getActiveParamM, which also fills it
     * lazily with the selected live-audio route when it is still null.
     */
    private static MediaRouter.RouteInfo currentRoute;

    private static void registerForVersionM() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Throws if no Unity activity is current, since currentActivity is dereferenced without a
        // check.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (context == null) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;
        //register for audio change
        audioManager.registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                if (isFirstCallback) {
                    isFirstCallback = false;
                    return;
                }
                for (AudioDeviceInfo device : addedDevices) {
                    if (device == null) continue;
                    // Only output devices are reported; inputs such as microphones are skipped.
                    if (device.isSink()) {
                        // GetParamForDevice returns an empty string for Bluetooth SCO, so an SCO
                        // sink is still sent, with an empty payload.
                        UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioDeviceAdded", GetParamForDevice(device));
                    }
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                // Removals have no first-callback skip, so every removed sink is reported.
                for (AudioDeviceInfo device : removedDevices) {
                    if (device == null ) continue;
                    if (device.isSink()) {
                        UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioDeviceRemoved", GetParamForDevice(device));
                    }

                }
            }
        }, null);
        //register route change event
        MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // If the router is missing, the device callbacks above stay registered but route changes
        // are not tracked.
        if(router == null)
            return;
        MediaRouter.SimpleCallback simpleAudioChangeCallback = new MediaRouter.SimpleCallback() {

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteChanged(router, route);
                MediaRouter.RouteInfo selectedRoute = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
                // Changes to the currently selected route are ignored; only another route that is
                // enabled, plays locally and uses the music stream is reported and remembered.
                if (route == selectedRoute) {
                    return;
                }
                if (route.isEnabled() && route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL && route.getPlaybackStream() == AudioManager.STREAM_MUSIC) {
                    // The message carries no payload; the new route is only kept in currentRoute,
                    // where getActiveParamM reads it.
                    UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioRouteChanged", "");
                    currentRoute = route;
                }
            }

            @Override
            public void onRouteSelected(MediaRouter router, int routeTypes, MediaRouter.RouteInfo routeInfo) {
                super.onRouteSelected(router, routeTypes, routeInfo);

                UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioRouteChanged", "");
                // Any selected route replaces currentRoute, with no playback-type check.
                currentRoute = routeInfo;
            }

        };
        router.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, simpleAudioChangeCallback);
    }

    private static String getActiveParamM() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        if (context == null) return "";
        MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if(mediaRouter == null)
            return "";
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audioManager == null)
            return "";
        AudioDeviceInfo selectedOutputDevice = null;
        if(currentRoute == null)
            currentRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices == null || devices.length == 0) {
            return "";
        }
        // The route name is compared with each device's product name; for example, a route named
        // "Buds" matches an A2DP device whose product name is "Buds".
        String productName = currentRoute.getName() != null ? currentRoute.getName().toString() : "";
        for (AudioDeviceInfo device : devices) {
            int curDeviceType = device.getType();
            // SCO outputs are skipped in this first pass, so a name match never selects them here.
            if (curDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) continue;

            // The first wired or line device in array order wins, even when the route name belongs
            // to another device.
            if(isWiredDevice(curDeviceType) || productName.contentEquals(device.getProductName())) {
                selectedOutputDevice = device;
                break;
            }
        }

        if (selectedOutputDevice != null) {
            return GetParamForDevice(selectedOutputDevice);
        }

        // by default, init the found output to first one
        selectedOutputDevice = devices[0];
        for (AudioDeviceInfo device : devices) {
            int curDeviceType = device.getType();
            if (!device.isSink()) continue;

            // The checks run per device in this order, so within one device the speakerphone test
            // comes before the A2DP test and the SCO test.
            if (audioManager.isSpeakerphoneOn() && (curDeviceType == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || curDeviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) {
                selectedOutputDevice = device;
                break;
            }

            if (audioManager.isBluetoothA2dpOn() && curDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                selectedOutputDevice = device;
                break;
            }

            if (audioManager.isBluetoothScoOn() && curDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                selectedOutputDevice = device;
                break;
            }
        }
        if (selectedOutputDevice == null)
            return "";
        return GetParamForDevice(selectedOutputDevice);
    }

    /**
     * Contains its own API level check, so callers on any version get false below M instead of
     * reaching the AudioDeviceInfo constants.
     */
    private static boolean isWiredDevice(int type) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_LINE_ANALOG
                || type == AudioDeviceInfo.TYPE_LINE_DIGITAL));
    }

    private static String GetParamForDevice(AudioDeviceInfo deviceInfo) {

        if (deviceInfo == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return "";
        }

        int deviceType = deviceInfo.getType();
        // SCO devices always map to an empty string, which callers send or return as is.
        if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
            return "";
        }

        CharSequence productName = deviceInfo.getProductName();
        // wired devices and the default headphone name are reported as "Headphones"
        if (isWiredDevice(deviceType) || DEFAULT_HEADPHONE_NAME.contentEquals(productName))
            productName = "Headphones";

        // For example, a wired headset of type 3 becomes "Headphones;TYPE_WIRED_HEADSET", while a
        // speaker named "Phone" of type 2 becomes "Phone;TYPE_BUILTIN_SPEAKER".
        return getReturnParam(productName, toTypeString(deviceType));
    }

    private static String getReturnParam(CharSequence productName, String typeName) {
        // String.format renders a null name as the text "null".
        return String.format(PARAM_FORMAT, productName, typeName);
    }

    private static String toTypeString(int deviceType) {
        String typeName = DEVICE_TYPE_MAP.get(deviceType);
        return typeName != null ? typeName : "TYPE_UNKNOWN";
    }

    /**
     * Below M there is no device list, so the name comes from the selected live-audio route and
     * the type from AudioManager flags, checked in the order A2DP, SCO, speakerphone, with
     * "NOT_AVAILABLE" when none is on.
     */
    private static String getActiveParamBeforeM() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (context == null) return "";
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return "";
        MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter == null) {
            return "";
        }
        MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);

        String type;

        if (audioManager.isBluetoothA2dpOn()) {
            type = "TYPE_BLUETOOTH_A2DP";
        } else if (audioManager.isBluetoothScoOn()) {
            type = "TYPE_BLUETOOTH_SCO";
        } else if (audioManager.isSpeakerphoneOn()) {
            type = "TYPE_BUILTIN_SPEAKER";
        } else {
            type = "NOT_AVAILABLE";
        }
        return getReturnParam(selectedRoute.getName(), type);
    }

    /**
     * Below M, route events are sent to Unity as device added or removed messages with the route
     * name, instead of route-changed messages.
     */
    private static void registerForVersionBeforeM() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (context == null) return;
        MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mediaRouter == null) return;
        MediaRouter.SimpleCallback simpleAudioChangeCallback = new MediaRouter.SimpleCallback() {

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteChanged(router, route);
                MediaRouter.RouteInfo selectedRoute = router.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
                // As in the M variant, changes to the selected route itself are ignored.
                if (route == selectedRoute) {
                    return;
                }
                if (route.isEnabled() && route.getPlaybackType() == MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL && route.getPlaybackStream() == AudioManager.STREAM_MUSIC) {
                    UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioDeviceAdded", formatToParam(route));
                }
            }

            @Override
            public void onRouteSelected(MediaRouter router, int routeTypes, MediaRouter.RouteInfo routeInfo) {
                super.onRouteSelected(router, routeTypes, routeInfo);
                UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioDeviceAdded", formatToParam(routeInfo));
            }

            @Override
            public void onRouteUnselected(MediaRouter router, int routeTypes, MediaRouter.RouteInfo routeInfo) {
                super.onRouteUnselected(router, routeTypes, routeInfo);
                // Unselecting a route is reported the same way as removing it.
                UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioDeviceRemoved", formatToParam(routeInfo));
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
                super.onRouteRemoved(router, routeInfo);
                UnityPlayer.UnitySendMessage("AmaGDK", "OnAudioDeviceRemoved", formatToParam(routeInfo));
            }

            // No device type is known for a route, so the type part is always "NOT_AVAILABLE"; a
            // null route yields an empty string.
            private String formatToParam(MediaRouter.RouteInfo route) {
                if(route == null)
                    return "";
                return getReturnParam(route.getName(), "NOT_AVAILABLE");
            }
        };
        mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, simpleAudioChangeCallback);
    }
}
