/*
 * Delegates probability-bucket loading for a condition to NativeQuickIndicatorData.
 */
package com.elvozo.app.nativeapp

private suspend fun NativeChartActivity.loadProbabilityBuckets(condition: NativeQuickIndicatorCondition): List<NativeQuickProbabilityBucket> {
    return NativeQuickIndicatorData.probabilityBuckets(condition)
}
