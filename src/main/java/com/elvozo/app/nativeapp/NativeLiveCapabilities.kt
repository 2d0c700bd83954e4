/*
 * Holds the live-feature permissions and limits read from the server; the optional feature flags
 * default to off.
 */
package com.elvozo.app.nativeapp

data class NativeLiveCapabilities(
    val canHost: Boolean,
    val canManage: Boolean,
    val viewerLimit: Int,
    val mode: String,
    val viewerQuestions: Boolean = false,
    val mediaRelay: Boolean = false,
    val roomQuestionFeed: Boolean = false,
    val roomMessageControls: Boolean = false
)
