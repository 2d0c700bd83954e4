/*
 * Converts a history response into draw rows through NativeLotteryData.history, passing
 * Int.MAX_VALUE.
 */
package com.elvozo.app.nativeapp

fun historyRows(response: NativeHttpResponse): List<NativeDrawRow> =
  NativeLotteryData.history(response, Int.MAX_VALUE)
