package com.telvovia.api.event;

import com.telvovia.api.data.CompendiumItem;

import java.util.List;

/**
 * Event carrying compendium items with two flags: whether the fetch succeeded and whether the
 * contents changed since the last fetch. All three are set in the constructor and only read
 * afterwards.
 */
public class CompendiumUpdate {

    private List<CompendiumItem> items;
    private boolean successfull;
    /**
     * Final, so it is fixed once the constructor assigns it.
     */
    private final boolean hasChanged;

    public CompendiumUpdate(List<CompendiumItem> compendium,
                            boolean successfull,
                            boolean hasChanged) {
        this.items = compendium;
        this.successfull = successfull;
        this.hasChanged = hasChanged;
    }

    public List<CompendiumItem> getItems() {
        return items;
    }

    public boolean isSuccessfull() {
        return successfull;
    }

    public boolean isHasChanged() {
        return hasChanged;
    }

    @Override
    public String toString() {
        return "CompendiumUpdate{" +
                "hasChanged=" + hasChanged +
                ", items=" + items +
                ", successfull=" + successfull +
                '}';
    }
}
