/*
 * Holds request frequency settings; stbCheckin defaults to 300 when omitted.
 */
package com.telvovia.api.service.config

data class RequestFrequency(
        val stbCheckin: Int = 300
)
