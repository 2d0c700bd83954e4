/*
 * Creates or edits an account from form fields: creation validates the username and password
 * before a POST, while editing PATCHes that user and then may post a growth-point adjustment.
 */
package com.elvozo.app.nativeapp.admin

import org.json.JSONObject

// 账号创建或编辑；创建时校验手机号与初始密码，编辑时按需调整成长积分。
internal class AccountFormSaveLambda(
  private val user: JSONObject?,
  private val activity: NativeAdminActivity,
) : suspend (JSONObject) -> Unit {
  override suspend fun invoke(body: JSONObject) {
    if (user == null && !Regex("""1[3-9][0-9]{9}""").matches(body.str("username"))) {
      throw IllegalArgumentException("请输入11位手机号")
    }
    // An empty password passes; only a non-empty one shorter than 10 characters is rejected.
    if (user == null && body.str("password").isNotEmpty() && body.str("password").length < 10) {
      throw IllegalArgumentException("初始密码至少10位")
    }
    NativeAdminUsers.rolePayload(body)
    activity.api.call(
      if (user == null) "/api/business/users" else "/api/business/users/${user.getLong("id")}",
      if (user == null) "POST" else "PATCH", body)
    val pointDelta = body.optLong("pointDelta")
    // Runs only after the user PATCH call returns; a missing pointDelta reads as 0 through
    // optLong, which skips the adjustment.
    if (user != null && pointDelta != 0L) {
      activity.api.call(
        "/api/business/growth-points/adjust", "POST",
        JSONObject().put("userId", user.getLong("id")).put("delta", pointDelta).put("reason", body.str("pointReason")),
      )
    }
  }
}
