/*
 * Requests the paid recommendations for an answer and reports either success or the error message
 * to the session.
 */
package com.elvozo.app.chat.ui

internal suspend fun NativeAiActivity.unlockRecommendation(answerId: String) {
    try {
        val payload =
            session.unlockRecommendationPayment(answerId)
        session.recommendationPaymentPaid(payload.optJSONArray("recommendations"))
    } catch (error: Exception) {
        session.recommendationPaymentFailed(error.message ?: "读取失败，请重试")
    }
}
