/*
 * Pairs settings JSON with flags for a change and a removed legacy cast.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal data class NativeMarketingSingleCastSnapshot(
    val settings: JSONObject,
    val changed: Boolean,
    val removedLegacyCast: Boolean,
)
