/*
 * Pairs a game's key with its display name.
 */
package com.elvozo.app.nativeapp

data class NativeToolGame(
    val key: String,
    val name: String,
)
