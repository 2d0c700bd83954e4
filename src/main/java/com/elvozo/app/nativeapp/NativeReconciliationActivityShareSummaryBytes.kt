/*
 * Serializes an export window as UTF-8 bytes: CSV when format is exactly "csv", otherwise JSON
 * indented by two spaces and stamped with the current UTC time.
 */
package com.elvozo.app.nativeapp

import java.time.OffsetDateTime
import java.time.ZoneOffset

internal fun buildSummaryBytes(format: String, window: NativeReconciliationExportWindow): ByteArray =
    if (format == "csv") {
        NativeReconciliationExportData.csv(window).toByteArray(Charsets.UTF_8)
    } else {
        NativeReconciliationExportData
            .json(window, OffsetDateTime.now(ZoneOffset.UTC).toString())
            .toString(2)
            .toByteArray(Charsets.UTF_8)
    }
