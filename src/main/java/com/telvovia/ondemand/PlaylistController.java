/*
 * Downloads a playlist over HTTP and turns it into a list of stream URLs, reporting the result
 * through two listener interfaces. play starts an asynchronous OkHttp request, and a successful
 * body goes to parse. parse picks the PLS or M3U reader and posts the finished list to the
 * handler's thread for OnComplete. Failures reach OnError directly on OkHttp's callback thread:
 * code 101 for a transport failure, or 100 with the HTTP status for a bad or bodiless response.
 * Both listeners must be set before play, because the callbacks call them without checks.
 */
package com.telvovia.ondemand;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlaylistController {
    OnError errorCallback;
    private OnComplete completeCallback;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this controller,
     * so completion callbacks run on that thread.
     */
    Handler handler = new Handler();

    public void setOnErrorListener(OnError listener) {
        errorCallback = listener;
    }

    public void setOnCompleteListener(OnComplete listener) {
        completeCallback = listener;
    }

    public void play(String url) {
        Log.d("PlaylistController", "play() called with: playlistUrl = [" + url + "]");
        // Start loading the file
        loadFile(url);
    }

    private void loadFile(String urlString) {

        Log.d("PlaylistController", "loadFile() called with: url = [" + urlString + "]");
        HttpUrl url = HttpUrl.parse(urlString);

        // The format is chosen from the URL suffix alone. "a/list.pls" parses as PLS, while
        // "a/list.pls?x=1" or "a/list.PLS" falls through to M3U. Each load keeps its own format.
        final boolean isPls = urlString.endsWith("pls");

        OkHttpClient client = new OkHttpClient.Builder().build();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure has no HTTP status, so Integer.MIN_VALUE fills the second
                // argument.
                errorCallback.onError(101, Integer.MIN_VALUE);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        // string() reads the whole body into memory. Parsing runs here on the
                        // OkHttp callback thread, and only the final hand-off is posted.
                        parse(response.body().string(), isPls);
                    } else {
                        errorCallback.onError(100, response.code());
                    }
                } else {
                    errorCallback.onError(100, response.code());
                }
                // Closed only after parse returns, by which point the body string has already been
                // read in full.
                response.close();
            }
        });
    }

    void parse(String body, boolean isPls) {
        Log.d("PlaylistController", "parse() called with: body = [" + body + "]");
        final List<String> list = new ArrayList<>();

        if (isPls) {
            parsePls(body, list);
        } else {
            parseM3u(body, list);
        }

        // The list is complete before it is posted, so the listener gets it whole. A playlist with
        // no matching lines gives an empty list, not an error.
        handler.post(new Runnable() {
            @Override
            public void run() {
                completeCallback.onComplete(list);
            }
        });
    }

    private void parseM3u(String body, List<String> list) {
        StringReader sr = new StringReader(body);
        BufferedReader br = new BufferedReader(sr);
        String line;
        try {
            while ((line = br.readLine()) != null) {
                // Trimming first means indented comment lines are still recognised by their
                // leading #.
                line = line.trim();
                // Blank lines and comments are skipped.
                if (!line.isEmpty() && !(line.startsWith("#"))) {
                    // Urls start here
                    list.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
        }
    }

    private void parsePls(String body, List<String> list) {
        StringReader sr = new StringReader(body);
        BufferedReader br = new BufferedReader(sr);
        String line;
        try {
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("File")) {
                    // Urls start here
                    String url = line.substring(line.indexOf("=")+1);
                    list.add(url);
                    Log.d("PlaylistController", "parsePls: Adding "+url);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {
            }
        }
    }

    public interface OnError {
        // errorCode reflects whether the error was from network issues( Not corresponding to server)
        // or bad Http response. If http response was bad then code will be filled.
        void onError(int errorCode, int code);
    }

    public interface OnComplete {
        /**
         * Receives the URLs in the order they appear in the playlist; the list may be empty.
         */
        void onComplete(List<String> urls);
    }
}
