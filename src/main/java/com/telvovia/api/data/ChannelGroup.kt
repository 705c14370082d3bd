/*
 * A mutable group record whose equality and hash use only name and price, so purchase details
 * never affect set or map lookups.
 */
package com.telvovia.api.data

class ChannelGroup {

    var name: String = ""
    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var inAppItem: InAppItem
    var price: Double = 0.0
    var purchaseDuration: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (ChannelGroup::class.java != other?.javaClass) return false

        other as ChannelGroup

        if (name != other.name) return false
        if (price != other.price) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + price.hashCode()
        return result
    }
}
