@file:JvmName("LocalApiKt")

package com.telvovia.api.local

/**
 * One shared instance, so every caller shares its current host and port.
 */
val LocalCacheApi: LocalCache = LocalCache()
