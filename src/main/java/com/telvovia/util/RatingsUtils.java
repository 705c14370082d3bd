package com.telvovia.util;

import com.telvovia.api.R;
import com.telvovia.api.data.Asset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Classification ratings, from least to most restricted: G, PG, M, MA, R, X (the choices that
 * ParentalControlActivity offers). An unknown or missing rating ranks as X.
 */
public class RatingsUtils {

    private static final List<String> ORDER = Arrays.asList("G", "PG", "M", "MA", "R", "X");
    private static final int[] ICONS = {R.drawable.g_rating_img, R.drawable.pg_rating_img, R.drawable.m_rating_img,
            R.drawable.ma_15_rating_img, R.drawable.r18_rating_img, R.drawable.x18_rating_img};

    /**
     * Orders classifications from least to most restricted.
     */
    public static final Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String r1, String r2) {
            return rank(r1) - rank(r2);
        }
    };

    private static int rank(String rating) {
        int index = ORDER.indexOf(rating);
        return index < 0 ? ORDER.indexOf("X") : index;
    }

    /**
     * The assets whose classification is at or below the given rating, in their order.
     */
    public static List<Asset> filterAssetsByRating(List<Asset> assets, String rating) {
        List<Asset> result = new ArrayList<>();
        for (Asset asset : assets) {
            if (comparator.compare(asset.getClassification(), rating) <= 0) {
                result.add(asset);
            }
        }
        return result;
    }

    /**
     * The icon of a classification, in the order of ORDER; an unknown or missing one has the
     * generic icon.
     */
    public static int getIconForRating(String classification) {
        int index = ORDER.indexOf(classification);
        return index < 0 ? R.drawable.ic_classification_ctc : ICONS[index];
    }

    /**
     * The rating as it is shown to the user, e.g. "MA" is "MA15+".
     */
    public static String getDisplayString(String rating) {
        switch (rating) {
            case "MA":
                return "MA15+";
            case "R":
                return "R18+";
            case "X":
                return "X18+";
            default:
                return rating;
        }
    }
}
