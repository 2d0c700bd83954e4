/*
 * Runs the suspend save callback on values; its exceptions reach the caller.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

internal suspend fun runEditSave(values:JSONObject,save:suspend (JSONObject)->Unit) = save(values)
