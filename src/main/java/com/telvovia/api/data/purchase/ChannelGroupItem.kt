package com.telvovia.api.data.purchase

/**
 * For purchasing a channel group
 *
 */

class ChannelGroupItem : PaymentItem(){

    init {
        // Fixed type tag for this item; id stays "-1" unless the builder block sets it.
        type = "channel_group"
    }

    var id: String = "-1"
}
