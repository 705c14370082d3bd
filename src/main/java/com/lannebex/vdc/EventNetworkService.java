/*
 * Runs on the IntentService worker thread. For type 2 it picks the server from the current
 * configuration. It then repeatedly takes up to 200 of the oldest stored events, posts them as one
 * XML document to the server's events path, and deletes them once the server accepts them. The
 * loop ends on the first failure or when the table is empty, and unsent events wait for a later
 * run. Each post's count, HTTP code and status are logged through MonitorLog.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Uploads the stored events (type 2) to the monitor server and deletes those the server took.
 * It always clears the sending-in-progress flag when done, so the next event starts a new upload.
 */
public final class EventNetworkService extends IntentService {
    public static final String TAG = EventNetworkService.class.getSimpleName();
    private static final int BATCH = 200;

    public EventNetworkService() {
        super(EventNetworkService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent.getIntExtra("event_type", -1) == 2) {
                sendEvents();
            } else {
                Log.e(TAG, "Unsupported event type " + intent.getIntExtra("event_type", -1));
            }
        } finally {
            Preferences.getInstance(this).setSendingInProgress(false);
        }
    }

    private void sendEvents() {
        Configuration config = MonitorAgent.getInstance().getCurrentConfig();
        String server = config.get("monitor_server");
        if (TextUtils.isEmpty(server)) {
            // The IP entry is a fallback, read only when the name entry is empty.
            server = config.get("monitor_server_ip");
        }
        // With no server or monitor_server_active off, nothing is posted or deleted; the events
        // stay in the database.
        if (TextUtils.isEmpty(server) || !config.is("monitor_server_active")) {
            return;
        }
        DatabaseManager db;
        try {
            db = DatabaseManager.getInstance();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
            return;
        }
        List<DatabaseManager.StoredEvent> events;
        // Each pass reads the oldest rows again, so progress comes only from the delete below. The
        // return on failure is what keeps an unaccepted batch from being posted over and over.
        while (!(events = db.getEvents(BATCH)).isEmpty()) {
            NetworkUtils.Response response = NetworkUtils.doPostRequest(NetworkUtils.join(server, "events"),
                    config.getInt("delay_communication"), toXml(config, events), "application/xml;charset=UTF-8");
            XmlParser.EventSendResponse answer = XmlParser.parseEventSendResponse(response.body);
            MonitorLog.communications(this, config, "SendEvents", new String[]{"count=" + events.size(),
                    "code=" + response.code, "status=" + answer.status});
            // The batch is removed only when the server answers HTTP 200 and the body's status is
            // success, in any letter case. Anything else keeps the batch and ends this run.
            if (response.code != 200 || !"success".equalsIgnoreCase(answer.status)) {
                return;
            }
            // The batch is oldest first, so its last element carries the highest row id, and
            // deleting up to it drops the whole batch.
            db.deleteEventsUpTo(events.get(events.size() - 1).rowId);
        }
    }

    /**
     * &lt;mirimon version uid app&gt; with one &lt;event id name dt dms flags fa d r/&gt; per event; d and
     * r are "v0:v1:v2:v3".
     */
    private static String toXml(Configuration config, List<DatabaseManager.StoredEvent> events) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<mirimon version=\"").append(MonitorUtils.getAgentVersion())
                .append("\" uid=\"").append(escape(MonitorAgent.getInstance().getGeneratedUid()))
                .append("\" app=\"").append(escape(config.getAppId())).append("\">");
        for (DatabaseManager.StoredEvent e : events) {
            xml.append("<event id=\"").append(e.eventId)
                    .append("\" name=\"").append(escape(e.name))
                    .append("\" dt=\"").append(e.dt)
                    .append("\" dms=\"").append(e.dms)
                    .append("\" flags=\"").append(e.flags)
                    .append("\" fa=\"").append(e.flagsAddition)
                    .append("\" d=\"").append(e.d[0]).append(':').append(e.d[1]).append(':').append(e.d[2]).append(':').append(e.d[3])
                    .append("\" r=\"").append(e.r[0]).append(':').append(e.r[1]).append(':').append(e.r[2]).append(':').append(e.r[3])
                    .append("\"/>");
        }
        return xml.append("</mirimon>").toString();
    }

    /**
     * & is replaced first so the entities added for <, > and " aren't escaped again. For example,
     * a<b&"c becomes a&lt;b&amp;&quot;c, and null becomes empty.
     */
    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
