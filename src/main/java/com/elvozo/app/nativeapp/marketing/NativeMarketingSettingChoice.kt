/*
 * Private to this file: a selectable value with a label, enabled by default.
 */
package com.elvozo.app.nativeapp.marketing

internal data class NativeMarketingSettingChoice(
    val value: String,
    val label: String,
    val enabled: Boolean = true,
)
