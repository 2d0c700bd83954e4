/*
 * Describes a selectable music track; hasVocals may be unknown (null), and startSeconds defaults
 * to zero.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingBgmTrack(
    val id: String,
    val title: String,
    val categoryLabel: String,
    val durationSeconds: Double,
    val source: String,
    val hasVocals: Boolean?,
    val startSeconds: Double = 0.0,
)
