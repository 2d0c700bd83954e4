/*
 * Derives a client from the base client, sharing its connection pool, with its own dispatcher that
 * allows eight concurrent requests overall and per host. Automatic retry on connection failure is
 * turned off, so a failed send is not resent.
 */
package com.elvozo.app.chat.net

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

object TextSendTransport {
    fun create(base: OkHttpClient): OkHttpClient {
        val dispatcher = Dispatcher().apply {
            maxRequests = 8
            maxRequestsPerHost = 8
        }
        return base.newBuilder()
            .dispatcher(dispatcher)
            .retryOnConnectionFailure(false)
            .build()
    }
}
