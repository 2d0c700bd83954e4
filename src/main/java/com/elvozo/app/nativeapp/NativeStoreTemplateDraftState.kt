/*
 * Pairs a template draft with a Long version number.
 */
package com.elvozo.app.nativeapp

data class NativeStoreTemplateDraftState(
    val draft: NativeStoreTemplateDraft,
    val version: Long,
)
