/*
 * PATCHes one operating identity, addressed by the numeric id read from the identity object, with
 * the form body unchanged.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

// 编辑指定的经营身份。
internal class OperatingIdentityUpdateLambda(
  private val activity: NativeAdminActivity,
  private val base: String,
  private val identity: JSONObject,
) : suspend (JSONObject) -> Unit {
  override suspend fun invoke(body: JSONObject) { activity.api.call("$base/operating-identities/${identity.getLong("id")}", "PATCH", body) }
}
