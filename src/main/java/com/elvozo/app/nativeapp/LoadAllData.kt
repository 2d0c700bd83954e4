/*
 * Fetches capabilities, legal documents and five record lists concurrently; a failed fetch cancels
 * the others and rethrows, possibly after some fields were already assigned.
 */
package com.elvozo.app.nativeapp

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Starts all loads in parallel, then stores the results in order.
suspend fun NativeAiMediaActivity.loadAllData() = coroutineScope {
    val capabilities = async { loadCapabilities() }
    val legalDoc = async { loadLegalDocuments() }
    val consentList = async { loadConsentRows() }
    val rightList = async { loadRightRows() }
    val assetList = async { loadAssetRows() }
    val profileList = async { loadProfileRows() }
    val jobList = async { loadVideoJobRows() }
    // The qualifier is needed because the local capabilities value shadows the activity property.
    this@loadAllData.capabilities = capabilities.await(); legal = legalDoc.await()
    // optJSONArray gives null when items is absent.
    consents = objects(consentList.await().optJSONArray("items"))
    rights = objects(rightList.await().optJSONArray("items"))
    assets = objects(assetList.await().optJSONArray("items"))
    profiles = objects(profileList.await().optJSONArray("items"))
    jobs = objects(jobList.await().optJSONArray("items"))
}
