/*
 * Pairs a list of channels with groups keyed by integer id.
 */
package com.telvovia.api.data

data class ChannelResponse(val channels: List<Channel>, val groups: Map<Int, ChannelGroup>)
