/*
 * Describes one task with its status and label, update time, progress, stage, media paths, error
 * text and optional source template.
 */
package com.elvozo.app.nativeapp.marketing

/**
 * Progress is nullable, and videoStyleLabel defaults to empty, so it can be omitted when
 * constructing.
 */
data class NativeMarketingTask(
    val id: String,
    val title: String,
    val status: String,
    val statusLabel: String,
    val updatedAt: String,
    val progress: Int?,
    val stage: String,
    val previewPath: String,
    val resultVideoPath: String,
    val errorMessage: String,
    val sourceTemplate: NativeMarketingTemplateContext?,
    val videoStyleLabel: String = "",
)
