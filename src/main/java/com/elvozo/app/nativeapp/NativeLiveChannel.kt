/*
 * Immutable value pairing a key with a name, compared by both fields.
 */
package com.elvozo.app.nativeapp

data class NativeLiveChannel(val key: String, val name: String)
