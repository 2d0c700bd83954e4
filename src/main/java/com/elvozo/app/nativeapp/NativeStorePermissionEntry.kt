/*
 * Value class holding a key, label and group; equality compares all three.
 */
package com.elvozo.app.nativeapp

data class NativeStorePermissionEntry(val key: String, val label: String, val group: String)
