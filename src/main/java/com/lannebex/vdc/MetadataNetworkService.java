/*
 * Posts media metadata as XML to a server whose URL comes from the library configuration. The
 * service runs queued intents one at a time, and the "event_type" extra picks the action; only
 * type 6 is handled. For type 6, seven numbered extras are unpacked and passed to sendMetadata.
 * sendMetadata builds the URL, converts the parameters to XML and POSTs them. On HTTP 200 it
 * records the media id as sent in MonitorAgent's map for the session.
 */
package com.lannebex.vdc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends metadata to the server
 */
public final class MetadataNetworkService extends IntentService {
    public static final String TAG = MetadataNetworkService.class.getSimpleName();

    public MetadataNetworkService() {
        super(MetadataNetworkService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing "event_type" extra reads as -1, which falls to the default branch and is only
        // logged.
        int eventType = intent.getIntExtra("event_type", -1);
        switch (eventType) {

            case 6:
                final Map<String, String> mdsParams = JsonUtils.jsonToMap(intent.getStringExtra("event_param_1"));
                final Monitor.MediaType mdsMediaType = (Monitor.MediaType) intent.getSerializableExtra("event_param_2");
                final Monitor.IdentifiedType mdsIdentifiedType = (Monitor.IdentifiedType) intent.getSerializableExtra("event_param_3");
                // When these extras are absent, offset and mediaId default to 0 and the session id
                // defaults to -1.
                final long offset = intent.getLongExtra("event_param_4", 0);
                final String mdsUserId = intent.getStringExtra("event_param_5");
                final long mediaId = intent.getLongExtra("event_param_6", 0);
                final int metadataSessionId = intent.getIntExtra("event_param_7", -1);

                // The configuration is read from the MonitorAgent singleton when the intent is
                // handled, and the boolean result is discarded.
                sendMetadata(getBaseContext(), metadataSessionId, MonitorAgent.getInstance().getCurrentConfig(), mdsParams, mdsMediaType, mdsIdentifiedType, offset, mdsUserId, mediaId);
                break;
            default:
                Log.e(TAG, "Unsupported event type " + eventType);
        }
    }

    /**
     * Sends a metadata to the server
     *
     * @param context          Application context.
     * @param sessionId        Session ID.
     * @param config           Configuration of the library.
     * @param serialMetadata   Parameter list inside the JSON format.
     * @param type             Metadata type.
     * @param identifiedType   Identified media type.
     * @param offset           Offset of the stream's playback request.
     * @param userIdMetadata   User id.
     * @param mediaId          Original media ID.
     * @return The HTTP request is successful if it returns true. <b>Note</b> that the returned value does not consider the server's response content, only the HTTP response status code.
     */
    boolean sendMetadata(Context context, int sessionId, Configuration config, Map<String, String> serialMetadata,
                         Monitor.MediaType type, Monitor.IdentifiedType identifiedType, long offset, String userIdMetadata, long mediaId) {

        boolean result = false;

        // When metadata is disabled, the method returns false before any URL building, XML
        // conversion or network call.
        if (!config.is("metadata_active")) {
            return false;
        }

        // If XML conversion fails below, this empty string stays in place and the POST is still
        // sent with an empty body.
        String xml = "";
        Log.d(TAG, "sendMetadata request (size=" + serialMetadata.size() + ")");

        int statusCode;

        boolean isActive = true;
        StringBuilder resource = new StringBuilder();
        String metadataServer = config.get("metadata_server");
        if (!TextUtils.isEmpty(metadataServer)) {
            if (!NetworkUtils.containsProtocol(metadataServer)) {
                if (config.hasLoginProtocol()) {
                    metadataServer = config.getLoginProtocol() + "://" + metadataServer;
                } else {
                    metadataServer = "http://" + metadataServer;
                }
            }
            resource.append(metadataServer);
            if (!metadataServer.endsWith("/")) {
                resource.append("/");
            }
        } else {
            // This fallback server is normalised the same way, but "put/" is added to its path; an
            // empty value turns sending off and the method returns false.
            String server = config.get("mds_server");
            if (server.isEmpty()) {
                isActive = false;
            } else {
                if (!NetworkUtils.containsProtocol(server)) {
                    if (config.hasLoginProtocol()) {
                        server = config.getLoginProtocol() + "://" + server;
                    } else {
                        server = "http://" + server;
                    }
                }
                resource.append(server);
                if (!server.endsWith("/")) {
                    resource.append("/");
                }
                resource.append("put/");
            }
        }

        if (isActive) {
            // The user id becomes its own URL-encoded path segment. If it is empty or fails to
            // encode, the segment is skipped and the request still goes out.
            if (!TextUtils.isEmpty(userIdMetadata)) {
                try {
                    resource.append(MonitorUtils.urlEncode(userIdMetadata));
                    resource.append("/");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'user_id'", e);
                }
            }
            // For ON_DEMAND with mediaId 42, the URL ends in "vods-42.xml"; both channel types use
            // "channels-". Any other type adds no file name, so the POST targets the directory.
            if (type == Monitor.MediaType.ON_DEMAND) {
                resource.append("vods-");
                resource.append(mediaId);
                resource.append(".xml");
            } else if (type == Monitor.MediaType.LINEAR_CHANNEL || type == Monitor.MediaType.BROADCAST_CHANNEL) {
                resource.append("channels-");
                resource.append(mediaId);
                resource.append(".xml");
            }

            try {
                xml = XmlHelper.hashtableToXmlString(config, serialMetadata, type, identifiedType);
            } catch (Exception e) {
                Log.e(TAG, "Error in sendEvent method. hashtableToXmlString error", e);
            }

            int timeOut = config.getInt("delay_communication");

            // The body is sent as UTF-8 XML, with the timeout taken from "delay_communication".
            NetworkUtils.Response response = NetworkUtils.doPostRequest(resource.toString(), timeOut, xml, "application/xml;charset=UTF-8");
            statusCode = response.code;

            switch (statusCode)
            {
                // A status of -2 from NetworkUtils is logged at debug level only and leaves result
                // false.
                case -2:
                    Log.d(TAG, "send metadata to server error");
                    break;
                case HttpURLConnection.HTTP_OK:
                    // The map is looked up per session and may be null for an unknown session; the
                    // media id is still reported as a success.
                    Map<Long, Boolean> map = MonitorAgent.getInstance().getSentMetadataMap(sessionId);

                    if (map != null) {
                        map.put(mediaId, Boolean.TRUE);
                    }
                    // The communications trace is only written on success, and it carries the XML
                    // that was sent.
                    MonitorLog.communications(context, config, "SendMetadata successful", new String[]{xml});
                    result = true;
                    break;
                // Any status other than 200, including other 2xx codes, counts as a failure.
                default:
                    Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                    break;
            }
        } else {
            Log.d(TAG, "Metadata Server not active");
        }

        return result;
    }
}
