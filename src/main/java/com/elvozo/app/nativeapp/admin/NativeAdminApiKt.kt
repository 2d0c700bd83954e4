/*
 * Small JSON and URL helpers shared by the admin screens, reading fields with defaults and
 * encoding query values.
 */
@file:JvmName("NativeAdminApiKt")

package com.elvozo.app.nativeapp.admin

import java.net.URLEncoder
import org.json.JSONObject

internal fun JSONObject.str(key: String, fallback: String = "") = when {
    // Both a missing key and an explicit JSON null give the fallback.
    isNull(key) -> fallback
    else -> optString(key, fallback)
}

internal fun JSONObject.rows(key: String) = NativeAdminAccess.objects(optJSONArray(key))

/** The same reads in the plain form most screens call. */
@JvmName("strOf")
internal fun str(obj: JSONObject, key: String, fallback: String = "") = obj.str(key, fallback)

@JvmName("rowsOf")
internal fun rows(obj: JSONObject, key: String) = obj.rows(key)
/**
 * Uses form encoding, so a space becomes "+".
 */
internal fun query(value: String): String = URLEncoder.encode(value, "UTF-8")

@JvmName("queryOf")
internal fun String.query(): String = query(this)
