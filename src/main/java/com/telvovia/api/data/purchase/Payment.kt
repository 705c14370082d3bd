package com.telvovia.api.data.purchase

/**
 * item starts null; the asset, channelGroup and paywall helpers only return an item, so the caller
 * must assign it here.
 */
data class Payment(var item: PaymentItem? = null, var transaction: Transaction = Transaction())
