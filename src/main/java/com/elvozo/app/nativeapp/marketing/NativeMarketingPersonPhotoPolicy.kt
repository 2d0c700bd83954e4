/*
 * Classifies a photo by pixel size, checking in order: a non-positive side, a short side under
 * 300, then an extreme aspect ratio. The first two cases build the decision with true and the
 * ratio case with false. A 200×900 photo therefore fails on size before its ratio is examined.
 */
package com.elvozo.app.nativeapp.marketing

internal object NativeMarketingPersonPhotoPolicy {
    const val MIN_RATIO = 2.0 / 5.0
    const val MAX_RATIO = 5.0 / 2.0
    const val MIN_SIDE = 300

    fun evaluate(width: Int, height: Int): NativePersonPhotoDecision {
        if (width <= 0 || height <= 0) {
            return NativePersonPhotoDecision(
                true,
                "照片无法读取，请重新选择 JPG、PNG 或 WebP 照片",
            )
        }
        if (minOf(width, height) < MIN_SIDE) {
            return NativePersonPhotoDecision(
                true,
                "照片尺寸太小：当前 ${width}×$height，短边需至少 $MIN_SIDE 像素。请重新拍摄或选择原图。",
            )
        }
        val ratio = width.toDouble() / height.toDouble()
        // Both bounds are exclusive, so a 1000×400 photo, whose ratio is exactly 2.5, already gets
        // the crop message.
        if (ratio <= MIN_RATIO || ratio >= MAX_RATIO) {
            return NativePersonPhotoDecision(
                false,
                "照片比例 ${width}×$height 超出火山建议范围，上传后将自动裁剪",
            )
        }
        return NativePersonPhotoDecision(false)
    }
}
