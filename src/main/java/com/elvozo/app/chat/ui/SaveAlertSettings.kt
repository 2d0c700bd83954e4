/*
 * Saves chat mute and volume preferences and applies the returned settings to the incoming-message
 * alert.
 */
package com.elvozo.app.chat.ui

import android.widget.CheckBox
import android.widget.SeekBar
import com.elvozo.app.chat.service.ChatIncomingMessageAlert
import org.json.JSONObject

private suspend fun NativeContactsActivity.saveAlertSettings(muted: CheckBox, volume: SeekBar) {
    try {
        val settings = graph.api.updateAccountPreferences(JSONObject()
            .put("chatMuted", muted.isChecked)
            .put("chatSound", "default")
            .put("chatSoundVolume", volume.progress))
        // Uses the settings the server returned, not the local controls, so the alert matches what
        // was stored.
        ChatIncomingMessageAlert.update(this, settings)
        toast("提醒设置已保存")
    } catch (e: Exception) {
        toast(e.message ?: "保存失败")
    }
}
