/*
 * Deletes a summary file and returns whether File.delete succeeded.
 */
package com.elvozo.app.nativeapp

import java.io.File

internal fun deleteSummaryFile(file: File): Boolean = file.delete()
