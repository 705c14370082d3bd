/*
 * Mutable state of one purchase attempt, starting as NEW with transactionId -1; the payment update
 * functions fill it from server responses.
 */
package com.telvovia.api.data.purchase

data class Transaction(var status: Status = Status.NEW) {

    enum class Status {
        NEW,
        CREATED,
        SUCCESS,
        FAILED,
        WAITING
    }

    val cart: MutableList<String> = ArrayList()

    var issues: MutableList<String> = ArrayList()

    var message: String = ""

    var page: String = ""

    var transactionId: Int = -1

    var gateway: String = ""

    var reason: String = ""

}
