/*
 * Holds one event entry: its type, timestamp string and actor name.
 */
package com.elvozo.app.nativeapp

data class NativeGroupBuyEvent(
    val eventType: String,
    val createdAt: String,
    val actorName: String
)
