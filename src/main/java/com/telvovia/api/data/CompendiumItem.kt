/*
 * An item with display fields and optional promoted time windows. It sorts by order descending,
 * which is the reverse of CompendiumChannel.Item.
 */
package com.telvovia.api.data

import com.google.gson.annotations.SerializedName

class CompendiumItem(
    @SerializedName("id")
    val itemId: Int = 0,
    val background: String = "",
    val backgroundColour: String = "",
    val cover: String = "",
    val order: Int = 0,
    val title: String = "",
    val type: String = "",
    val url: String = "",
    val promotedSchedule: List<PromotedSchedule>?
): Comparable<CompendiumItem> {

    override fun toString(): String {
        return "CompendiumItem(itemId='$itemId', background='$background', backgroundColour='$backgroundColour', cover='$cover', order=$order, title='$title', type='$type', url='$url', promotedSchedule=$promotedSchedule)"
    }

    /**
     * Returns -1 when this order is larger, so with orders 5 and 2 the item with 5 sorts first;
     * equal orders give 0.
     */
    override fun compareTo(other: CompendiumItem): Int {
        var i = 0
        if(this.order > other.order){
            i = -1
        }
        if(this.order < other.order){
            i = 1
        }

        return i
    }

    /**
     * start and end stay as raw strings and are not parsed here.
     */
    class PromotedSchedule(
        val start: String = "",
        val end: String = ""
    ) {
        override fun toString(): String {
            return "PromotedSchedule(start='$start', end='$end')"
        }
    }
}
