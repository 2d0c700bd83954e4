/*
 * Bundles a task id, title, meta text, cover, video and download paths, adopted copy and an
 * optional source template.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingResult(
    val taskId: String,
    val title: String,
    val meta: String,
    val coverPath: String,
    val videoPath: String,
    val downloadPath: String,
    val adoptedCopy: String,
    val sourceTemplate: NativeMarketingTemplateContext?,
)
