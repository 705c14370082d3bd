/*
 * Inspects and rewrites server URLs and performs blocking HTTP calls. doPostRequest and
 * doGetRequest both go through request, which turns any failure into a Response with code -2
 * instead of throwing. sameAddress compares through normalise. getIp simply delegates to
 * convertUrlToIp, which does a DNS lookup and so must not run on the main thread.
 */
package com.lannebex.vdc;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * URL helpers and the plain HTTP requests of the agent's services.
 */
final class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    private static final Pattern PROTOCOL = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

    private NetworkUtils() {}

    /**
     * Code -2 means the request could not be sent or no answer came; body is then "".
     */
    static final class Response {
        /**
         * The HTTP status, or -2.
         */
        int code;
        String body = "";

        Response(int code) {
            this.code = code;
        }
    }

    /**
     * An http or https URL with a host.
     */
    static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URL u = new URL(url);
            return ("http".equalsIgnoreCase(u.getProtocol()) || "https".equalsIgnoreCase(u.getProtocol()))
                    && !TextUtils.isEmpty(u.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    static boolean containsProtocol(String url) {
        return url != null && PROTOCOL.matcher(url).matches();
    }

    /**
     * "https" for "https://a.example/x"; "" when there is none.
     */
    static String getProtocol(String url) {
        if (!containsProtocol(url)) {
            return "";
        }
        // The pattern guarantees that "://" follows the scheme, so indexOf finds it and the
        // substring is just the scheme.
        return url.substring(0, url.indexOf("://"));
    }

    /**
     * The URL with its host replaced by the host's address, e.g. "http://localhost:8080/" gives
     * "http://127.0.0.1:8080/"; a bare host gives the bare address. "" when it can't be resolved.
     * Blocking.
     */
    static String convertUrlToIp(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            boolean bare = !containsProtocol(url);
            URI uri = new URI(bare ? "http://" + url : url);
            String host = uri.getHost();
            if (host == null) {
                return "";
            }
            // Blocking DNS lookup. An unknown host throws and ends in the catch, which returns "".
            String ip = InetAddress.getByName(host).getHostAddress();
            if (bare) {
                // The host is quoted so its dots match literally. Only the first occurrence is
                // replaced, and the port and path are kept.
                return url.replaceFirst(Pattern.quote(host), ip);
            }
            // The multi-argument constructor rebuilds the URL with the address as host. The port,
            // path, query and fragment are carried over, and port -1 is left out.
            return new URI(uri.getScheme(), uri.getUserInfo(), ip, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
        } catch (Exception e) {
            Log.d(TAG, "Can't resolve " + url + ": " + e);
            return "";
        }
    }

    static String getIp(String url) {
        return convertUrlToIp(url);
    }

    /**
     * The same server when the URLs match (case and a trailing slash aside) or both have the same
     * non-empty address.
     */
    static boolean sameAddress(String url1, String ip1, String url2, String ip2) {
        if (!TextUtils.isEmpty(url1) && normalise(url1).equals(normalise(url2))) {
            return true;
        }
        return !TextUtils.isEmpty(ip1) && normalise(ip1).equals(normalise(ip2));
    }

    private static String normalise(String url) {
        String u = url == null ? "" : url.trim().toLowerCase();
        // Removes every trailing slash, so "a//" and "a" compare equal.
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /**
     * base + "/" + path, without a doubled slash.
     */
    static String join(String base, String path) {
        if (base.endsWith("/")) {
            return base + path;
        }
        return base + "/" + path;
    }

    static Response doPostRequest(String url, int timeoutMs, String body, String contentType) {
        return request("POST", url, timeoutMs, body, contentType);
    }

    static Response doGetRequest(String url, int timeoutMs) {
        return request("GET", url, timeoutMs, null, null);
    }

    private static Response request(String method, String url, int timeoutMs, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The same limit applies to connecting and to each read.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (body != null) {
                // Output must be enabled before getOutputStream; only calls with a body, the POSTs
                // here, reach this step.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it was not sent yet, and it blocks until the
            // status line arrives.
            Response response = new Response(connection.getResponseCode());
            // Statuses of 400 and above are read from the error stream, which may be null; the
            // body then stays "".
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = is.read(chunk)) > 0) {
                        buffer.write(chunk, 0, n);
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    response.body = buffer.toString("UTF-8");
                }
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, method + " " + url + " failed: " + e);
            // Any failure maps to -2 with an empty body: a bad URL, a timeout, or a read error
            // after the status arrived.
            return new Response(-2);
        } finally {
            if (connection != null) {
                // Runs on every path, including failures, so the connection is always released.
                connection.disconnect();
            }
        }
    }
}
