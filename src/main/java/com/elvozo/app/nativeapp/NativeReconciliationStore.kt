/*
 * Immutable value pairing a store id and name with a mine flag, compared by value.
 */
package com.elvozo.app.nativeapp

data class NativeReconciliationStore(val id: Long, val name: String, val mine: Boolean)
