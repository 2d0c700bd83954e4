/*
 * Reacts to a choice in the lottery spinner. The custom name field is shown only for "custom", and
 * "jc" and "custom" get a note asking for manual entry. Any other key makes the activity fetch
 * that key's schedule; the returned draw time is stored in the shared drawIso box and written onto
 * the draw button.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class LotterySelectionListener(
  private val lotteryValues: List<String>,
  private val customLotteryName: EditText,
  private val scheduleInfo: TextView,
  private val activity: NativeGroupBuyActivity,
  private val issue: EditText,
  private val drawIso: Ref.ObjectRef<String?>,
  private val drawButton: Ref.ObjectRef<Button?>,
) : AdapterView.OnItemSelectedListener {
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // A position past the end of lotteryValues falls back to "fc3d", which then takes the
    // schedule-fetch branch.
    val key = lotteryValues.getOrElse(position) { "fc3d" }
    customLotteryName.visibility = if (key == "custom") View.VISIBLE else View.GONE
    when (key) {
      "jc" -> {
        scheduleInfo.text = "竞彩需要手工填写期号和开奖时间。"
      }
      "custom" -> {
        scheduleInfo.text = "自定义彩种需要手工填写期号和开奖时间。"
      }
      else -> activity.fetchCreateSchedule(key, issue, scheduleInfo) { iso ->
        drawIso.element = iso
        // drawButton is assigned later by the form; using it before then is an error
        val button = drawButton.element ?: throw UninitializedPropertyAccessException("drawButton")
        // Runs after drawIso.element is set, so the stored value and the button label come from
        // the same iso string.
        button.text = "开奖时间 · ${activity.formatCreateDateTime(iso)}"
      }
    }
  }
  override fun onNothingSelected(parent: AdapterView<*>?) {}
}
