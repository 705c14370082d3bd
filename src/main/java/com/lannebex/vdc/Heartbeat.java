package com.lannebex.vdc;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The periodic device reports: heartbeat (83, or 70 for a secondary stream), location (90), load
 * average (80), memory (116), network traffic (190 received, 194 sent), active network (418) and
 * device status (419). Made for the agent itself, or for one stream, whose registers it then
 * carries.
 */
final class Heartbeat {
    private static final String TAG = "Heartbeat";

    private Context context;
    private final Configuration configuration;
    private final Stream stream;

    Heartbeat(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
        this.stream = null;
    }

    Heartbeat(Context context, Stream stream) {
        this.context = context;
        this.configuration = stream.configuration;
        this.stream = stream;
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * primary marks the main heartbeat (the agent's, or the primary stream's); a secondary stream
     * with an active session reports a secondary heartbeat.
     */
    void heartbeatUpdate(Context context, boolean primary) {
        long[] d = new long[]{SystemClock.elapsedRealtime() / 1000, BatteryUtils.getLevel(context), VolumeUtils.getCurrentVolumeLevel(context)};
        add(context, primary ? 83 : 70, d);
    }

    void addDeviceStatusEvent(Context context, boolean underLoad) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean headset = VolumeUtils.isWiredHeadsetOn(audio) || VolumeUtils.isBluetoothA2dpOn(audio);
        add(context, 419, new long[]{BatteryUtils.getLevel(context), headset ? 1 : 0,
                VolumeUtils.getCurrentVolumeLevel(context), underLoad ? 1 : 0});
    }

    /**
     * Latitude and longitude in millionths of a degree, accuracy in metres; nothing is sent while
     * no location is known or the app may not read it.
     */
    void locationUpdate(Context context) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No location permission");
        }
        if (best == null) {
            MonitorLog.info(context, configuration, "location unknown");
            return;
        }
        add(context, 90, new long[]{Math.round(best.getLatitude() * 1e6), Math.round(best.getLongitude() * 1e6),
                Math.round(best.getAccuracy())});
    }

    /**
     * The 1, 5 and 15 minute load averages times 100, from /proc/loadavg.
     */
    void cpuLoadUpdate(Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"))) {
            String[] parts = reader.readLine().trim().split("\\s+");
            add(context, 80, new long[]{Math.round(Double.parseDouble(parts[0]) * 100),
                    Math.round(Double.parseDouble(parts[1]) * 100), Math.round(Double.parseDouble(parts[2]) * 100)});
        } catch (Exception e) {
            MonitorLog.info(context, configuration, "load average unavailable");
        }
    }

    /**
     * Total and available memory in KiB and the low-memory flag.
     */
    void memoryUsageUpdate(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        add(context, 116, new long[]{info.totalMem / 1024, info.availMem / 1024, info.lowMemory ? 1 : 0});
    }

    /**
     * Byte and packet counters since boot, split into wifi (all but mobile) and wwan (mobile),
     * then the active network kind: 0 none, 1 wifi, 2 cellular, 3 ethernet, 4 other.
     */
    void networkStatsUpdate(Context context) {
        NetStat stat = new NetStat();
        stat.wwanBytesRx = positive(TrafficStats.getMobileRxBytes());
        stat.wwanBytesTx = positive(TrafficStats.getMobileTxBytes());
        stat.wwanUnicastPacketsRx = positive(TrafficStats.getMobileRxPackets());
        stat.wifiBytesRx = Math.max(0, positive(TrafficStats.getTotalRxBytes()) - stat.wwanBytesRx);
        stat.wifiBytesTx = Math.max(0, positive(TrafficStats.getTotalTxBytes()) - stat.wwanBytesTx);
        stat.wifiUnicastPacketsRx = Math.max(0, positive(TrafficStats.getTotalRxPackets()) - stat.wwanUnicastPacketsRx);
        stat.wifiUnicastPacketsTx = Math.max(0, positive(TrafficStats.getTotalTxPackets()) - positive(TrafficStats.getMobileTxPackets()));

        add(context, 190, new long[]{stat.wifiBytesRx, stat.wifiUnicastPacketsRx, stat.wwanBytesRx, stat.wwanUnicastPacketsRx});
        add(context, 194, new long[]{stat.wifiBytesTx, stat.wifiUnicastPacketsTx, stat.wwanBytesTx, 0});

        long kind = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                kind = 1;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                kind = 2;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                kind = 3;
            } else {
                kind = 4;
            }
        }
        add(context, 418, new long[]{kind});
    }

    private static long positive(long value) {
        return Math.max(0, value);
    }

    private void add(Context context, int eventId, long[] d) {
        long[] registers = stream != null ? stream.getRegisters() : new long[]{-1, -1, Monitor.MediaType.IDLE.getValue(), -1};
        EventQueue.getInstance().add(EventsFactory.create(context, configuration, eventId, System.currentTimeMillis(), d, registers));
    }
}
