/*
 * Public-field holder for new-release assets and the group they belong to.
 */
package com.telvovia.api.event.server;

import com.telvovia.api.data.Asset;

import java.util.List;

public class NewReleaseAssetsUpdate {

    public List<Asset> assets;

    public String group;
}
