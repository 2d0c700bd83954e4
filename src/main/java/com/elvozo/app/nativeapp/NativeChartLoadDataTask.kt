/*
 * Loads the draw rows and an update label, preferring the private dataset over the HTTP response.
 * Private data is labelled with its latest row's date, or empty if there is none. Otherwise the
 * response must be non-null, and its full history is read. The Kl8 history is built only on
 * request.
 */
package com.elvozo.app.nativeapp

internal class NativeChartLoadDataTask(
    private val privateData: NativeCustomFeatureDataset?,
    private val response: NativeHttpResponse?,
    private val prepareKl8Numbers: Boolean,
) {
    suspend fun execute(): Triple<List<NativeDrawRow>, String, NativeKlineData.Kl8NumberHistory?> {
        val (rows, updatedAt) = privateData?.let { it.rows to (it.latest?.date.orEmpty()) }
            ?: requireNotNull(response).let {
                NativeLotteryData.history(it, Int.MAX_VALUE) to NativeLotteryData.updatedAt(it)
            }
        return Triple(
            rows,
            updatedAt,
            if (prepareKl8Numbers) NativeKlineData.Kl8NumberHistory(rows) else null,
        )
    }
}
