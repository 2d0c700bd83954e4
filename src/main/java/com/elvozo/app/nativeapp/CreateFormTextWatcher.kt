/*
 * Watches the create form's issue field and undoes schedule-derived values once the user
 * overwrites a filled-in issue. It shares Ref holders with the item-selected listener, which
 * raises settingIssue around its own setText calls so those edits are ignored here. Clearing the
 * holders and refreshing the date buttons keeps cutoff and draw consistent with the issue.
 */
package com.elvozo.app.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class CreateFormTextWatcher(
    private val settingIssue: kotlin.jvm.internal.Ref.BooleanRef,
    private val automaticIssue: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val cutoffIso: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val drawIso: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val cutoff: kotlin.jvm.internal.Ref.ObjectRef<Button>,
    private val activity: NativeGroupBuyActivity,
    private val draw: kotlin.jvm.internal.Ref.ObjectRef<Button>,
    private val errors: NativeFormErrors,
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

    // A manual edit of an automatically filled issue drops the dates derived from it.
    override fun afterTextChanged(value: Editable?) {
        // Example: the schedule filled "A" and the user types "AB", so the issue and both dates
        // are cleared. After that, automaticIssue is blank, so later edits skip this branch until
        // a new plan is applied.
        if (
            !settingIssue.element &&
            automaticIssue.element.isNotBlank() &&
            value.toString() != automaticIssue.element
        ) {
            automaticIssue.element = ""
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
        }
    }
}
