package com.telvovia.api.data;

/**
 * A highlighted row of the site config ("newRelease", "newlyAdded"), switched on or off.
 */
public class HighlightedCategory {

    private boolean enabled;

    public static boolean isValid(HighlightedCategory category) {
        return category != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "HighlightedCategory{" +
                "enabled=" + enabled +
                '}';
    }
}
