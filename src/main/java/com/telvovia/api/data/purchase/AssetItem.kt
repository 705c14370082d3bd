package com.telvovia.api.data.purchase

/**
 * For purchasing a singular asset
 *
 */

class AssetItem : PaymentItem() {
    /**
     * id stays "-1" unless the builder block sets it.
     */
    init {
        type = "asset"
    }
    var id: String = "-1"
}
