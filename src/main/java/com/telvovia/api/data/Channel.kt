/*
 * Holds one channel's fields and orders channels by their number, so sorting lists them in numeric
 * order. It is serializable with a fixed version id.
 */
package com.telvovia.api.data

import java.io.Serializable

class Channel(val name: String,
              val number: Int,
              val type :String,
              val audioOnly: Boolean,
              val encrypted: Boolean,
              val restricted: Boolean,
              val playbackUrl: String? = "",
              val logoUrl: String? = "",
              val id:Int,
              val hasSchedule: Boolean,
              val lcns: Array<Int?>?,
              val groups: Map<Int, String>?) : Comparable<Channel>, Serializable {

    override fun toString(): String {
        // lcns goes through contentToString so its elements print instead of an array identity,
        // and a null array prints "null".
        return "Channel(name='$name', number=$number, type='$type', audioOnly=$audioOnly, encrypted=$encrypted, restricted=$restricted, playbackUrl='$playbackUrl', logoUrl='$logoUrl', id='$id', hasSchedule=$hasSchedule, lcns=${lcns.contentToString()}, groups=$groups)"
    }

    /**
     * Channels with the same number compare as equal even when their other fields differ.
     */
    override fun compareTo(other: Channel): Int {
        return this.number.compareTo(other.number)
    }
    companion object {
        private const val serialVersionUID = 243527409338628268L
    }

    /**
     * Returns the keys of groups in the map's iteration order as a new list, or an empty list when
     * groups is null.
     */
    fun getGroupIds(): List<Int>{
        val list = mutableListOf<Int>()
        this.groups ?: return list
        for( (key, value) in this.groups.iterator()) {
            list.add(key)
        }
        return list
    }
}
