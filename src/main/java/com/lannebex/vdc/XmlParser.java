/*
 * Turns XML reply strings into three small result holders. Each parse method gets a pull parser
 * from createParser, walks the events to the end of the document and fills fields as matching
 * elements or attributes appear. Any exception is logged, and the holder is returned with whatever
 * was set so far, or its defaults. parseLong converts a string to a long and falls back to a
 * default value.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

final class XmlParser {
    public static final String TAG = "XmlParser";

    /**
     * A new instance starts as a failure with result "Failure". parseLoginResponse fills result,
     * success, id and config.
     */
    static class LoginResponse {
        boolean success;
        int httpCode;
        String result;
        String id;
        String config;

        LoginResponse() {
            result = "Failure";
            success = false;
        }
    }

    static class LogoutResponse {
        boolean success;
        String result;

        LogoutResponse() {
            result = "Failure";
            success = false;
        }
    }

    static class EventSendResponse {
        String status;

        EventSendResponse() {
            status = "failure";
        }
    }

    /**
     * Elements are matched by name wherever they sit in the document, and if a name repeats, its
     * last occurrence wins. success turns true only when the result text equals Success in any
     * case, so "<result>success</result>" gives success true and result "success". An empty result
     * element sets result to null.
     */
    static LoginResponse parseLoginResponse(final String response) {
        final LoginResponse loginResponse = new LoginResponse();
        try {
            XmlPullParser parser = createParser(response);

            int eventType = parser.getEventType();
            // Holds the last TEXT event seen since the last opening tag, so an empty element
            // stores null rather than text from before it.
            String currentText = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but the name is checked only on end tags.
                String tagName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentText = null;
                        break;
                    case XmlPullParser.TEXT:
                        currentText = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if ("result".equals(tagName)) {
                            loginResponse.result = currentText;
                            if (currentText != null && "Success".equalsIgnoreCase(currentText)) {
                                loginResponse.success = true;
                            }
                        } else if ("id".equals(tagName)) {
                            loginResponse.id = currentText;
                        } else if ("config".equals(tagName)) {
                            loginResponse.config = currentText;
                        }
                        break;
                    default:
                        break;
                }
                // If next throws partway through, fields already set are kept and the holder is
                // still returned.
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseLoginResponse: Error while parsing XML", e);
        }
        return loginResponse;
    }

    /**
     * Follows the same walk as parseLoginResponse but reads only the result element, with the same
     * case-insensitive Success check.
     */
    static LogoutResponse parseLogoutResponse(final String response) {
        final LogoutResponse logoutResponse = new LogoutResponse();
        try {
            XmlPullParser parser = createParser(response);

            int eventType = parser.getEventType();
            String currentText = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentText = null;
                        break;
                    case XmlPullParser.TEXT:
                        currentText = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if ("result".equals(tagName)) {
                            logoutResponse.result = currentText;
                            if (currentText != null && "Success".equalsIgnoreCase(currentText)) {
                                logoutResponse.success = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseLogoutResponse: Error while parsing XML", e);
        }
        return logoutResponse;
    }

    /**
     * Only the status attribute of a mirimon start tag is stored, and the last such tag wins. The
     * default is lowercase "failure", which differs from the "Failure" default in the other two
     * holders.
     */
    static EventSendResponse parseEventSendResponse(final String response) {

        final EventSendResponse eventSendResponse = new EventSendResponse();

        try {
            XmlPullParser parser = createParser(response);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("mirimon".equals(tagName)) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if ("status".equals(parser.getAttributeName(i))) {
                                    eventSendResponse.status = parser.getAttributeValue(i);
                                } else if ("version".equals(parser.getAttributeName(i))) {
                                    String version = parser.getAttributeValue(i);
                                } else if ("status_code".equals(parser.getAttributeName(i))) {
                                    String code = parser.getAttributeValue(i);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "parseEventSendResponse: Error while parsing XML", e);
        }

        return eventSendResponse;
    }

    /**
     * Namespace processing is off, so element names come back exactly as written, prefix included,
     * and the callers' plain-name matches only fit unprefixed elements.
     */
    public static XmlPullParser createParser(String response) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(response));
        return parser;
    }

    /**
     * Null, non-numeric or out-of-range input throws NumberFormatException, which is logged and
     * replaced by defValue: "42" gives 42, and "4x" gives defValue.
     */
    public static long parseLong(String s, long defValue) {
        long longVal;
        try {
            longVal = Long.parseLong(s);
        } catch (NumberFormatException nfe) {
            longVal = defValue;
            Log.e(TAG, "Error while parsing long " + s, nfe);
        }
        return longVal;
    }

}
