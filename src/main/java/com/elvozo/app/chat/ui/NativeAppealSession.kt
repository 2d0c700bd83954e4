/*
 * Pairs a token with its expiry Instant and a capabilities value.
 */
package com.elvozo.app.chat.ui

import java.time.Instant

internal data class NativeAppealSession(
    val token: String,
    val expiresAt: Instant,
    val capabilities: NativeHelpCapabilities,
)
