/*
 * Returns the API's getSocial JSON as is, with no processing in between.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

internal suspend fun NativeGroupDetailActivity.fetchSocial(): JSONObject {
    return graph.api.getSocial()
}
