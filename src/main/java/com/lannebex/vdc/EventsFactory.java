/*
 * Turns a numeric event id, a timestamp and two optional value arrays into a SendEvent, or into
 * null when configuration suppresses it. The main create method first stamps the id, the time and
 * the d values. A switch on the id then picks the event name, severity, filter group and whether r
 * values are kept. Each case then checks two gates, the group's "_active" switch and
 * skipEventBySeverityFilter, before it returns the event. Every outcome except the test id -1 is
 * written to MonitorLog through logEvent, with a skip label when the event is dropped. The class
 * keeps no state of its own; all values come from the arguments and the Configuration.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Creates monitoring events ready to send or ready for logger.
 */
public final class EventsFactory {
    /**
     * Shortest entry point: there is no timestamp offset, so dt and dms come straight from
     * timestamp, and there is no fixed severity. It returns null when the event is suppressed, so
     * callers must check before sending.
     */
    static SendEvent create(Context context, Configuration config, int eventId, long timestamp, long[] d, long[] r) {
        return create(context, config, eventId, timestamp, d, r, 0);
    }

    /**
     * Adds a millisecond offset that is subtracted from timestamp before dt and dms are derived,
     * while the raw timestamp is stored unchanged. Fixed severity stays null, so each named id
     * uses its own severity.
     */
    static SendEvent create(Context context, Configuration config, int eventId, long timestamp, long[] d, long[] r, long timestampOffsetMillis) {
        return create(context, config, eventId, timestamp, d, r, null, timestampOffsetMillis);
    }

    /**
     * The event is stamped in a fixed order: id, timestamp, optional flags, dt and dms, d values,
     * and only then the per-id data. That order matters because the severity filter reads the
     * flags and filter flag that fillEventData writes. It returns the filled event when the
     * event's group is active and not filtered, and null otherwise; unknown ids fall to the
     * default branch as direct events.
     */
    static SendEvent create(Context context, Configuration config, int eventId, long timestamp, long[] d, long[] r, final Monitor.Severity fixedSeverity, long timestampOffsetMillis) {
        SendEvent event = new SendEvent(context, config);

        event.setEventId(eventId);
        event.setTimestamp(timestamp);

        // Every named case below calls the fillEventData overload that sets flags again, which
        // replaces this value. Only the default branch, which uses the overload without flags,
        // keeps the fixed severity.
        if (fixedSeverity != null) {
            event.setFlags(fixedSeverity.getId());
        }

        // set dt
        final long dtTimestamp = timestamp - timestampOffsetMillis;
        // dt is the whole number of seconds in the offset timestamp. Example: timestamp
        // 1700000123456 with offset 2500 gives dtTimestamp 1700000120956 and dt 1700000120.
        // Integer division truncates toward zero, so a negative dtTimestamp yields a negative dt
        // and, at the dms step, a negative remainder.
        long dt = dtTimestamp / 1000;

        // Only a positive offset is logged. Zero, which is the default of the shorter overloads,
        // and negative offsets add no log line, although a negative offset still shifts dt
        // forward.
        if (timestampOffsetMillis > 0) {
            // The entry records the raw timestamp, the offset and the shifted millisecond value,
            // so the dt that is sent can be traced back to its input.
            MonitorLog.info(context, config, "offset", new String[]{
                    "eventId=" + eventId,
                    "timestamp=" + timestamp,
                    "offset=" + timestampOffsetMillis,
                    "dt_millis=" + dtTimestamp
            });
        }

        event.setDt(dt);
        // The millisecond part comes from the same offset timestamp as dt. For 1700000123456 and
        // offset 2500 this is 956.
        event.setDms(dtTimestamp % 1000);

        // d values are copied whatever the event id, unlike r values, which depend on the per-id
        // assetised flag; a null or short array is padded with zeros.
        setD(event, d);

        // Each case follows one pattern. fillEventData sets the name, severity, filter group and r
        // values. The event is then returned only if its group's "_active" config switch is on and
        // the severity filter does not skip it. The string passed to logEvent on the null path
        // only labels the log line and plays no part in the decision.
        switch (eventId) {
            case 21:
                // Checkpoint uses the NONE group with assetised false, so r is reset to its
                // defaults and the caller's r array is ignored.
                fillEventData(event, "checkpoint", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.NONE, r, false);

                // Both gates must pass: the config switch must be on and the severity filter must
                // not skip. If either fails, the event is still logged, marked "(skip: none)", and
                // null is returned so nothing is sent.
                if (config.is("none_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "none", event.isAssetised());
                return null;
            case 127:
                // The session-group media events, ids 127 to 130, share the session_active switch
                // and the session_severity threshold, and they keep the caller's r values.
                fillEventData(event, "video_started", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 128:
                fillEventData(event, "audio_started", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 129:
                fillEventData(event, "video_resolution", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 130:
                fillEventData(event, "audio_language_change", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 143:
                // Data errors 143 to 145 carry ERROR severity in the DATA group. Whether they pass
                // depends on how data_severity compares with the ERROR id, since the filter skips
                // any event whose severity id is greater than the threshold.
                fillEventData(event, "data_underrun", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            case 144:
                fillEventData(event, "data_overflow", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            case 145:
                fillEventData(event, "data_error", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            case 141:
                // Ids 141, 142 and 147 follow the same pattern as the data error cases but with
                // INFO severity, so the data_severity threshold decides them separately from the
                // error cases.
                fillEventData(event, "data_started", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            case 142:
                fillEventData(event, "data_complete", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            case 147:
                fillEventData(event, "data_load_complete", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            // The restore events 291 to 295 differ only in name and severity: video and audio
            // restore are INFO, no_service is ERROR, and channel and VOD restore are NOTICE.
            case 291:
                fillEventData(event, "video_restored", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 292:
                fillEventData(event, "audio_restored", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            // A Java switch matches ids directly, so the order of the cases has no effect and a
            // new id can be added anywhere; a duplicate case label would not compile.
            case 294:
                fillEventData(event, "no_service", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 293:
                fillEventData(event, "channel_restored", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 295:
                fillEventData(event, "vod_restored", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 254:
                // The VOD lifecycle ids 251 to 254 use the session group; vod_start_slow is ERROR
                // and the others are NOTICE.
                fillEventData(event, "vod_started", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 253:
                fillEventData(event, "vod_start_slow", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 252:
                fillEventData(event, "vod_stop", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 251:
                fillEventData(event, "vod_start", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 480:
                // content_ready_to_play (480) and vod_server (258) are data-group events, gated by
                // data_active and filtered with data_severity.
                fillEventData(event, "content_ready_to_play", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            case 258:
                fillEventData(event, "vod_server", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.DATA, r, true);

                if (config.is("data_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "data", event.isAssetised());
                return null;
            case 255:
                // The QOS-group cases 255, 256, 164, 165, 401, 402 and 396 to 398 are gated by
                // qos_active and filtered with qos_severity, and their skip log label is "qos".
                fillEventData(event, "vod_quality", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 256:
                fillEventData(event, "vod_errors", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 70:
                // secondary_heartbeat (70) and heartbeat (83) share heartbeat_active and
                // heartbeat_severity, and both keep r values.
                fillEventData(event, "secondary_heartbeat", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.HEARTBEAT, r, true);

                if (config.is("heartbeat_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "heartbeat", event.isAssetised());
                return null;
            case 80:
                // load_average uses the CPU group, so cpu_active switches it and cpu_severity
                // filters it; it is not assetised, so r values are reset.
                fillEventData(event, "load_average", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.CPU, r, false);

                if (config.is("cpu_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                // The skip label here is "heartbeat" while the gate above is cpu_active; the label
                // only affects the log text.
                logEvent(context, config, event, "heartbeat", event.isAssetised());
                return null;
            case 90:
                // location_info is not assetised, so its r values always fall back to the
                // defaults; location_severity filters it.
                fillEventData(event, "location_info", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.LOCATION, r, false);

                if (config.is("location_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "location", event.isAssetised());
                return null;
            case 116:
                // dev_mem_util uses the MEMORY group: memory_active gates it and memory_severity
                // filters it, while the log label on the null path is "network".
                fillEventData(event, "dev_mem_util", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.MEMORY, r, false);

                if (config.is("memory_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "network", event.isAssetised());
                return null;
            case 161:
                fillEventData(event, "channel_stop", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 164:
                fillEventData(event, "channel_quality", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 162:
                fillEventData(event, "channel_started", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 163:
                fillEventData(event, "channel_start_slow", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 160:
                fillEventData(event, "channel_start", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 165:
                fillEventData(event, "channel_errors", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 190:
                // net_traffic (190) and net_tx_traffic (194) use the NETWORK group with
                // network_active and network_severity, and they drop the r values.
                fillEventData(event, "net_traffic", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.NETWORK, r, false);

                if (config.is("network_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "network", event.isAssetised());
                return null;
            case 194:
                fillEventData(event, "net_tx_traffic", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.NETWORK, r, false);

                if (config.is("network_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "network", event.isAssetised());
                return null;
            // Id -1 is the only case that returns an event whatever the "_active" switches and
            // severity thresholds are, so it never yields null.
            case -1:
                fillEventData(event, "test", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.NONE, r, true);

                // the test event is neither filtered nor logged
                return event;
            case 309:
                // The multicast recording ids 309 to 311 and the PVR ids 304, 307, 308, 391 and
                // 400 are session-group events that keep r values; pvr_start_slow is ERROR and the
                // rest are NOTICE.
                fillEventData(event, "mcast_rec_ser_setup", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 310:
                fillEventData(event, "mcast_rec_started", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 311:
                fillEventData(event, "mcast_rec_stop", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 307:
                fillEventData(event, "pvr_started", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 304:
                fillEventData(event, "pvr_start", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                // The condition is written negated, but by De Morgan's law it gives the same
                // result as the other cases: the event is sent only when session_active is on and
                // the filter does not skip it.
                if (!config.is("session_active") || skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, "session", event.isAssetised());
                    return null;
                }
                logEvent(context, config, event, event.isAssetised());
                return event;
            case 391:
                fillEventData(event, "pvr_start_slow", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 308:
                fillEventData(event, "pvr_restored", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 325:
                // stream_info1 to stream_info3 (325 to 327) carry the QOS filter flag, so
                // skipEventBySeverityFilter compares them against qos_severity, while the on/off
                // gate is session_active and the skip label is "qos".
                fillEventData(event, "stream_info1", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 326:
                fillEventData(event, "stream_info2", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 327:
                fillEventData(event, "stream_info3", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 400:
                fillEventData(event, "pvr_stop", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 402:
                fillEventData(event, "pvr_errors", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 401:
                fillEventData(event, "pvr_quality", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 396:
                // The ids 396 to 398 all have ERROR severity, so a single qos_severity threshold
                // filters all three alike.
                fillEventData(event, "svc_error_single", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 397:
                fillEventData(event, "svr_error_persists", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 398:
                fillEventData(event, "svr_error_cleared", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("qos_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 418:
                // nic_active carries the NETWORK flag for the severity check but is switched by
                // session_active, and it is not assetised.
                fillEventData(event, "nic_active", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.NETWORK, r, false);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "network", event.isAssetised());
                return null;
            case 419:
                // device_status1 is filtered with qos_severity, gated by session_active and
                // labelled "session" when dropped; its r values are reset.
                fillEventData(event, "device_status1", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.QOS, r, false);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 420:
                // generic_attribute (420) and ids 369 and 373 to 376 are INFO session events that
                // keep r values.
                fillEventData(event, "generic_attribute", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 369:
                fillEventData(event, "svr_pause", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 373:
                fillEventData(event, "svr_resume", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 374:
                fillEventData(event, "svr_fastforward", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 375:
                fillEventData(event, "svr_fastback", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 376:
                fillEventData(event, "svr_skip_absolute", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 377:
                // plat_software_ver (377) and config_loaded (82), like checkpoint, use the NONE
                // group with none_active and none_severity and discard r values.
                fillEventData(event, "plat_software_ver", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.NONE, r, false);

                if (config.is("none_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "none", event.isAssetised());
                return null;
            case 125:
                // consumption_method (125), ids 392 to 394 and media_offset_update (551) are
                // session events gated by session_active that keep r values.
                fillEventData(event, "consumption_method", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 394:
                fillEventData(event, "dvb_rec_stop", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 392:
                fillEventData(event, "dvb_rec_ser_setup", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 393:
                fillEventData(event, "dvb_rec_started", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 551:
                fillEventData(event, "media_offset_update", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.SESSION, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 187:
                // av_stalled (187) and av_resume (188) both have ERROR severity and the QOS flag,
                // so qos_severity decides the filtering while session_active is the switch.
                fillEventData(event, "av_stalled", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            case 24:
                // application_status is the only APP-group case: app_active gates it and
                // app_severity filters it.
                fillEventData(event, "application_status", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.APP, r, false);

                if (config.is("app_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "app", event.isAssetised());
                return null;
            case 25:
                // crash_reset is the only CRITICAL event. It uses the NONE flag, so none_severity
                // filters it, but session_active switches it.
                fillEventData(event, "crash_reset", Monitor.Severity.CRITICAL.getId(), SendEvent.FilterFlag.NONE, r, false);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "session", event.isAssetised());
                return null;
            case 82:
                fillEventData(event, "config_loaded", Monitor.Severity.NOTICE.getId(), SendEvent.FilterFlag.NONE, r, false);

                if (config.is("none_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "none", event.isAssetised());
                return null;
            case 83:
                fillEventData(event, "heartbeat", Monitor.Severity.INFO.getId(), SendEvent.FilterFlag.HEARTBEAT, r, true);

                if (config.is("heartbeat_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "heartbeat", event.isAssetised());
                return null;
            case 188:
                fillEventData(event, "av_resume", Monitor.Severity.ERROR.getId(), SendEvent.FilterFlag.QOS, r, true);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "qos", event.isAssetised());
                return null;
            default:
                // Any id not listed above lands here as a direct event. This overload leaves flags
                // as they were set earlier, from fixedSeverity or whatever SendEvent held, and the
                // DIRECT filter ignores severity anyway. The event passes only if its id is in
                // direct_event_code_list and session_active is on.
                fillEventData(event, "direct_event", SendEvent.FilterFlag.DIRECT, r, false);

                if (config.is("session_active") && !skipEventBySeverityFilter(config, event)) {
                    logEvent(context, config, event, event.isAssetised());
                    return event;
                }
                logEvent(context, config, event, "direct", event.isAssetised());
                return null;
        }
    }

    /**
     * Returns true when the event should be dropped. The event's filter flag name selects a group.
     * For most groups the event is skipped when its severity id, read from flags, is greater than
     * the group's configured "_severity" value, so a threshold equal to the severity still lets it
     * through. Example: flags 5 against session_severity 4 skips the event, while a threshold of 5
     * or 6 lets it pass. DIRECT events use an id allow-list instead.
     */
    public static boolean skipEventBySeverityFilter(Configuration config, SendEvent event) {
        boolean skipEvent = false;
        // The severity is read from flags, which fillEventData sets from the per-id severity; in
        // the default branch it is whatever flags held before.
        final long severity = event.getFlags();

        // The comparisons use the filter flag's name string, which matches what fillEventData
        // stored through setFilterFlag(filterFlag.getName()). Calling equals on the constant's
        // name means an event without a filter flag compares as false and does not throw.
        if (SendEvent.FilterFlag.SESSION.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("session_severity"));
        } else if (SendEvent.FilterFlag.DATA.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("data_severity"));
        } else if (SendEvent.FilterFlag.LOCATION.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("location_severity"));
        } else if (SendEvent.FilterFlag.HEARTBEAT.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("heartbeat_severity"));
        } else if (SendEvent.FilterFlag.APP.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("app_severity"));
        } else if (SendEvent.FilterFlag.DIRECT.getName().equals(event.getFilterFlag())) {
            // For direct events the list must opt an id in, so an id with no matching entry stays
            // skipped.
            skipEvent = true; // Skip by default

            // Entries are comma separated, and each one is either a single id or an inclusive
            // range written start-end. Example: "1000,2000-2100" passes id 1000 and ids 2000
            // through 2100 and skips 1999. A list with no entries splits into a single empty
            // entry, which is ignored, so every direct event is skipped.
            final String[] eventCodes = config.get("direct_event_code_list").split(",");

            // The loop has no early exit, and once any entry matches, skipEvent stays false, so
            // the order of the entries does not matter.
            for (String code : eventCodes) {
                // Empty entries, such as the middle one in "5,,7", are ignored.
                if (!TextUtils.isEmpty(code)) {
                    // The try block covers one entry at a time, so a malformed entry is logged and
                    // the remaining entries are still checked.
                    try {
                        // isDigitsOnly tests the untrimmed text, so an entry with spaces such as "
                        // 42" is not digits-only and goes to the range branch. There, splitting on
                        // "-" leaves one part, so start and end both become 42 and the entry still
                        // matches exactly one id.
                        if (TextUtils.isDigitsOnly(code)) {
                            if (Long.valueOf(code.trim()) == event.getEventId()) {
                                skipEvent = false;
                            }
                        } else {
                            final String[] codeRange = code.split("-");
                            // With one dash the two parts are the start and the end; with more
                            // dashes the first and last parts are used, so "5-10-15" covers 5
                            // through 15. A reversed range like "200-100" matches nothing. An
                            // entry such as "-1" yields an empty first part, and text like "abc"
                            // is not numeric, so Long.valueOf throws and the entry is only logged.
                            final long start = Long.valueOf(codeRange[0].trim());
                            final long end = Long.valueOf(codeRange[codeRange.length - 1].trim());
                            if (event.getEventId() >= start && event.getEventId() <= end) {
                                skipEvent = false;
                            }
                        }
                    } catch (Exception e) {
                        // Catches the NumberFormatException from non-numeric parts, and any other
                        // error, for each entry separately; the event stays skipped unless another
                        // entry matches.
                        Log.e("skipEventByFilter", "Error while parsing DIRECT_EVENT_CODE_LIST", e);
                    }
                }
            }
        } else if (SendEvent.FilterFlag.NETWORK.getName().equals(event.getFilterFlag())) {
            // The remaining groups use the same greater-than test, each with its own "_severity"
            // key.
            skipEvent = (severity > config.getLong("network_severity"));
        } else if (SendEvent.FilterFlag.NONE.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("none_severity"));
        } else if (SendEvent.FilterFlag.QOS.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("qos_severity"));
        } else if (SendEvent.FilterFlag.IP_ADDRESS.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("ip_address_severity"));
        } else if (SendEvent.FilterFlag.CPU.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("cpu_severity"));
        } else if (SendEvent.FilterFlag.MAC_ADDRESS.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("mac_address_severity"));
        } else if (SendEvent.FilterFlag.MEMORY.getName().equals(event.getFilterFlag())) {
            skipEvent = (severity > config.getLong("memory_severity"));
        }

        // A filter flag that matches none of the branches leaves skipEvent false, so such an event
        // is never filtered.
        return skipEvent;
    }

    /**
     * Sets the name and stores the filter flag by its name string, which skipEventBySeverityFilter
     * compares against, then sets r values according to assetised. It does not touch flags, so any
     * severity set earlier stays.
     */
    private static void fillEventData(SendEvent event, String name, SendEvent.FilterFlag filterFlag, long[] r_values, boolean assetised) {
        event.setName(name);
        event.setFilterFlag(filterFlag.getName());
        setR(event, assetised, r_values);
    }

    /**
     * Sets flags to the given severity id before delegating, which is why the named cases in
     * create override any fixed severity.
     */
    private static void fillEventData(SendEvent event, String name, int flags, SendEvent.FilterFlag filterFlag, long[] r_values, boolean assetised) {
        event.setFlags(flags);
        fillEventData(event, name, filterFlag, r_values, assetised);
    }

    /**
     * Copies the first four elements into d0 to d3. Extra elements are ignored, and missing ones
     * become 0, as do all four for a null array. Example: {7, 8} gives d0=7, d1=8, d2=0 and d3=0.
     */
    private static void setD(SendEvent event, long[] values) {
        // d0
        if (values != null) {
            if (values.length >= 1) {
                event.setD0(values[0]);
            } else {
                event.setD0(0);
            }

            // d1
            if (values.length >= 2) {
                event.setD1(values[1]);
            } else {
                event.setD1(0);
            }

            // d2
            if (values.length >= 3) {
                event.setD2(values[2]);
            } else {
                event.setD2(0);
            }

            // d3
            if (values.length >= 4) {
                event.setD3(values[3]);
            } else {
                event.setD3(0);
            }
        } else {
            event.setD0(0);
            event.setD1(0);
            event.setD2(0);
            event.setD3(0);
        }
    }

    /**
     * Copies up to four r values only when assetised is true and the array is non-null. Missing
     * positions get the same defaults as setDefaultR: -1 for r0, r1 and r3, and the IDLE media
     * type value for r2. Example: assetised with {3} gives r0=3, r1=-1, r2 the IDLE value and
     * r3=-1, while not assetised with {3} gives all defaults.
     */
    private static void setR(SendEvent event, boolean assetised, long[] values) {
        // The flag is stored on the event before anything else; create later reads it back through
        // isAssetised to mark the log line.
        event.setAssetised(assetised);

        if (assetised && values != null) {
            // r0
            if (values.length >= 1) {
                event.setR0(values[0]);
            } else {
                event.setR0(-1);
            }

            // r1
            if (values.length >= 2) {
                event.setR1(values[1]);
            } else {
                event.setR1(-1);
            }

            // r2
            if (values.length >= 3) {
                event.setR2(values[2]);
            } else {
                event.setR2(Monitor.MediaType.IDLE.getValue());
            }

            // r3
            if (values.length >= 4) {
                event.setR3(values[3]);
            } else {
                event.setR3(-1);
            }
        } else {
            setDefaultR(event);
        }
    }

    /**
     * The default r set for non-assetised events or a null array. It is the same as the
     * per-position fallbacks in setR, so a short array and no array give the same defaults.
     */
    private static void setDefaultR(SendEvent event) {
        event.setR0(-1);
        event.setR1(-1);
        event.setR2(Monitor.MediaType.IDLE.getValue());
        event.setR3(-1);
    }

    /**
     * Logs an event that is being returned; with refTarget null, the title carries no skip label.
     */
    private static void logEvent(Context context, Configuration config, SendEvent event, boolean assetised) {
        logEvent(context, config, event, null, assetised);
    }

    /**
     * Builds one MonitorLog entry. The title holds the name and id, plus a "(skip: target)" part
     * when refTarget is non-null and " (a)" when assetised. Example: a skipped, assetised
     * data_error gives "data_error [id:145] (skip: data) (a)".
     */
    private static void logEvent(Context context, Configuration config, SendEvent event, String refTarget, boolean assetised) {
        final String assetised_str = (assetised) ? " (a)" : "";
        final String name = (refTarget != null) ? event.getName() + " [id:" + event.getEventId() + "] (skip: " + refTarget + ")" + assetised_str : event.getName() + " [id:" + event.getEventId() + "]" + assetised_str;
        // The details always list d0 to d3 and then r0 to r3, read from the event after it is
        // filled, so non-assetised events show the default r values.
        final String[] details = new String[]{
                "d0=" + event.getD0(),
                "d1=" + event.getD1(),
                "d2=" + event.getD2(),
                "d3=" + event.getD3(),
                "r0=" + event.getR0(),
                "r1=" + event.getR1(),
                "r2=" + event.getR2(),
                "r3=" + event.getR3()
        };

        MonitorLog.event(context, config, name, details);
    }
}
