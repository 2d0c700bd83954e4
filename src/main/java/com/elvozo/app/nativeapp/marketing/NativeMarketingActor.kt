/*
 * Immutable record of one marketing actor, with its rights-confirmed and default-lead flags.
 */
package com.elvozo.app.nativeapp.marketing

data class NativeMarketingActor(
    val id: String,
    val name: String,
    val detail: String,
    val rightsConfirmed: Boolean,
    val defaultLead: Boolean
)
