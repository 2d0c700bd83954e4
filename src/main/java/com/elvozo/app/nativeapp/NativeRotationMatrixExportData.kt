/*
 * Builds plain-text ticket listings from JSON arrays of generated tickets, for export and for
 * on-screen display. ticketLines flattens the array into formatted lines, and fullText and
 * displayText then place those lines under a shared summary of count, amount and source label.
 */
package com.elvozo.app.nativeapp

import org.json.JSONArray

object NativeRotationMatrixExportData {
    /**
     * A null array yields no lines, and entries that format to blank text are dropped.
     */
    fun ticketLines(array: JSONArray?): List<String> = array
        ?.let { source -> (0 until source.length()).map { index -> formatTicket(source.opt(index)) } }
        ?.filter { it.isNotBlank() }
        ?: emptyList()

    fun ticketText(lines: List<String>): String = lines.joinToString("\n")

    fun fullText(
        gameName: String,
        count: Long,
        amount: Long,
        source: String,
        lines: List<String>
    ): String =
        "示例应用 · ${gameName}旋转矩阵\n${summary(count, amount, source)}\n\n${ticketText(lines)}"

    fun displayText(
        count: Long,
        amount: Long,
        source: String,
        lines: List<String>,
        maxLines: Int = 120
    ): String {
        val shown = lines.take(maxLines)
        // With 150 lines and the default limit, 120 are shown and the note reports 30 omitted.
        val omitted = if (lines.size > shown.size) {
            "\n…已省略${lines.size - shown.size}注，仅展示前${shown.size}注"
        } else {
            ""
        }
        return "验证通过 · ${NativeRotationMatrixData.formatCount(count.toString())}注 · ¥${NativeRotationMatrixData.formatCount(amount.toString())} · ${sourceLabel(source)}\n" +
            "${shown.joinToString("\n")}$omitted"
    }

    private fun summary(count: Long, amount: Long, source: String): String =
        "验证通过 · ${NativeRotationMatrixData.formatCount(count.toString())}注 · ¥${NativeRotationMatrixData.formatCount(amount.toString())} · ${sourceLabel(source)}"

    /**
     * Any source other than "full" is labelled as a rotation matrix.
     */
    private fun sourceLabel(source: String): String = when (source) {
        "full" -> "全组合"
        else -> "旋转矩阵"
    }

    private fun formatTicket(value: Any?): String {
        // A non-array entry is printed as its own text, and null becomes empty.
        val array = value as? JSONArray ?: return value?.toString().orEmpty()
        if (array.length() == 0) return ""
        // Nested arrays hold one number group per zone
        if (array.opt(0) is JSONArray) {
            // For [[3,1,2],[7]] this yields "01 02 03 + 07".
            return (0 until array.length()).joinToString(" + ") { index ->
                NativeRotationMatrixData.formatNumbers(jsonInts(array.optJSONArray(index)))
            }
        }
        return NativeRotationMatrixData.formatNumbers(jsonInts(array))
    }

    /**
     * optInt gives 0 for non-numeric entries, and the positive filter removes them along with real
     * zeros.
     */
    private fun jsonInts(array: JSONArray?): List<Int> = array
        ?.let { source -> (0 until source.length()).map { index -> source.optInt(index) } }
        ?.filter { it > 0 }
        ?: emptyList()
}
