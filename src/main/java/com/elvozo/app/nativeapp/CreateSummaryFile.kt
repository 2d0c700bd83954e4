/*
 * Creates a uniquely named, empty .csv temp file in the activity's cache directory.
 */
package com.elvozo.app.nativeapp

import java.io.File

internal fun NativeReconciliationActivity.createSummaryFile(): File =
    File.createTempFile("reconciliation-", ".csv", cacheDir)
