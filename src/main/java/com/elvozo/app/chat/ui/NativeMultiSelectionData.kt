/*
 * Works out, for a multi-message selection, why each bulk action is blocked: a null reason means
 * the action is allowed, and a string explains the block. waiting and reason block all three
 * actions with one shared message until per-message permissions are known. decide then checks
 * those permissions against the selected ids.
 */
package com.elvozo.app.chat.ui

import com.elvozo.app.chat.data.NativeMessageActions

internal object NativeMultiSelectionData {
    fun waiting(count: Int): NativeMultiSelectionState =
        reason(if (count == 0) "请先选择消息" else "正在核对所选消息权限")

    fun reason(value: String): NativeMultiSelectionState =
        NativeMultiSelectionState(value, value, value)

    fun decide(ids: List<Long>, actions: List<NativeMessageActions>): NativeMultiSelectionState {
        // Ids must be non-empty, positive and unique, or require throws IllegalArgumentException.
        require(ids.isNotEmpty() && ids.none { it <= 0 } && ids.distinct().size == ids.size)
        val actionIds = actions.map { it.id }
        // The permission records must match the selection exactly, one record per id, so a stale
        // or partial set throws here.
        require(actionIds.distinct().size == actions.size && actionIds.toSet() == ids.toSet()) {
            "所选消息权限与当前选择不一致"
        }
        val recall = when {
            // The size cap is checked before permissions, so 51 fully recallable messages still
            // get the limit reason.
            ids.size > 50 -> "一次最多撤回50条消息"
            actions.any { !it.canRecall } -> "所选消息包含当前不可撤回的记录"
            else -> null
        }
        val delete = actions.any { !it.canDelete }.let {
            if (it) "所选消息包含必须保留的记录，不能删除" else null
        }
        val forward = actions.any { !it.canForward }.let {
            if (it) "所选消息包含当前不可转发的记录" else null
        }
        return NativeMultiSelectionState(recall, delete, forward)
    }
}
