/*
 * Reads the music stream volume and the audio output route, and watches system settings to report
 * volume changes. getVolumeLevelChanges registers a SettingsContentObserver, which re-reads the
 * volume on any system setting change. It calls the listener only when the level differs from the
 * last reported one kept in the shared instance. unregisterListener removes the observer and
 * resets that level. The static helpers use the older AudioManager queries below API 26 and
 * enumerate output devices from API 26 on.
 */
package com.lannebex.vdc;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

public class VolumeUtils {

    private SettingsContentObserver mSettingsContentObserver;
    public final static String TAG = VolumeUtils.class.getSimpleName();

    /**
     * Lazily creates one shared instance, which holds lastLevel and the observer.
     */
    public static VolumeUtils getInstance() {
        if (instance == null)
            instance = new VolumeUtils();
        return instance;
    }

    private static VolumeUtils instance;

    /**
     * -1 means no level has been reported yet; stream volume is never negative, so the first
     * change after registering is always passed on.
     */
    private int lastLevel = -1;

    public void getVolumeLevelChanges(Context context, OnChangeVolumeLevelListener onChangeVolumeLevelListener) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and onChange is delivered there. With notifyForDescendants true, every
        // Settings.System entry triggers onChange, not only volume.
        mSettingsContentObserver = new SettingsContentObserver(context, new Handler(), onChangeVolumeLevelListener);
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
    }

    public static int getCurrentVolumeLevel(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean isWiredHeadsetOnLegacy(AudioManager aManager) {
        return aManager.isWiredHeadsetOn();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isWiredHeadsetOnV26(AudioManager aManager) {
        // Counts both wired headsets and wired headphones as a headset.
        for (AudioDeviceInfo device : aManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWiredHeadsetOn(AudioManager aManager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? isWiredHeadsetOnLegacy(aManager) : isWiredHeadsetOnV26(aManager);
    }

    public static boolean isBluetoothA2dpOnLegacy(AudioManager aManager) {
        return aManager.isBluetoothA2dpOn();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isBluetoothA2dpOnV26(AudioManager aManager) {
        for (AudioDeviceInfo device : aManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBluetoothA2dpOn(AudioManager aManager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? isBluetoothA2dpOnLegacy(aManager) : isBluetoothA2dpOnV26(aManager);
    }

    public static void getCurrentVolumeLevel(Context context, OnChangeVolumeLevelListener2 onChangeVolumeLevelListener) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With a null listener, nothing is read.
        if (onChangeVolumeLevelListener != null) {
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Bluetooth A2DP output also counts as a headset.
            boolean isHeadset = isWiredHeadsetOn(audio) || isBluetoothA2dpOn(audio);
            onChangeVolumeLevelListener.onLevelChanged(currentVolume, isHeadset);
        }
    }

    public interface OnChangeVolumeLevelListener {
        void onLevelChanged(int volumeLevel);
    }

    public interface OnChangeVolumeLevelListener2 {
        void onLevelChanged(int volumeLevel, boolean isHeadSet);
    }

    public class SettingsContentObserver extends ContentObserver {
        private Context context;
        private OnChangeVolumeLevelListener volumeLevelListener;

        public SettingsContentObserver(Context context, Handler handler, OnChangeVolumeLevelListener volumeLevelListener) {
            super(handler);
            this.context = context;
            this.volumeLevelListener = volumeLevelListener;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int currentLevel = getCurrentVolumeLevel(context);
            // Filters unrelated settings changes down to real volume changes; for example,
            // readings of 5, 5, 7 report 5 and then 7, once each.
            if (lastLevel != currentLevel) {
                VolumeUtils.this.lastLevel = currentLevel;
                volumeLevelListener.onLevelChanged(currentLevel);
            }
        }
    }

    public void unregisterListener(Context context) {
        if (context != null && mSettingsContentObserver != null) {
            try {
                context.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            } catch (Exception e) {
                Log.e(TAG, "Unregister error. Battery Receiver not registered");
            }
        }
        // Reset even when unregistering fails, so the next registration reports its first level.
        lastLevel = -1;
    }
}
