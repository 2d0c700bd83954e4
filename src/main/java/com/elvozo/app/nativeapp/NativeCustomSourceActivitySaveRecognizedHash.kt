/*
 * Builds a source-import body from the hash profile's fields and the recognized rows, zones and
 * structure. It reuses the schedule and name of targetExisting when present, then POSTs the body.
 * On success it returns the new lottery id as the activity result and finishes. The token guards
 * every step against a newer generation.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Intent
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun NativeCustomSourceActivity.saveRecognizedHash(
  profile: NativeCustomHashSource.Profile,
  data: JSONObject,
  token: Int
) {
  try {
    val existing = targetExisting
    val schedule = existing?.optJSONObject("source")?.optJSONObject("schedule")
    val body = NativeCustomHashSource.importFields(profile, historyPeriods, schedule)
      .put("url", sourceUrl)
      .put("rows", data.getJSONArray("rows"))
      .put("zones", data.getJSONArray("zones"))
      .put("structure", data.getString("structure"))
      .put("name", existing?.optString("name") ?: profile.suggestedName)
      .put("dataMode", "historical-research")
      .put("confirmed", true)
      .put("disclaimerAccepted", true)
    // lotteryId is sent only when targetExisting is set.
    targetExisting?.let { body.put("lotteryId", it.getLong("id")) }
    // Checked before and after the request, so a call superseded by a newer generation neither
    // sends nor applies its result.
    if (token != generation) return
    val response = api.request("/api/custom-lotteries/source-import", "POST", body)
    if (token != generation) return
    val payload = response.json as JSONObject
    // The response may wrap the lottery under data or return it at the top level.
    val data = payload.optJSONObject("data") ?: payload
    setResult(Activity.RESULT_OK, Intent().putExtra("lotteryId", data.getJSONObject("lottery").getLong("id")))
    finish()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    // Only the current generation resets the busy state and shows the message, with a fallback
    // when the exception has none.
    if (token == generation) {
      setBusy(false)
      status.text = e.message ?: "保存失败，请重试"
    }
  }
}
