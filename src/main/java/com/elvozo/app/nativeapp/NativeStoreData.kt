/*
 * Holds a fixed catalogue of store entry actions in two ordered lists, plus a route name, and
 * looks up an action by its key across both lists.
 */
package com.elvozo.app.nativeapp

internal object NativeStoreData {
    const val ROUTE_STORE = "store"

    /**
     * Keys must stay unique across both lists, because find returns the first match and a
     * duplicate key in pendingActions would never be reached.
     */
    val quickActions = listOf(
        NativeStoreAction(
            key = "materials",
            label = "营运素材",
            description = "文案、宣传图、贴图和表情包",
            state = NativeStoreActionState.NATIVE,
        ),
        NativeStoreAction(
            key = "editor",
            label = "图片编辑",
            description = "多图拼贴与宣传海报",
            state = NativeStoreActionState.NATIVE,
        ),
        NativeStoreAction(
            key = "video-picker",
            label = "视频选号",
            description = "速度、音乐和 MP4 分享",
            state = NativeStoreActionState.NATIVE,
        ),
        NativeStoreAction(
            key = "magic",
            label = "魔图",
            description = "当前版本图包和批量导出",
            state = NativeStoreActionState.NATIVE,
        ),
    )

    val pendingActions = listOf(
        NativeStoreAction(
            key = "reconciliation",
            label = "今日对账",
            description = "真实账本、余额登记和服务端计算首片",
            state = NativeStoreActionState.NATIVE,
        ),
        NativeStoreAction(
            key = "group",
            label = "店主联盟合买",
            description = "合买大厅、参与申请、出票、结算、联盟和票据凭证首片",
            state = NativeStoreActionState.NATIVE,
        ),
    )

    /**
     * Builds the combined list on every call and searches quickActions first; an unknown key
     * yields null.
     */
    fun find(key: String): NativeStoreAction? {
        return (quickActions + pendingActions).firstOrNull { it.key == key }
    }
}
