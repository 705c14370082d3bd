/*
 * Describes a channel's display settings and its list of items. Items sort ascending by their
 * order field, and both classes print every field in toString.
 */
package com.telvovia.api.data

class CompendiumChannel(
    val compendiumChannelId: String = "",
    val channelName: String = "",
    val channelOrderNum: Int,
    val displayDuration: Int,
    val background: String = "",
    val backgroundColour: String = "",
    val cover: String = "",
    val items: List<Item> = emptyList()

) {
    /**
     * items prints through each Item's own toString.
     */
    override fun toString(): String {
        return "CompendiumChannel(compendiumChannelId='$compendiumChannelId', channelName='$channelName', channelOrderNum=$channelOrderNum, displayDuration=$displayDuration, background='$background', backgroundColour='$backgroundColour', cover='$cover', items=$items)"
    }

    class Item(val id: Int,
               val order: Int,
               val title: String = "",
               val type: String = ",",
               val url: String = ""): Comparable<Item>{

        /**
         * Sorts ascending, so an item with order 1 comes before one with order 3; equal orders
         * compare as 0.
         */
        override fun compareTo(other: Item): Int {
            return this.order.compareTo(other.order)
        }

        override fun toString(): String {
            return "Item(id=$id, order=$order, title='$title', type='$type', url='$url')"
        }
    }
}
