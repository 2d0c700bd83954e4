/*
 * Immutable snapshot for the marketing mine view: account identity, optional avatar, counts of
 * assets, persons, voices, tasks and works, draft revision and dirty flag, plus defaulted display
 * labels.
 */
package com.elvozo.app.nativeapp.marketing

import android.graphics.Bitmap

internal data class NativeMarketingMineState(
    val accountName: String,
    val accountId: Long,
    val accountCode: String = "",
    val avatar: Bitmap? = null,
    val assetCount: Int,
    val selectedAssets: Int,
    val personCount: Int,
    val voiceCount: Int,
    val taskCount: Int,
    val workCount: Int,
    val draftRevision: Long,
    val dirty: Boolean,
    val business: String,
    val lottery: String,
    val durationSeconds: Int,
    val videoAvailable: Boolean,
    val leadLabel: String = "主角 AI原创",
    val voiceLabel: String = "声音 自动匹配",
)
