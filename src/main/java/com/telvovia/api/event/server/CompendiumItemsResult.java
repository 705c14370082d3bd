/*
 * Result of a compendium items fetch: the item list, a success flag and an etag string. All three
 * are fixed at construction, with no setters.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.CompendiumItem;

import java.util.List;

public class CompendiumItemsResult {
    List<CompendiumItem> items;
    boolean successful;
    String etag;

 public CompendiumItemsResult(List<CompendiumItem> items, boolean successful, String etag) {
   this.items = items;
   this.successful = successful;
   this.etag = etag;
 }

    public List<CompendiumItem> getItems() {
        return items;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getEtag() {
        return etag;
    }

    /**
     * Wraps the etag in single quotes so that empty or space-only values stay visible in log
     * output.
     */
    @Override
    public String toString() {
        return "CompendiumItemsResult{" +
                "items=" + items +
                ", successful=" + successful +
                ", etag='" + etag + '\'' +
                '}';
    }
}
