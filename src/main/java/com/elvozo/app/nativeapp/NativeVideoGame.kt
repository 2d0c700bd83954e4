/*
 * Describes one game by key and name, with its plays kept as pairs of strings.
 */
package com.elvozo.app.nativeapp

import kotlin.Pair

data class NativeVideoGame(
    val key: String,
    val name: String,
    val plays: List<Pair<String, String>>,
)
