/*
 * Builds a payment through a small DSL and folds server responses into its transaction. payment
 * runs a block on a new Payment whose Transaction starts as NEW. Inside that block, asset,
 * channelGroup and paywall each configure and return a fresh item, which is then assigned to item.
 * Both update overloads write into the same Transaction: one takes the start response, the other
 * each status check.
 */
@file:JvmName("PaymentKt")

package com.telvovia.api.data.purchase

import com.telvovia.api.data.StartTransactionResponse
import com.telvovia.api.data.TransactionStatus
import com.telvovia.api.service.purchase.event.TransactionStatusResponse

data class Payment(var item: PaymentItem? = null, var transaction: Transaction = Transaction())

/**
 * Simple helper functions to make creating a payment object easier.
 *
 */

fun payment(block: Payment.() -> Unit) = Payment().apply(block)

fun Payment.asset(block: AssetItem.() -> Unit): AssetItem {
    val asset = AssetItem()
    block.invoke(asset)
    return asset
}

fun Payment.channelGroup(block: ChannelGroupItem.() -> Unit): ChannelGroupItem {
    val group = ChannelGroupItem()
    block.invoke(group)
    return group
}

fun Payment.paywall(block: PayWallItem.() -> Unit): PayWallItem {
    val paywall = PayWallItem()
    block.invoke(paywall)
    return paywall
}

/**
 * Cart and issues are appended to, not replaced; null strings become empty and reason is cleared.
 */
fun Payment.update(response: StartTransactionResponse) {
    transaction.run {
        if(response.cart != null)
            cart.addAll(response.cart)
        if(response.issues != null)
            issues.addAll(response.issues)
        gateway = response.gateway ?: ""
        message = response.message ?: ""
        page = response.page ?: ""
        transactionId = response.transactionId
        reason = ""
    }
}

fun Payment.update(response: TransactionStatusResponse) {
    transaction.apply {
        if(response.transactionStatus.isSuccess)
        {
            status = Transaction.Status.SUCCESS
        }

        // Runs after the success check, so a status with both flags set ends as WAITING.
        if(response.transactionStatus.isRetry)
        {
            status = Transaction.Status.WAITING
        }

        if(!response.transactionStatus.isRetry && !response.transactionStatus.isSuccess) {
            status = Transaction.Status.FAILED
        }

        // An empty issue list keeps the issues already held.
        if(response.transactionStatus.issues.isNotEmpty()) {
            issues.clear()
            issues.addAll(response.transactionStatus.issues)
        }

        this.reason = response.transactionStatus.status ?: ""
    }
}
