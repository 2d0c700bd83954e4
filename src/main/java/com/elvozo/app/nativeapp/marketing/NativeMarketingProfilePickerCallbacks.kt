/*
 * Events a profile picker reports: choosing an id, acting on a resource, confirming, and opening
 * profile management.
 */
package com.elvozo.app.nativeapp.marketing

interface NativeMarketingProfilePickerCallbacks {
    fun onProfileSelected(profileId: String?)
    fun onProfileAction(resource: NativeMarketingProfileResource)
    fun onConfirmProfile()
    fun onManageProfiles()
}
