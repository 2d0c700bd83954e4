/*
 * Disables offline push registration, updates the toggle and readiness labels, and confirms with a
 * toast.
 */
package com.elvozo.app.chat.ui

import android.widget.CompoundButton
import android.widget.TextView
import com.elvozo.app.chat.push.OppoPushRegistration
import kotlin.jvm.internal.Ref

private suspend fun NativeContactsActivity.disableOfflinePush(
    changingOffline: Ref.BooleanRef,
    button: CompoundButton,
    offlineStatus: TextView,
    offlineDetails: TextView,
) {
    OppoPushRegistration.disable(this)
    // The flag is raised around the programmatic uncheck so a change listener reading it can skip
    // this change.
    changingOffline.element = true
    button.isChecked = false
    changingOffline.element = false
    button.isEnabled = OppoPushRegistration.configured()
    refreshOfflineReadiness(this@disableOfflinePush, offlineStatus, offlineDetails)
    toast("已关闭 OPPO 系统离线提醒")
}
