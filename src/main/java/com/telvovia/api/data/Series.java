/*
 * A Serializable series with its cover and background images and its episode Assets. The nested
 * Info is what an episode Asset carries to name its series by id, together with its season and
 * episode numbers. Both classes are read-only after deserialization. toString prints only the
 * episode count, not the episodes.
 */
package com.telvovia.api.data;

import java.io.Serializable;
import java.util.List;

/**
 * A series with its episodes (api/site/{id}/od/series/{seriesId}), filled by Gson by field name.
 */
public class Series implements Serializable {

    /**
     * Serialized instances can only be read back while this id stays the same.
     */
    private static final long serialVersionUID = 5150460128330914807L;

    private int id;
    private String name;
    private String description;
    private List<AssetImage> coverImages;
    private List<AssetImage> backgroundImages;
    /**
     * May be null when the response omits it; toString then reports 0 episodes.
     */
    private List<Asset> episodes;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<AssetImage> getCoverImages() {
        return coverImages;
    }

    public List<AssetImage> getBackgroundImages() {
        return backgroundImages;
    }

    public List<Asset> getEpisodes() {
        return episodes;
    }

    @Override
    public String toString() {
        // Prints a count instead of the list, so the log line does not include each episode's
        // toString.
        return "Series{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", episodes=" + (episodes == null ? 0 : episodes.size()) +
                '}';
    }

    /**
     * The series information an episode asset carries: which series, and where in it.
     */
    public static class Info implements Serializable {

        /**
         * Info is serialized inside Asset, so it carries its own version id.
         */
        private static final long serialVersionUID = -6018861624958203521L;

        private int seriesId;
        private String name;
        /**
         * Season and episode numbers stay 0 when the JSON omits them.
         */
        private int seasonNumber;
        private int episodeNumber;

        public int getSeriesId() {
            return seriesId;
        }

        public String getName() {
            return name;
        }

        public int getSeasonNumber() {
            return seasonNumber;
        }

        public int getEpisodeNumber() {
            return episodeNumber;
        }

        @Override
        public String toString() {
            return "Series.Info{" +
                    "seriesId=" + seriesId +
                    ", name='" + name + '\'' +
                    ", seasonNumber=" + seasonNumber +
                    ", episodeNumber=" + episodeNumber +
                    '}';
        }
    }
}
