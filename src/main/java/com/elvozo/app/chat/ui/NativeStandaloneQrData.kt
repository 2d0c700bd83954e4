/*
 * Parses the JSON reply for a standalone QR image scan and checks that its source block describes
 * exactly the locally selected image. Both inspection and resolution run NativeChatQrData.safety
 * first, then source, which throws on any missing, extra or out-of-range field, or on any mismatch
 * with the expected source. The parsed pieces are then wrapped in inspection or resolution
 * results. Failures surface as IllegalStateException or IllegalArgumentException, not null.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal object NativeStandaloneQrData {

    fun source(value: JSONObject, expected: NativeLocalQrSource): NativeLocalQrSource {
        val item = value.optJSONObject("source")
            ?: error("识码缺少原图来源")
        // The key set must match exactly, so one extra or missing field fails even if the others
        // are valid.
        require(item.keys().asSequence().toSet() ==
            setOf("kind", "imageSha256", "mimeType", "sizeBytes", "width", "height")) {
            "独立原图来源字段无效"
        }
        // The is-String check stops getString from coercing a number, and the hash must be exactly
        // 64 lowercase hex characters.
        require("local_image" == item.opt("kind") &&
            item.opt("imageSha256") is String &&
            Regex("[a-f0-9]{64}").matches(item.getString("imageSha256"))) {
            "独立原图来源无效"
        }
        // Size is capped at 8 MiB and each side at 10,000; integer also rejects zero, negatives
        // and non-integral values.
        val source = NativeLocalQrSource(
            "local_image",
            item.getString("imageSha256"),
            item.opt("mimeType") as? String ?: error("识码缺少图片格式"),
            integer(item, "sizeBytes", 8L * 1024 * 1024),
            integer(item, "width", 10_000L).toInt(),
            integer(item, "height", 10_000L).toInt(),
        )
        // The pixel count is computed in Long, so 10,000 x 10,000 = 100,000,000 fails the
        // 25,000,000 limit without Int overflow; data-class equality then requires every field to
        // match expected.
        require(
            source.mimeType in setOf("image/png", "image/jpeg") &&
                source.width.toLong() * source.height <= 25_000_000L &&
                source == expected
        ) { "原图已变化，请重新选择" }
        return source
    }

    fun inspection(value: JSONObject, expected: NativeLocalQrSource): NativeLocalQrInspection {
        NativeChatQrData.safety(value)
        val resolvedSource = source(value, expected)
        val status = value.opt("status") as? String ?: error("识码状态缺失")
        return NativeLocalQrInspection(
            resolvedSource,
            status,
            NativeChatQrData.choices(value, status),
        )
    }

    fun resolution(
        value: JSONObject,
        expected: NativeLocalQrSource,
        choice: NativeQrChoice,
    ): NativeLocalQrResolution {
        NativeChatQrData.safety(value)
        return NativeLocalQrResolution(source(value, expected), NativeChatQrData.target(value, choice))
    }

    private fun integer(value: JSONObject, key: String, max: Long): Long {
        val item = value.opt(key)
        // Only Int or Long pass, so 2.0 or "2" is rejected before the range check.
        require(item is Int || item is Long) { "识码数字格式错误" }
        val result = (item as Number).toLong()
        require(result in 1..max) { "识码数字超出范围" }
        return result
    }
}
