/*
 * Connects a profile picker sheet to the activity. Picking a row stores its id in the shared
 * selectedId holder and redraws the picker. The other callbacks close the dialog held in the
 * dialog Ref and then open the voice screen, start enrollment, or write the chosen profile into
 * the draft. The dialog Ref must be filled before any of these callbacks runs, because they
 * dereference it with !!.
 */
package com.elvozo.app.nativeapp

import android.app.Dialog
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileAction
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfilePickerCallbacks
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfilePickerView
import com.elvozo.app.nativeapp.marketing.NativeMarketingProfileResource
import kotlin.jvm.internal.Ref

class ShowCreateProfileSheetCallbacks internal constructor(
    private val selectedId: Ref.ObjectRef<String>,
    private val picker: Ref.ObjectRef<NativeMarketingProfilePickerView?>,
    private val ready: List<NativeMarketingProfileResource>,
    private val pending: List<NativeMarketingProfileResource>,
    private val confirmLabel: String,
    private val dialog: Ref.ObjectRef<Dialog?>,
    private val activity: NativeProfessionalMarketingActivity
) : NativeMarketingProfilePickerCallbacks {
    override fun onProfileSelected(profileId: String?) {
        selectedId.element = profileId.orEmpty()
        renderPicker(picker, ready, pending, selectedId, confirmLabel)
    }

    override fun onProfileAction(resource: NativeMarketingProfileResource) {
        dialog.element!!.dismiss()
        if (resource.action == NativeMarketingProfileAction.NONE) {
            activity.openScreen("人物声音")
            return
        }
        // The profileSheetReturn flag is written with apply, which saves asynchronously, before
        // enrollment starts.
        activity.prefs.edit().putBoolean("profileSheetReturn", true).apply()
        activity.enrollProfileResource(resource)
    }

    override fun onConfirmProfile() {
        // Only ready profiles count, so an id that matches only a pending profile, or an empty id,
        // gives no profile and mode NONE.
        val profile = ready.firstOrNull { it.id == selectedId.element }
        val mode = if (profile == null) "NONE" else "SELECTED"
        val profileId = profile?.id ?: ""
        // For example, a draft with mode "selected" and id "a", with no supporting ids, is
        // unchanged when "a" is confirmed again, because the mode is compared ignoring case.
        val selectionChanged =
            !activity.draft.optString("realProfileMode").equals(mode, ignoreCase = true) ||
                activity.draft.optString("realProfileId") != profileId ||
                (activity.draft.optJSONArray("supportingRealProfileIds")?.length() ?: 0) > 0
        // Rights count as changed when the stored rightsConfirmed flag differs from whether a
        // profile is now chosen.
        val rightsChanged =
            activity.draft.optBoolean("rightsConfirmed") != profileId.isNotBlank()
        NativeProfessionalMarketingData.applyRealProfileSelection(activity.draft, profileId)
        if (selectionChanged) activity.markCopyNeedsRegeneration()
        if (selectionChanged || rightsChanged) activity.dirty = true
        dialog.element!!.dismiss()
        activity.render()
        activity.message(
            if (profile == null) {
                "本次不使用真人，AI 将生成原创成年人物"
            } else {
                "本次已选择真人：${profile.name}"
            }
        )
    }

    override fun onManageProfiles() {
        dialog.element!!.dismiss()
        activity.openScreen("人物声音")
    }
}
