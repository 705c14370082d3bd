package com.telvovia.api.data;

/**
 * A person's appearance in an asset, from a people search. The JSON key is "asset_id".
 */
public class Role {

    private int asset_id;

    public int getAsset_id() {
        return asset_id;
    }

    @Override
    public String toString() {
        return "Role{" +
                "asset_id=" + asset_id +
                '}';
    }
}
