/*
 * Holds the account-center view built by NativeAccountCenterData.parse; lotteryVersion defaults to
 * dual when the caller does not supply it.
 */
package com.elvozo.app.nativeapp

data class NativeAccountCenterSummary(
    val displayName: String,
    val username: String,
    val phone: String,
    val role: String,
    val permissions: List<String>,
    val favoriteCount: Int,
    val pendingApplicationCount: Int,
    val assets: NativeAccountAssets?,
    val preferences: NativeAccountCenterPreferences,
    val grants: List<NativeAccountGrant>,
    val pendingApplicationKeys: List<String>,
    val lotteryVersion: String = "dual",
)
