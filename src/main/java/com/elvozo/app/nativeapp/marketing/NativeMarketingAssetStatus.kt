/*
 * Processing states of an asset; UNKNOWN is the asset's default status.
 */
package com.elvozo.app.nativeapp.marketing

enum class NativeMarketingAssetStatus {
    QUEUED,
    ANALYZING,
    READY,
    FAILED,
    MISSING,
    PORTRAIT,
    UNKNOWN
}
