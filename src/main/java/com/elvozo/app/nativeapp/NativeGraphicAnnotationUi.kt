/*
 * Builds the chart annotation dialogs: a tool picker that sets the graphic's drawing mode, and a
 * style editor that changes the style used for new marks. Every dialog is opened through the
 * injected show callback, which passes a content box and the dialog to the builder. Each style
 * picker writes a copied style back to the graphic, fires onStateChanged, closes itself and
 * reopens styles() so the option labels show the new values.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.app.Dialog
import android.text.InputType
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout

internal class NativeGraphicAnnotationUi(
    private val activity: Activity,
    private val graphic: NativeDesktopGraphicView,
    private val show: (String, (LinearLayout, Dialog) -> Unit) -> Unit
) {
    private val palette = NativeChartPalette()
    /**
     * Adapts the shared settings option to a plain no-argument action, so nested dialogs can reuse
     * it with their own box.
     */
    private fun option(box: LinearLayout, text: String, action: () -> Unit) {
        NativeChartSettingsUi.option(box, palette, text) { action() }
    }
    fun tools() = show("划线工具") { box, dialog ->
        NativeChartSettingsUi.label(box, palette, "浏览模式单指移动，标注模式单指画图；双指缩放。")
        // Lays tools out three to a row, with each tool at weight 1; with seven types the rows
        // hold 3, 3 and 1, and the lone tool fills its row.
        NativeDesktopTrendMark.types.chunked(3).forEach { row ->
            LinearLayout(activity).apply {
                row.forEach { (type, name) ->
                    addView(NativeChartSettingsUi.tool(activity, palette, type, name, graphic.drawingMode == type) {
                        // The text tool first asks for the label text in a nested dialog, and its
                        // mode is only set once non-blank text has been entered.
                        if (type == "text") show("标注文字") { inner, d ->
                            val text = EditText(activity).apply { setText(graphic.drawingText); hint = "输入标注文字" }
                            inner.addView(text)
                            option(inner, "开始标注") {
                                if (text.text.isBlank()) text.error = "请输入文字"
                                else { graphic.drawingText = text.text.toString(); graphic.drawingMode = type; d.dismiss() }
                            }
                        } else { graphic.drawingMode = type; dialog.dismiss() }
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }
            }.also(box::addView)
        }
    }
    fun styles(): Unit = show("标注样式") { box, _ ->
        val style = graphic.drawingStyle
        box.addView(NativeChartStylePreview(activity, style, palette))
        NativeChartSettingsUi.label(box, palette, "样式用于新标注，已画标注保留原样式")
        // Copies from graphic.drawingStyle, not the captured style, so a change made since this
        // dialog opened is kept.
        option(box, "线色：${style.lineColor}") { pickColor("线色", style.lineColor) { graphic.drawingStyle = graphic.drawingStyle.copy(lineColor = it) } }
        option(box, "字色：${style.textColor}") { pickColor("字色", style.textColor) { graphic.drawingStyle = graphic.drawingStyle.copy(textColor = it) } }
        option(box, "线宽：${style.width}") { pickChoice("线宽", listOf(1, 2, 3, 5).map { it to it.toString() }) { graphic.drawingStyle = graphic.drawingStyle.copy(width = it) } }
        // The current font must appear in the fonts list, since first throws when nothing matches.
        option(box, "字体：${NativeDesktopTrendStyle.fonts.first { it.first == style.font }.second}") {
            pickChoice("字体", NativeDesktopTrendStyle.fonts) { graphic.drawingStyle = graphic.drawingStyle.copy(font = it) }
        }
        option(box, "字号：${style.size}") {
            show("字号（10–120）") { inner, d ->
                val text = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(style.size.toString()) }
                inner.addView(text)
                option(inner, "应用") {
                    // Input "abc" gives null and "130" fails the range, so both show the error;
                    // "24" is applied.
                    text.text.toString().toIntOrNull()
                        ?.takeIf { it in 10..120 }
                        ?.let { graphic.drawingStyle = graphic.drawingStyle.copy(size = it); graphic.onStateChanged?.invoke(); d.dismiss(); styles() }
                        ?: run { text.error = "请输入10–120" }
                }
            }
        }
    }
    /**
     * Offers preset colours plus a free-entry field that starts with the current colour.
     */
    private fun pickColor(title: String, first: String, apply: (String) -> Unit): Unit = show(title) { inner, dialog ->
        listOf("#BA3248" to "玫红", "#F44336" to "红色", "#2196F3" to "蓝色", "#0F403C" to "深绿", "#FF9800" to "橙色", "#8066B2" to "紫色", "#000000" to "黑色", "#FFFFFF" to "白色").forEach { (c, n) ->
            option(inner, "$n · $c") { apply(c); graphic.onStateChanged?.invoke(); dialog.dismiss(); styles() }
        }
        val text = EditText(activity).apply { setText(first); hint = "#RRGGBB" }
        inner.addView(text)
        option(inner, "应用自定义颜色") {
            // Trims the input, then needs a full match of # and six hex digits: " #a1b2c3 "
            // passes, "#abc" fails.
            text.text.toString().trim().takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
                ?.let { apply(it); graphic.onStateChanged?.invoke(); dialog.dismiss(); styles() }
                ?: run { text.error = "请输入#加6位十六进制颜色" }
        }
    }
    /**
     * Lists each value by its display name and applies the chosen value; the numeric line widths
     * use this path too.
     */
    private fun <T> pickChoice(title: String, choices: List<Pair<T, String>>, apply: (T) -> Unit): Unit = show(title) { inner, dialog ->
        choices.forEach { (value: T, name) -> option(inner, name) { apply(value); graphic.onStateChanged?.invoke(); dialog.dismiss(); styles() } }
    }
}
