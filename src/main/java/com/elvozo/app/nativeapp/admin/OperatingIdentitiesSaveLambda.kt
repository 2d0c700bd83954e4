/*
 * Sends the whole operating-identities form body as a PATCH to the operating-identities path under
 * base.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

// 提交经营身份设置。
internal class OperatingIdentitiesSaveLambda(
  private val activity: NativeAdminActivity,
  private val base: String,
) : suspend (JSONObject) -> Unit {
  override suspend fun invoke(body: JSONObject) { activity.api.call("$base/operating-identities", "PATCH", body) }
}
