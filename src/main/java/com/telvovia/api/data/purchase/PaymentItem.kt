package com.telvovia.api.data.purchase

/**
 * Base of the items that can be bought; each subclass sets its type tag.
 */
open class PaymentItem {
    var type: String = ""
}
