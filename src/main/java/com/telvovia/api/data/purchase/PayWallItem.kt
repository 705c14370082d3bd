package com.telvovia.api.data.purchase

/**
 * For purchasing a premium service
 *
 */

class PayWallItem : PaymentItem(){

    init {
        type = "paywall"
    }

    /**
     * Always "paywall" and read-only, so the builder block can only set duration, which otherwise
     * stays empty.
     */
    val id: String = "paywall"

    var duration: String = ""
}
