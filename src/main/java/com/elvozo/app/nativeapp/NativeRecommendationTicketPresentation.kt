/*
 * The one-line ticket description of a recommendation row ("推荐号码：…"), from its selection rules
 * or, without rules, its numbers.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

object NativeRecommendationTicketPresentation {
    fun describe(row: JSONObject): String = "推荐号码：" + NativeRecommendationPresentation.selectionText(row)
}
