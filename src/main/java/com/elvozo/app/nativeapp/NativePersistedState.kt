/*
 * Pairs a navigation snapshot with a Long task generation, visible only inside its module.
 */
package com.elvozo.app.nativeapp

internal data class NativePersistedState(val navigation: NativeNavigationSnapshot, val taskGeneration: Long)
