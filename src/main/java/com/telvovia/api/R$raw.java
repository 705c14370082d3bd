package com.telvovia.api;

/**
 * Raw resource identifiers, opened as streams through openRawResource.
 */
public final class R$raw {
    public static final int asset = 2131689474;
    public static final int assets = 2131689475;
    public static final int config = 2131689486;
    public static final int full_assets = 2131689489;
}
