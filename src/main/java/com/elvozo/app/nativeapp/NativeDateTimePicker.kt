/*
 * Adds a labelled date-time field to a layout, made of a title, a button showing the current value
 * and a clear button, and returns the NativeDateTimeValue that the buttons change, so callers read
 * the chosen value from it later. Tapping the button opens a date dialog, then a time dialog, both
 * seeded with the current value or the present time. Clearing empties the value, and the button
 * text is refreshed after every change.
 */
package com.elvozo.app.nativeapp

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

internal object NativeDateTimePicker {
    fun add(
        context: Context,
        parent: LinearLayout,
        title: String,
        initial: String,
        empty: String,
    ): NativeDateTimeValue {
        // The constructor throws on a malformed initial string, so add fails before any view is
        // added.
        val value = NativeDateTimeValue(initial)
        parent.addView(TextView(context).apply {
            text = title
            textSize = 16f
            setPadding(0, context.dp(10), 0, context.dp(2))
        })
        val actionRow = LinearLayout(context)
        val button = Button(context).apply {
            text = value.display(empty)
            textSize = 16f
            minimumHeight = context.dp(48)
            isAllCaps = false
            contentDescription = "选择$title"
        }
        val clear = Button(context).apply {
            text = "清除"
            textSize = 16f
            minimumHeight = context.dp(48)
            isAllCaps = false
            contentDescription = "清除$title"
        }
        // Date first, then time; the value is only updated once both are picked.
        button.setOnClickListener {
            val current = value.local() ?: LocalDateTime.now()
            // DatePickerDialog months are zero-based, so March is passed as 2 and comes back as 2,
            // which becomes 3 for LocalDate.of.
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    TimePickerDialog(
                        context,
                        { _, hour, minute ->
                            value.select(LocalDate.of(year, month + 1, day), LocalTime.of(hour, minute))
                            button.text = value.display(empty)
                        },
                        current.hour,
                        current.minute,
                        true,
                    ).apply {
                        setTitle("选择${title}的时分")
                        show()
                    }
                },
                current.year,
                current.monthValue - 1,
                current.dayOfMonth,
            ).apply {
                setTitle("选择${title}的日期")
                show()
            }
        }
        clear.setOnClickListener {
            value.clear()
            button.text = value.display(empty)
        }
        // Weight 1 with zero width lets the pick button take all the width left beside the fixed
        // 72dp clear button.
        actionRow.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        actionRow.addView(clear, LinearLayout.LayoutParams(context.dp(72), LinearLayout.LayoutParams.WRAP_CONTENT))
        parent.addView(actionRow)
        return value
    }

    /**
     * The product is truncated, e.g. 48 at density 2.75 gives 132 pixels.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
