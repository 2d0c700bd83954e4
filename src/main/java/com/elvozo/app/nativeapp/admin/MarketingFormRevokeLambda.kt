/*
 * Revokes one marketing grant by posting the form body to the revoke path under base, built from
 * the grant's id passed through query.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

// 撤销授权；提交到该授权的revoke端点。
internal class MarketingFormRevokeLambda(
  private val activity: NativeAdminActivity,
  private val base: String,
  private val grant: JSONObject,
) : suspend (JSONObject) -> Unit {
  override suspend fun invoke(body: JSONObject) { activity.api.call("$base/${query(grant.str("id"))}/revoke", "POST", body) }
}
