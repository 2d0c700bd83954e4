/*
 * Groups a template's quota counts and an image-only flag, all defaulting to zero or false.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingTemplateQuota(
    val total: Int = 0,
    val video: Int = 0,
    val videoSeconds: Int = 0,
    val perVideoSeconds: Int = 0,
    val imageOnly: Boolean = false,
)
