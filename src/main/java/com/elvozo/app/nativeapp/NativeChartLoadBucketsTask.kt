/*
 * Computes the probability buckets for one quick-indicator condition as a suspend call.
 */
package com.elvozo.app.nativeapp

internal class NativeChartLoadBucketsTask(private val condition: NativeQuickIndicatorCondition) {
    suspend fun execute(): List<NativeQuickProbabilityBucket> =
        NativeQuickIndicatorData.probabilityBuckets(condition)
}
