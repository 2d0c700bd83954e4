/*
 * The dialogs shown when a paid feature is closed: permissions not read yet, not opened for this
 * account, or the personal lottery awaiting approval. The action button re-reads the permissions
 * through the callback the caller passes; the dialog itself opens nothing.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.AlertDialog

object NativeMembershipGate {
    fun showUnavailable(activity: Activity, retry: () -> Unit) =
        show(activity, "会员权限未读取", "暂时无法确认当前账号的会员权限，请刷新后重试。", retry)

    fun showDenied(activity: Activity, label: String, retry: () -> Unit) =
        show(activity, "会员权限未开通", "当前账号未开通「${if (label == "custom") "我的彩种" else label}」权限，开通后即可使用。", retry)

    fun showCustomDenied(activity: Activity, retry: (() -> Unit)? = null) =
        show(activity, "我的彩种未开通", "个人彩种需要开通并经平台审核后使用。", retry)

    private fun show(activity: Activity, title: String, message: String, retry: (() -> Unit)?) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).apply {
            if (retry != null) setPositiveButton("刷新权限") { _, _ -> retry() }
        }.setNegativeButton("关闭", null).show()
    }
}
