/*
 * Rollout states, each with a display label and whether it can be acted on; only PLANNED is not
 * actionable.
 */
package com.elvozo.app.nativeapp

internal enum class NativeStoreActionState(val label: String, val actionable: Boolean) {
    NATIVE("已接入", true),
    READ_ONLY("查看大厅", true),
    PLANNED("待迁移", false),
}
