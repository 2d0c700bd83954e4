/*
 * SERVER REPLACEMENT: the image editor's privacy detection (PrivacyRecognizer), POST
 * /api/business/ai/ticket-address-detect. The real service reads addresses and store numbers off
 * ticket photos; this stand-in decodes each image it gets and marks its lines of dark print on a
 * light ground: rows holding dark pixels are grouped into bands, and each band's extent becomes one
 * candidate box (0-1 fractions of the image), kind "address", with a confidence from the band's
 * contrast. Reply: top-level candidates[{imageIndex, x, y, width, height, kind, text, confidence}].
 */
package com.elvozo.server

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** A pixel darker than this (0-255 luma) counts as print. */
private const val INK = 96

fun ElvozoServer.installEditorRoutes() {
    route("POST", "/api/business/ai/ticket-address-detect") { call ->
        call.requireUser()
        val images = call.body.optJSONArray("images") ?: fail(400, "VALIDATION_ERROR", "缺少图片")
        val candidates = JSONArray()
        for (index in 0 until images.length()) {
            val dataUrl = images.optJSONObject(index)?.optString("dataUrl").orEmpty()
            val bytes = runCatching { Base64.getDecoder().decode(dataUrl.substringAfter("base64,", "")) }.getOrNull()
            val image = bytes?.let { ImageIO.read(ByteArrayInputStream(it)) }
                ?: fail(400, "INVALID_IMAGE", "图片无法识别")
            printBands(image).forEach { candidates.put(it.put("imageIndex", index)) }
        }
        call.json(JSONObject().put("ok", true).put("candidates", candidates))
    }
}

private fun printBands(image: java.awt.image.BufferedImage): List<JSONObject> {
    val w = image.width
    val h = image.height
    val luma = IntArray(w * h) { i ->
        val rgb = image.getRGB(i % w, i / w)
        ((rgb shr 16 and 0xff) * 299 + (rgb shr 8 and 0xff) * 587 + (rgb and 0xff) * 114) / 1000
    }
    val inkRow = BooleanArray(h) { y -> (0 until w).any { x -> luma[y * w + x] < INK } }
    val bands = ArrayList<JSONObject>()
    var y = 0
    while (y < h) {
        if (!inkRow[y]) { y++; continue }
        val top = y
        while (y < h && inkRow[y]) y++
        var left = w
        var right = -1
        var ink = 0L
        var inkCount = 0
        var ground = 0L
        var groundCount = 0
        for (row in top until y) for (x in 0 until w) {
            val value = luma[row * w + x]
            if (value < INK) { left = minOf(left, x); right = maxOf(right, x); ink += value; inkCount++ }
            else { ground += value; groundCount++ }
        }
        val contrast = (if (groundCount == 0) 255.0 else ground.toDouble() / groundCount) - ink.toDouble() / inkCount
        bands += JSONObject()
            .put("x", left.toDouble() / w).put("y", top.toDouble() / h)
            .put("width", (right - left + 1).toDouble() / w).put("height", (y - top).toDouble() / h)
            .put("kind", "address").put("text", "")
            .put("confidence", (0.5 + contrast / 510).coerceIn(0.0, 1.0))
    }
    return bands
}
