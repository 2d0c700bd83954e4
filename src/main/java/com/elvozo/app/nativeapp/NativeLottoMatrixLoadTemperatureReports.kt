/*
 * Builds one temperature report per game zone over the state's window.
 */
package com.elvozo.app.nativeapp

internal fun loadTemperatureReports(
    game: String,
    rows: List<NativeDrawRow>,
    state: NativeLottoMatrixWorkbench.State,
): Map<String, NativeTemperatureReport> {
    // If zone keys repeat, associate keeps the last zone's report.
    return NativeRotationMatrixData.game(game).zones.associate { zone ->
        zone.key to NativeTemperatureData.report(rows, game, zone.key, state.window)
    }
}
