/*
 * A suspend JSON consumer that returns immediately and ignores its argument.
 */
package com.elvozo.app.chat.ai

import org.json.JSONObject

internal suspend fun acceptJson(json: JSONObject): Unit = Unit
