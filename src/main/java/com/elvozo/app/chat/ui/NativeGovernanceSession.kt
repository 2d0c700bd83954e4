/*
 * Pairs a session token with the instant at which it expires.
 */
package com.elvozo.app.chat.ui

import java.time.Instant

data class NativeGovernanceSession(val token: String, val expiresAt: Instant)
