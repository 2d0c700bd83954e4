/*
 * Saves a previewed source by copying the rules JSON and adding the validated rows, the trimmed
 * name and optional source fields. When a hash profile is given, it validates the preview content
 * and merges the profile's import fields. The body is POSTed, and the returned lottery id becomes
 * the activity result. Unlike the hash-only save, it has no generation check. On failure it only
 * re-enables the save button and shows the exception message.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun NativeCustomSourceActivity.showPreviewSave(
  racing: Boolean,
  validated: JSONObject,
  rules: JSONObject,
  name: EditText,
  profile: NativeCustomHashSource.Profile?,
  save: Button
) {
  try {
    // Racing saves must hold a full source, and non-racing saves must not.
    if (racing) NativeRacingData.requireFullSource(validated)
    else require(!NativeRacingData.isFullSource(validated)) { "请从「赛车」入口导入完整名次。" }
    // Copied through toString so that the caller's rules object is not mutated.
    val body = JSONObject(rules.toString())
      .put("url", sourceUrl)
      .put("rows", validated.getJSONArray("rows"))
      .put("name", name.text.toString().trim())
      .put("dataMode", "historical-research")
      .put("confirmed", true)
      .put("disclaimerAccepted", true)
    if (sourceUrl.isNotBlank()) body.put("historyPeriods", historyPeriods)
    if (sourceLatestUrl.isNotBlank()) body.put("sourceLatestUrl", sourceLatestUrl)
    // sourceSchedule is sent for racing, or whenever a latest URL is set.
    if (racing || sourceLatestUrl.isNotBlank()) body.put("sourceSchedule", NativeRacingData.schedule(sourceSchedule))
    if (profile != null) {
      NativeCustomHashSource.validatePreview(content, profile)
      val existing = targetExisting
      val schedule = existing?.optJSONObject("source")?.optJSONObject("schedule")
      val fields = NativeCustomHashSource.importFields(profile, historyPeriods, schedule)
      // Profile fields are put last, so they overwrite any same-named keys from rules.
      fields.keys().forEach {
        body.put(it, fields.get(it))
      }
    }
    targetExisting?.let { body.put("lotteryId", it.getLong("id")) }
    val response = api.request("/api/custom-lotteries/source-import", "POST", body)
    val payload = response.json as JSONObject
    val data = payload.optJSONObject("data") ?: payload
    setResult(Activity.RESULT_OK, Intent().putExtra("lotteryId", data.getJSONObject("lottery").getLong("id")))
    finish()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    save.isEnabled = true
    status.text = e.message
  }
}
