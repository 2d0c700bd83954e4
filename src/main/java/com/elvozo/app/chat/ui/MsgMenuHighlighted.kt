/*
 * Loads highlights for a given message id in this conversation.
 */
package com.elvozo.app.chat.ui

import org.json.JSONObject

private fun ChatActivity.msgMenuHighlighted(): suspend (Long) -> JSONObject = { mid -> graph.api.getHighlights(cid, mid, 50) }
