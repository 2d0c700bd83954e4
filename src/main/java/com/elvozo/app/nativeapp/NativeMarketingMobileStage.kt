/*
 * Enumerates the stages of the mobile marketing flow, each paired with a Chinese text label, empty
 * for IDLE.
 */
package com.elvozo.app.nativeapp

internal enum class NativeMarketingMobileStage(
    val label: String,
) {
    IDLE(""),
    RECOGNIZING("识别中"),
    REVIEW_REQUIRED("待核对"),
    CONFIRMED("已确认"),
    GENERATING("生成中"),
    TRANSCRIPT_VERIFIED("台词已核对"),
    COMPLIANCE_CHECKING("合规提醒中"),
    PARTIAL_REVIEW("部分提醒未完成"),
    FAILED("处理失败"),
}
