/*
 * Bundles football and basketball match lists, each with its own source and error text, plus
 * update time.
 */
package com.elvozo.app.nativeapp

data class NativeJingcaiSnapshot(
    val updatedAt: String,
    val football: List<NativeJingcaiMatch>,
    val basketball: List<NativeJingcaiMatch>,
    val footballSource: String,
    val basketballSource: String,
    val footballError: String,
    val basketballError: String,
    val lastError: String
)
