// Stand-in for the Google IMA DAI SDK (com.google.ads.interactivemedia.v3, not served here): only what
// com.telvinex.OSMPAdMgr.VOOSMPIMADAITrackingAdaptor calls. There is no ad server: a stream request
// with its keys (asset key for live, content source id + video id for VOD) loads at once, on the main
// Looper, a stream manager whose init() hands the player the placeholder stream URL
// "imadai://live/<assetKey>" or "imadai://vod/<contentSourceId>/<videoId>", with one pre-roll cue point
// (0 to 15 s) for VOD and none for live; a request without its keys is answered with a LOAD error. Ad
// events come only from the app. A loader keeps the settings it was created with.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {}

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new Settings();
    }

    /**
     * The context is ignored here, and the loader never contacts an ad server, unlike the real
     * SDK, whose loader fetches the stream from Google's DAI servers.
     */
    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
        return new Loader(settings);
    }

    public StreamDisplayContainer createStreamDisplayContainer() {
        return new DisplayContainer();
    }

    public AdsRenderingSettings createAdsRenderingSettings() {
        return new RenderingSettings();
    }

    /**
     * The apiKey is ignored in this stub, while the real SDK sends it with the stream request.
     */
    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey, StreamDisplayContainer container) {
        return new Request(container, assetKey == null ? null : "imadai://live/" + assetKey);
    }

    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey, StreamDisplayContainer container) {
        return new Request(container, contentSourceId == null || videoId == null ? null : "imadai://vod/" + contentSourceId + "/" + videoId);
    }

    private static final class Settings implements ImaSdkSettings {
        String playerType;
        boolean debugMode;

        @Override
        public void setPlayerType(String playerType) {
            this.playerType = playerType;
        }

        @Override
        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }

        @Override
        public String getPlayerType() {
            return playerType;
        }

        @Override
        public boolean isDebugMode() {
            return debugMode;
        }
    }

    private static final class RenderingSettings implements AdsRenderingSettings {
        Set<UiElement> uiElements;

        @Override
        public void setUiElements(Set<UiElement> uiElements) {
            this.uiElements = uiElements;
        }
    }

    private static final class DisplayContainer implements StreamDisplayContainer {
        VideoStreamPlayer player;
        ViewGroup adContainer;

        @Override
        public void setVideoStreamPlayer(VideoStreamPlayer player) {
            this.player = player;
        }

        @Override
        public void setAdContainer(ViewGroup container) {
            this.adContainer = container;
        }
    }

    private static final class Request implements StreamRequest {
        final StreamDisplayContainer container;
        final String streamUrl;

        Request(StreamDisplayContainer container, String streamUrl) {
            this.container = container;
            this.streamUrl = streamUrl;
        }
    }

    private static final class Loader implements AdsLoader {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
        private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
        private final ImaSdkSettings settings;

        Loader(ImaSdkSettings settings) {
            this.settings = settings;
        }

        @Override
        public ImaSdkSettings getSettings() {
            return settings;
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void addAdsLoadedListener(AdsLoadedListener listener) {
            loadedListeners.add(listener);
        }

        @Override
        public void requestStream(StreamRequest request) {
            final Request r = (Request) request;
            // The answer is posted rather than fetched over the network, so listeners added after
            // requestStream still hear it once the main looper runs.
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (r.streamUrl == null) {
                        final AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.STREAM_INITIALIZATION_FAILED,
                                "Stream request without its keys");
                        for (AdErrorEvent.AdErrorListener l : new ArrayList<>(errorListeners)) {
                            l.onAdError(new AdErrorEvent() {
                                @Override
                                public AdError getError() {
                                    return error;
                                }
                            });
                        }
                        return;
                    }
                    final Manager manager = new Manager(r);
                    for (AdsLoadedListener l : new ArrayList<>(loadedListeners)) {
                        l.onAdsManagerLoaded(new AdsManagerLoadedEvent() {
                            @Override
                            public StreamManager getStreamManager() {
                                return manager;
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void contentComplete() {
            // Here contentComplete drops every listener of the loader, which the real SDK's
            // contentComplete does not do.
            errorListeners.clear();
            loadedListeners.clear();
        }
    }

    private static final class Manager implements StreamManager {
        private final Request request;
        private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
        private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();

        Manager(Request request) {
            this.request = request;
        }

        @Override
        public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void addAdEventListener(AdEvent.AdEventListener listener) {
            eventListeners.add(listener);
        }

        @Override
        public void init() {
            init(null);
        }

        /**
         * Hands the stream to the player attached to the request's display container.
         */
        @Override
        public void init(AdsRenderingSettings settings) {
            VideoStreamPlayer player = ((DisplayContainer) request.container).player;
            if (player != null) {
                // This stub always passes an empty subtitle list, whereas the real SDK passes the
                // subtitles of the stream.
                player.loadUrl(request.streamUrl, new ArrayList<HashMap<String, String>>());
            }
        }

        @Override
        public List<CuePoint> getCuePoints() {
            List<CuePoint> cuePoints = new ArrayList<>();
            if (request.streamUrl != null && request.streamUrl.startsWith("imadai://vod/")) {
                cuePoints.add(new CuePoint() {
                    public double getStartTime() { return 0; }
                    public double getEndTime() { return 15; }
                    public boolean isPlayed() { return false; }
                });
            }
            return cuePoints;
        }

        @Override
        public void destroy() {
            errorListeners.clear();
            eventListeners.clear();
        }
    }
}
