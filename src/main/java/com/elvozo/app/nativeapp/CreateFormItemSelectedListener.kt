/*
 * Handles lottery selection in the create form. The first call comes from restoring the initial
 * draft and keeps that draft's cutoff and draw dates. Each later selection ends the task session,
 * empties the issue and dates, and, for standard lotteries, fetches a schedule plan to fill them
 * in. State is shared with the text watcher through Ref holders: settingIssue marks programmatic
 * issue edits, automaticIssue records the issue the plan supplied, and scheduleLoading flags a
 * pending fetch.
 */
package com.elvozo.app.nativeapp

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject

class CreateFormItemSelectedListener internal constructor(
    private val initialDraftApplied: kotlin.jvm.internal.Ref.BooleanRef,
    private val automaticIssue: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val scheduleLoading: kotlin.jvm.internal.Ref.BooleanRef,
    private val initialDraft: JSONObject?,
    private val feedback: TextView,
    private val activity: NativeGroupBuyActivity,
    private val settingIssue: kotlin.jvm.internal.Ref.BooleanRef,
    private val issue: EditText,
    private val cutoffIso: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val drawIso: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val lotteryValues: List<String>,
    private val cutoff: kotlin.jvm.internal.Ref.ObjectRef<Button>,
    private val draw: kotlin.jvm.internal.Ref.ObjectRef<Button>,
    private val errors: NativeFormErrors,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The first selection comes from applying the initial draft, so keep its dates.
        if (!initialDraftApplied.element) {
            initialDraftApplied.element = true
            automaticIssue.element = ""
            scheduleLoading.element = false
            // Blank or absent draft values leave the current date holders unchanged.
            initialDraft?.optString("cutoffAt")?.takeIf(String::isNotBlank)?.let { cutoffIso.element = it }
            initialDraft?.optString("drawAt")?.takeIf(String::isNotBlank)?.let { drawIso.element = it }
            openCreateFormUpdateDates(
                cutoff,
                cutoffIso,
                activity,
                draw,
                drawIso,
                errors,
            )
            feedback.text = "AI草稿已填入，请核对后提交"
            return
        }
        activity.taskSession.cancel()
        automaticIssue.element = ""
        // The flag brackets setText so the watcher does not treat this clearing as a manual edit.
        settingIssue.element = true
        issue.setText("")
        settingIssue.element = false
        cutoffIso.element = ""
        drawIso.element = ""
        openCreateFormUpdateDates(
            cutoff,
            cutoffIso,
            activity,
            draw,
            drawIso,
            errors,
        )
        // Only standard lotteries have a schedule to fetch. For any other lottery, scheduleLoading
        // stays false and the dates stay empty.
        scheduleLoading.element = NativeGroupBuySchedule.isStandard(lotteryValues[position])
        if (!scheduleLoading.element) return
        activity.fetchCreateSchedule(
            lotteryValues[position],
            { plan ->
                if (activity.createMode && issue.isAttachedToWindow) {
                    // An issue the user typed wins over the plan. For example, if the user typed
                    // "X" while the plan says "Y", only a warning is shown and no dates are
                    // filled. An empty field, or one already matching the plan, accepts the plan.
                    if (issue.text.isNotBlank() && issue.text.toString() != plan.issue) {
                        scheduleLoading.element = false
                        feedback.text = "请核对手填期号对应的截止和开奖时间"
                    } else {
                        settingIssue.element = true
                        issue.setText(plan.issue)
                        settingIssue.element = false
                        // Remembering the plan's issue lets the watcher notice a later manual edit
                        // that would invalidate these dates.
                        automaticIssue.element = plan.issue
                        cutoffIso.element = plan.cutoff.toString()
                        drawIso.element = plan.draw.toString()
                        scheduleLoading.element = false
                        feedback.text = ""
                        openCreateFormUpdateDates(
                            cutoff,
                            cutoffIso,
                            activity,
                            draw,
                            drawIso,
                            errors,
                        )
                    }
                }
            },
            { message ->
                scheduleLoading.element = false
                // On a fetch failure, the loading flag is cleared and the error message is shown,
                // leaving the issue and dates empty.
                feedback.text = message
            },
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
