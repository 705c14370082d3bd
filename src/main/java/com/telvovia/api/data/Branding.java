package com.telvovia.api.data;

/**
 * The site config's "branding" object. Nothing in the client reads its contents.
 */
public class Branding {

    @Override
    public String toString() {
        return "Branding{}";
    }
}
