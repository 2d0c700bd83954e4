/*
 * Exposes the activity's progress method as a plain callback for uploads.
 */
package com.elvozo.app.nativeapp.admin

internal fun NativeAdminActivity.progressCallback(): (String) -> Unit = this::progress
