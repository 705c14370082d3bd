/*
 * Checks RatingsUtils on five assets parsed from JSON: filterAssetsByRating keeps the assets at or
 * below a given classification in their input order, and getIconForRating maps a classification,
 * or null, to a drawable.
 */
package com.telvovia.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.telvovia.api.R;
import com.telvovia.api.data.Asset;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parental rating filter: G, PG, M, MA, R, X; an unrated asset counts as X. */
public class RatingsUtilsTest {

    /**
     * Asset 5 has no classification at all, so it stands for the unrated case that the filter
     * treats as X.
     */
    private static final List<Asset> ASSETS = Arrays.asList(new Gson().fromJson(
            "[{\"id\":1,\"classification\":\"G\"},{\"id\":2,\"classification\":\"MA\"},"
                    + "{\"id\":3,\"classification\":\"M\"},{\"id\":4,\"classification\":\"X\"},{\"id\":5}]",
            Asset[].class));

    private static List<Integer> ids(List<Asset> assets) {
        List<Integer> ids = new ArrayList<>();
        for (Asset asset : assets) {
            ids.add(asset.getId());
        }
        return ids;
    }

    @Test
    public void filtersAssetsAboveTheRating() {
        // With M as the limit, G (1) and M (3) stay, while MA (2), X (4) and unrated 5 are
        // dropped.
        assertEquals(Arrays.asList(1, 3), ids(RatingsUtils.filterAssetsByRating(ASSETS, "M")));
        assertEquals(Arrays.asList(1), ids(RatingsUtils.filterAssetsByRating(ASSETS, "PG")));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(RatingsUtils.filterAssetsByRating(ASSETS, "X")));
        assertEquals(R.drawable.ma_15_rating_img, RatingsUtils.getIconForRating("MA"));
        // A null rating yields the ic_classification_ctc drawable rather than an error.
        assertEquals(R.drawable.ic_classification_ctc, RatingsUtils.getIconForRating(null));
    }
}
