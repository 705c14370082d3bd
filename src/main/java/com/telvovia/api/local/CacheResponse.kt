/*
 * Server reply giving how much of one asset's stream is cached.
 */
package com.telvovia.api.local

data class CacheResponse(
    val assetId: Int,
    val percentage: Float,
    val name: String
)
