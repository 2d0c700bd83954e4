/*
 * Four boolean flags for phrase management, resolving and configuring.
 */
package com.elvozo.app.chat.ui

data class NativePhraseCapabilities(
    val managePersonal: Boolean,
    val manageStore: Boolean,
    val resolve: Boolean,
    val configure: Boolean,
)
