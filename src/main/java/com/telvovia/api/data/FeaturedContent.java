package com.telvovia.api.data;

/**
 * An item of featured content. Nothing in the client reads its contents.
 */
public class FeaturedContent {
}
