/*
 * Builds a metadata import document as an XML string from a key/value map. hashtableToXmlString
 * writes the prolog, then a root element chosen by media type: vods for on-demand and channels for
 * the four channel kinds. It follows that with an export_metadata block stamped with the current
 * time, then either one vod body or one channel_group body. Every map lookup goes through
 * getParam, which tries the lowercase key, then the uppercase key, and escapes the value.
 * addSourceOptionally adds source and protocol elements when a URL value exists and the identified
 * type is URL. A null or empty map gives an empty string.
 */
package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import com.lannebex.vdc.Monitor.IdentifiedType;
import com.lannebex.vdc.Monitor.MediaType;
import com.lannebex.vdc.Monitor.MetadataType1;
import com.lannebex.vdc.Monitor.MetadataType2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Map;

final class XmlHelper {
    public static final String TAG = "XmlHelper";

    /**
     * The caller gets back one complete document whose root is opened in the switch and closed at
     * the end of the matching body branch, so the switch cases and the body branches must list the
     * same media types.
     */
    static String hashtableToXmlString(final Configuration configuration, final Map<String, String> dataset,
                                       final MediaType mediaType, final IdentifiedType identifiedType) {

        final StringBuilder xmlBuilder = new StringBuilder();

        // With a null or empty map nothing is appended, not even the prolog, so the method returns
        // "".
        if (dataset != null && dataset.size() > 0) {
            // XML prolog
            xmlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

            switch (mediaType) {
                case ON_DEMAND:
                    xmlBuilder.append("<vods");
                    xmlBuilder.append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
                    xmlBuilder.append(" xmlns='http://www.schema-host.example'");
                    xmlBuilder.append(" xsi:schemaLocation='http:/www.schema-host.example vod_import.xsd'");
                    xmlBuilder.append(" schemaVersion=\"" + "0.5.0" + "\"");
                    xmlBuilder.append(" os=\"" + "android" + "\"");
                    xmlBuilder.append(" sdkVer=\"" + MonitorUtils.getAgentVersion() + "\"");
                    xmlBuilder.append(" appId=\"" + configuration.getAppId() + "\"");
                    xmlBuilder.append(" appVer=\"" + configuration.getAppVersion() + "\"");
                    xmlBuilder.append(">");
                    break;

                case LINEAR_CHANNEL:
                case PVR:
                case NETWORK_PVR:
                case BROADCAST_CHANNEL:
                    xmlBuilder.append("<channels");
                    xmlBuilder.append(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
                    xmlBuilder.append(" xmlns='http://www.schema-host.example'");
                    xmlBuilder.append(" xsi:schemaLocation='http:/www.schema-host.example channel_import.xsd'");
                    xmlBuilder.append(" schemaVersion=\"" + "0.5.0" + "\"");
                    xmlBuilder.append(" os=\"" + "android" + "\"");
                    xmlBuilder.append(" sdkVer=\"" + MonitorUtils.getAgentVersion() + "\"");
                    xmlBuilder.append(" appId=\"" + configuration.getAppId() + "\"");
                    xmlBuilder.append(" appVer=\"" + configuration.getAppVersion() + "\"");

                    xmlBuilder.append(">");
                    break;
            }
            // Both epoch fields use whole seconds with the remainder dropped, for example
            // 12,345,678 ms becomes 12,345 s.
            long now_ms = System.currentTimeMillis();
            long now_s = now_ms / 1000;

            xmlBuilder.append("<export_metadata>");
            xmlBuilder.append("<file_generation_system>" + "v2API" + "</file_generation_system>");
            xmlBuilder.append("<file_generation_utc_epoch>" + now_s + "</file_generation_utc_epoch>");
            // getRawOffset uses the device's default zone and leaves out daylight saving; dividing
            // by 1000 turns milliseconds into seconds, so 3,600,000 becomes 3600.
            int tz_offset = new GregorianCalendar().getTimeZone().getRawOffset() / 1000; // in seconds
            xmlBuilder.append("<file_generation_tz_offset>"
                    + tz_offset
                    + "</file_generation_tz_offset>");
            xmlBuilder.append("<effective_from_utc_epoch>" + now_s + "</effective_from_utc_epoch>");
            xmlBuilder.append("<import_type>" + "COMPLETE_KEEP_HISTORY" + "</import_type>");

            xmlBuilder.append("</export_metadata>");

            if (mediaType == MediaType.ON_DEMAND) {

                xmlBuilder.append("<vod>");

                // If neither casing of the key is present, getParam returns null and string
                // concatenation writes the text null as the element content.
                xmlBuilder.append("<external_programme_ref>"
                        + getParam("external_programme_ref", dataset)
                        + "</external_programme_ref>");

                String key;
                String value;

                String artist = null;
                String album = null;
                String track = null;
                String trackNumber = null;
                String programmeLabel = null;
                StringBuilder otherMetadatas = new StringBuilder();

                // The loop sorts entries into the four label parts, a ready-made label, or extra
                // elements. Values are escaped once here, so the label built below needs no
                // further escaping.
                for (Map.Entry entry : dataset.entrySet()) {
                    key = String.valueOf(entry.getKey());
                    // Values are written as element text, so &, < and > are escaped. The keys are
                    // the metadata names that StreamMetadata lets through.
                    value = TextUtils.htmlEncode(String.valueOf(entry.getValue()));

                    // These keys are left out of the extra elements because the reference is
                    // already written above and the URL is handled by addSourceOptionally.
                    if ("external_programme_ref".equalsIgnoreCase(key) || MetadataType1.URL.toString().equals(key)) {
                        continue;
                    } else if (MetadataType1.ARTIST.toString().equalsIgnoreCase(key)) {
                        artist = value;
                    } else if (MetadataType1.ALBUM.toString().equalsIgnoreCase(key)) {
                        album = value;
                    } else if (MetadataType1.TRACK.toString().equalsIgnoreCase(key)) {
                        track = value;
                    } else if (MetadataType1.TRACK_NUMBER.toString().equalsIgnoreCase(key)) {
                        trackNumber = value;
                    } else if (MetadataType1.PROGRAMME_LABEL.toString().equalsIgnoreCase(key)) {
                        programmeLabel = value;
                    } else {
                        // Each remaining key becomes its own element, named by the lowercased key,
                        // and these elements appear in the map's iteration order.
                        otherMetadatas.append("<").append(key.toLowerCase()).append(">")
                                .append(value)
                                .append("</").append(key.toLowerCase()).append(">");
                    }
                }

                boolean programmeLabelAppended = false;
                // A composite label is written only when all four parts are present. Hyphens
                // inside each part become underscores, so the only hyphens left are the
                // separators: artist A-B, album X, number 3 and track T give "A_B - X - 3 - T".
                if (track != null && album != null && artist != null && trackNumber != null) {
                    xmlBuilder.append("<programme_label>").append(artist.replace("-", "_"))
                            .append(" - ").append(album.replace("-", "_"))
                            .append(" - ").append(trackNumber.replace("-", "_"))
                            .append(" - ").append(track.replace("-", "_"))
                            .append("</programme_label>");
                    programmeLabelAppended = true;
                }

                // The ready-made label is used only when no composite label was written, so at
                // most one programme_label comes from these two branches.
                if (!programmeLabelAppended && programmeLabel != null) {
                    xmlBuilder.append("<programme_label>").append(programmeLabel).append("</programme_label>");
                    programmeLabelAppended = true;
                }

                // The extra elements go after the label and before the source, which keeps that
                // child order inside vod.
                xmlBuilder.append(otherMetadatas);

                if (!programmeLabelAppended) {
                    if (dataset.containsKey(MetadataType1.PROGRAMME_LABEL.toString())) {
                        xmlBuilder.append("<programme_label>")
                                .append(getParam(MetadataType1.PROGRAMME_LABEL.toString(), dataset))
                                .append("</programme_label>");
                    }
                }

                // For on-demand media the source and protocol elements go directly inside vod.
                addSourceOptionally(dataset, identifiedType, xmlBuilder);

                xmlBuilder.append("</vod>");
                xmlBuilder.append("</vods>");
            } else if (mediaType == MediaType.LINEAR_CHANNEL || mediaType == MediaType.BROADCAST_CHANNEL
                    || mediaType == MediaType.PVR || mediaType == MediaType.NETWORK_PVR) {

                // All channel ref types are filled with the same value
                String channelRef = getParam("external_channel_ref", dataset);

                // The full and short labels are written twice, once for the group and once for the
                // single variant, and both times they come from the same keys.
                xmlBuilder.append("<channel_group>");

                xmlBuilder.append("<full_label>").append(getParam(MetadataType2.FULL_LABEL.toString(), dataset))
                        .append("</full_label>");
                xmlBuilder.append("<short_label>").append(getParam(MetadataType2.SHORT_LABEL.toString(), dataset))
                        .append("</short_label>");

                xmlBuilder.append("<channel_variants>");

                xmlBuilder.append("<channel_variant>");

                xmlBuilder.append("<consumption_channel_ref>").append(channelRef).append("</consumption_channel_ref>");
                xmlBuilder.append("<ad_schedule_channel_ref>").append(channelRef).append("</ad_schedule_channel_ref>");
                xmlBuilder.append("<schedule_channel_ref>").append(channelRef).append("</schedule_channel_ref>");
                xmlBuilder.append("<packages_channel_ref>").append(channelRef).append("</packages_channel_ref>");

                xmlBuilder.append("<full_label>").append(getParam(MetadataType2.FULL_LABEL.toString(), dataset))
                        .append("</full_label>");
                xmlBuilder.append("<short_label>").append(getParam(MetadataType2.SHORT_LABEL.toString(), dataset))
                        .append("</short_label>");
                xmlBuilder.append("<epg_digits>").append(getParam(MetadataType2.EPG_DIGITS.toString(), dataset))
                        .append("</epg_digits>");

                // For channel media the source and protocol elements go inside channel_variant,
                // after epg_digits.
                addSourceOptionally(dataset, identifiedType, xmlBuilder);

                xmlBuilder.append("</channel_variant>");

                xmlBuilder.append("</channel_variants>");

                xmlBuilder.append("</channel_group>");
                xmlBuilder.append("</channels>");
            }
        }

        return xmlBuilder.toString();
    }

    /**
     * The map value is already escaped by getParam. If it parses as a URL, the address is its
     * host, a port element appears only when the URL gives one (getPort returns -1 otherwise), and
     * the protocol is the scheme in upper case. For example, scheme http, host h and port 8080
     * give address h, port 8080 and protocol HTTP. If parsing fails, the whole value becomes the
     * address and the protocol stays "reference".
     */
    static void addSourceOptionally(final Map<String, String> dataset, final IdentifiedType identifiedType,
                                    final StringBuilder xmlBuilder) {

        String metadata_url = getParam(MetadataType1.URL.toString(), dataset);

        if (!TextUtils.isEmpty(metadata_url) && IdentifiedType.URL == identifiedType) {
            String url = metadata_url;
            String port = "";
            String protocol = "reference";
            try {
                final URL inUrl = new URL(metadata_url);
                url = inUrl.getHost();
                if (inUrl.getPort() > 0) {
                    port = "<port>" + inUrl.getPort() + "</port>";
                }
                protocol = inUrl.getProtocol().toUpperCase();
            } catch (MalformedURLException e) {
                Log.i(TAG, "Create url from metadata CVP failed using reference in xml : " + url);
            }
            xmlBuilder.append("<source>");
            xmlBuilder.append("<address>").append(url).append("</address>");
            xmlBuilder.append(port);
            xmlBuilder.append("</source>");
            xmlBuilder.append("<protocol>").append(protocol).append("</protocol>");
        }
    }

    /**
     * Convenience method
     * <p>
     * Looks up the key converted to lowercase in the dataset. If not found, then looks up the key converted
     * to uppercase. The value comes back escaped for XML text.
     */
    private static String getParam(String key, final Map<String, String> dataset) {
        // Only the all-lowercase and all-uppercase forms of the key are tried, so a mixed-case key
        // in the map is not found and the method returns null.
        String ret = dataset.get(key.toLowerCase());
        ret = ret == null ? dataset.get(key.toUpperCase()) : ret;
        return ret == null ? null : TextUtils.htmlEncode(ret);
    }

}
