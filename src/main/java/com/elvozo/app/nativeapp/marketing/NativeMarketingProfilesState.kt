/*
 * Immutable snapshot of the profiles screen: the selected tab, actor and resource lists, loading
 * and busy flags, error text, and visibility switches.
 */
package com.elvozo.app.nativeapp.marketing

/**
 * By default it starts on the "person" tab with empty lists and upload, enrollment and done turned
 * off, while voice and tabs are shown.
 */
internal data class NativeMarketingProfilesState(
    val tab: String = "person",
    val actors: List<NativeMarketingActor> = emptyList(),
    val resources: List<NativeMarketingProfileResource> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String = "",
    val busy: Boolean = false,
    val canUpload: Boolean = false,
    val canEnrollPerson: Boolean = false,
    val canEnrollVoice: Boolean = false,
    val showDone: Boolean = false,
    val showVoice: Boolean = true,
    val showTabs: Boolean = true,
)
