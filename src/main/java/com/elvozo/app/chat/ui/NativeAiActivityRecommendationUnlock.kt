/*
 * Requests the paid recommendations for an answer and reports either success or the error message
 * to the session; cancellation is rethrown, not reported.
 */
package com.elvozo.app.chat.ui

import java.util.concurrent.CancellationException

internal suspend fun NativeAiActivity.unlockRecommendation(answerId: String) {
    try {
        val payload =
            session.unlockRecommendationPayment(answerId)
        session.recommendationPaymentPaid(payload.optJSONArray("recommendations"))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        session.recommendationPaymentFailed(error.message ?: "读取失败，请重试")
    }
}
