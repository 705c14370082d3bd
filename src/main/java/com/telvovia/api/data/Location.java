package com.telvovia.api.data;

/**
 * The site config's "location" object. Nothing in the client reads its contents.
 */
public class Location {

    @Override
    public String toString() {
        return "Location{}";
    }
}
