/*
 * Resolves the server address from a saved preference or a built-in default and normalizes it in
 * non-debug mode. origin, shareOrigin and wsUrl all derive from serverUrl, so each call re-reads
 * preferences.
 */
package com.elvozo.app.chat.net

import android.content.Context
import android.os.Build
import java.net.URI

/**
 * 服务器地址读取：优先使用 SharedPreferences["server_url"]，否则使用默认生产地址。
 */
object ServerConfig {

    private const val PREFS = "elvozo_native_app"
    private const val KEY_SERVER_URL = "server_url"
    private const val OFFICIAL_SHARE_ORIGIN = "https://share.example"
    private val productionOrigins = setOf("https://203.0.113.10", "http://203.0.113.10")

    fun serverUrl(ctx: Context): String {
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_URL, null)
        // A blank saved value counts as absent.
        val raw = if (!saved.isNullOrBlank()) {
            saved
        } else {
            isEmulator()
            "https://203.0.113.10/app/"
        }
        // Because debug is false, a saved bare host gains https and an /app/ path.
        return ServerEndpointPolicy.normalize(raw, false)
    }

    /** 仅 scheme://host:port。 */
    fun origin(ctx: Context): String {
        // URI.port is -1 when no port is given, so a port is appended only when it is explicit.
        val u = URI(serverUrl(ctx))
        return buildString {
            append(u.scheme); append("://"); append(u.host)
            if (u.port > 0) { append(":"); append(u.port) }
        }
    }

    fun shareOrigin(ctx: Context): String {
        val value = origin(ctx)
        // Either production origin maps to the official share origin; any other origin, such as a
        // local server, is returned unchanged.
        return if (value in productionOrigins) OFFICIAL_SHARE_ORIGIN else value
    }

    fun wsUrl(ctx: Context): String = ServerEndpointPolicy
        .webSocketOrigin(serverUrl(ctx), false) + "/ws/chat"

    /**
     * A heuristic on Build fields that matches common emulator fingerprints, models and hardware
     * names.
     */
    private fun isEmulator(): Boolean {
        val fp = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        val hardware = Build.HARDWARE ?: ""
        val brand = Build.BRAND ?: ""
        val device = Build.DEVICE ?: ""
        return fp.startsWith("generic") || fp.startsWith("unknown") ||
            model.contains("google_sdk", true) || model.contains("Emulator", true) ||
            model.contains("Android sdk built for", true) ||
            product == "sdk" || product.contains("google_sdk", true) ||
            hardware.contains("ranchu", true) || hardware.contains("goldfish", true) ||
            (brand.startsWith("generic", true) && device.startsWith("generic", true))
    }
}
