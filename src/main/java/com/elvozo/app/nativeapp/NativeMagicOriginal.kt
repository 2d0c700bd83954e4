/*
 * Holds the PNG bytes recorded for one entry and period.
 */
package com.elvozo.app.nativeapp

data class NativeMagicOriginal(val entryId: String, val period: String, val png: ByteArray)
