/*
 * Receives profile screen events in one place: list refresh and confirm, tab switches, creating or
 * editing actors, and per-resource upload, open, delete, enroll, preview and voice actions.
 */
package com.elvozo.app.nativeapp.marketing

internal interface NativeMarketingProfilesCallbacks {
    fun onRefreshProfiles()
    fun onConfirmProfiles()
    /**
     * The tab arrives as a plain string, matching the string tab field whose default is "person".
     */
    fun onProfileTabChanged(tab: String)
    fun onCreateActor()
    fun onEditActor(actor: NativeMarketingActor)
    fun onUploadResource(kind: String)
    fun onOpenResource(resource: NativeMarketingProfileResource)
    fun onDeleteResource(resource: NativeMarketingProfileResource)
    fun onEnrollResource(resource: NativeMarketingProfileResource)
    fun onPreviewResource(resource: NativeMarketingProfileResource)
    fun onPlayVoice(resource: NativeMarketingProfileResource)
    fun onRecordVoice()
    fun onRefreshVoicePreview(resource: NativeMarketingProfileResource)
}
