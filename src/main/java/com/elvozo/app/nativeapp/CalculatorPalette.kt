/*
 * Assigns colors to each calculator UI role, either following the current AppTheme or fixed. Each
 * CalculatorSwatch carries four colors, read here as top, bottom, line and ink. Most swatches are
 * built from lambdas that call the colors function when they run. Those lambdas pick from
 * AppPalette entries, or choose between a light and a dark literal pair through role. Plain Int
 * getters re-read colors() on every access. The swatch(...) literals, and copies of them, never
 * change with mode. sectionHeading and actionKey turn label text into a color or swatch, with a
 * fallback for unmatched labels.
 */
package com.elvozo.app.nativeapp

import com.elvozo.app.theme.AppPalette
import com.elvozo.app.theme.AppTheme

/**
 * Theme-local color decisions for the calculator.
 */
class CalculatorPalette(
    private val colors: () -> AppPalette = { calculatorColors(AppTheme.current) },
) {
    // A getter, so it calls colors() each time it is read instead of keeping the value from
    // construction.
    val canvas: Int get() = colors().page
    // header, panel and deepPanel are separate swatches with identical content: panel fill for top
    // and bottom, border line, text ink.
    val header: CalculatorSwatch = neutral { colors().panel }
    val panel: CalculatorSwatch = neutral { colors().panel }
    // Every role pair lists the light swatch first and the dark one second. Each value is four hex
    // strings in top, bottom, line, ink order.
    val lottery: CalculatorSwatch = role(
        swatch("E5EFFF", "D4E5FF", "779DD7", "164C99"),
        swatch("243B60", "1D3152", "668FC6", "D8E9FF"),
    )
    val lotterySelected: CalculatorSwatch = role(
        swatch("2469C9", "164C99", "10396F", "FFFFFF"),
        swatch("7CB5FF", "5E9DEC", "A6CFFF", "0A254A"),
    )
    val lotteryPopup: CalculatorSwatch = role(
        swatch("F3E8FF", "F3E8FF", "9B6BD3", "4C1D75"),
        swatch("291C3D", "291C3D", "9F7ACA", "F3E8FF"),
    )
    val lotteryOption: CalculatorSwatch = role(
        swatch("E9D5FF", "D8B4FE", "9B6BD3", "4C1D75"),
        swatch("4C2D6B", "3B2258", "A780CF", "F3E8FF"),
    )
    val lotteryOptionSelected: CalculatorSwatch = role(
        swatch("7C3AED", "6D28D9", "4C1D95", "FFFFFF"),
        swatch("D8C5FF", "C4B5FD", "A78BFA", "2E1065"),
    )
    val conditionPopup: CalculatorSwatch = role(
        swatch("D9E2D3", "D9E2D3", "627D54", "293F23"),
        swatch("233C36", "233C36", "72C7D7", "E8FAFF"),
    )
    val conditionOption: CalculatorSwatch = role(
        swatch("EEE3CA", "DDCB9E", "9B7A37", "513C13"),
        swatch("344F68", "20364D", "7BACC8", "F2FAFF"),
    )
    val conditionOptionSelected: CalculatorSwatch = role(
        swatch("2C7957", "246B4D", "16472F", "F6FFF8"),
        swatch("9AF4DB", "47BB9A", "C0FFF0", "083E32"),
    )
    val seriesPopup: CalculatorSwatch = role(
        swatch("EBF6F6", "E4F3EE", "80B4AE", "204E50"),
        swatch("3A5556", "344E4A", "90BEB4", "F0FAF8"),
    )
    val seriesOption: CalculatorSwatch = role(
        swatch("DDEFF4", "C6E6DE", "80AFA8", "234E50"),
        swatch("BDD9E0", "A4CEC2", "80AAA2", "173F40"),
    )
    val seriesOptionSelected: CalculatorSwatch = role(
        swatch("9BCDD4", "7EBBAD", "2D6C69", "113F42"),
        swatch("7DB6C4", "5B9C91", "B0D3C8", "0E3135"),
    )
    val redBall: CalculatorSwatch = role(
        swatch("FCE6EB", "FCE6EB", "CC5068", "A62E49"),
        swatch("4B2534", "4B2534", "DE7891", "FFE4EC"),
    )
    val redBallSelected: CalculatorSwatch = role(
        swatch("B72C4B", "B72C4B", "6B1027", "FFFFFF"),
        swatch("F29AB3", "F29AB3", "FFD3DF", "491025"),
    )
    val selector: CalculatorSwatch = role(
        swatch("FFF5DC", "F8E6BB", "D7B46C", "684A13"),
        swatch("493C25", "3C311F", "A9884A", "F7DDA4"),
    )
    val key: CalculatorSwatch = role(
        swatch("FFFFFF", "F1F4F8", "515C74", "364152"),
        swatch("303D4A", "26323F", "8494AA", "F1F6FE"),
    )
    val selected: CalculatorSwatch = role(
        swatch("D5EBFF", "A2D1FA", "135EAA", "123D6A"),
        swatch("2662A4", "204C85", "9AD0FF", "FFFFFF"),
    )
    val clearAction: CalculatorSwatch = role(
        swatch("FFD655", "FFC02A", "9A6200", "422902"),
        swatch("F1C653", "DEA424", "FFC94B", "362201"),
    )
    val copyAction: CalculatorSwatch = role(
        swatch("21864A", "176437", "104D28", "FFFFFF"),
        swatch("27834E", "18643A", "76D79C", "FFFFFF"),
    )
    val baseAction: CalculatorSwatch = role(
        swatch("FFFFFF", "EAFBFC", "137F8C", "126673"),
        swatch("304A50", "22383E", "68C2CE", "B9F4FA"),
    )
    val baseActionExpanded: CalculatorSwatch = role(
        swatch("C9F3F6", "9BDEE5", "127382", "084E57"),
        swatch("2E605E", "224D4D", "80DCD9", "DBFFFD"),
    )
    val chartAction: CalculatorSwatch = role(
        swatch("FFFFFF", "EAF7EE", "267646", "16613A"),
        swatch("324C3F", "233C31", "82C79C", "CCF8DC"),
    )
    val removeAction: CalculatorSwatch = role(
        swatch("D92F43", "B92336", "891B29", "FFFFFF"),
        swatch("C8394B", "A92338", "FFA2AF", "FFFFFF"),
    )
    val calculateAction: CalculatorSwatch = role(
        swatch("066FCB", "0759AD", "06437C", "FFFFFF"),
        swatch("296EC0", "1A53A0", "8AC4FF", "FFFFFF"),
    )
    // Top, bottom and line all use primary, and only the ink uses onPrimary.
    val primary: CalculatorSwatch = CalculatorSwatch {
        intArrayOf(colors().primary, colors().primary, colors().primary, colors().onPrimary)
    }
    val deepPanel: CalculatorSwatch = neutral { colors().panel }
    // Both getters return the same key instance, so they change together with key.
    val deepKey: CalculatorSwatch get() = key
    val digitKey: CalculatorSwatch get() = key
    // add and expanded are distinct objects built by active(), yet they produce the same colors.
    val add: CalculatorSwatch = active()
    // Both fill entries use dangerWash, and both line and ink use danger.
    val exclude: CalculatorSwatch = CalculatorSwatch {
        intArrayOf(colors().dangerWash, colors().dangerWash, colors().danger, colors().danger)
    }
    val expanded: CalculatorSwatch = active()
    val input: CalculatorSwatch = role(
        swatch("FFFFFF", "FFFFFF", "66849E", "172E43"),
        swatch("4B6074", "4B6074", "A8CBE8", "FFFFFF"),
    )
    // This swatch is a fixed literal, so it stays the same in dark mode. The two copies below keep
    // its top and bottom and replace only line and ink.
    val digitResultAction: CalculatorSwatch = swatch("FFFFFF", "FFFFFF", "515C74", "364152")
    val digitResultChart: CalculatorSwatch = digitResultAction.copy(
        line = rgb("2766AC"),
        ink = rgb("174A80"),
    )
    val digitResultDisabled: CalculatorSwatch = digitResultAction.copy(
        line = rgb("8A97A9"),
        ink = rgb("5D6675"),
    )
    val searchPanel: CalculatorSwatch = swatch("687C95", "687C95", "29394E", "080A0E")
    // This is an alias of searchPanel, not a copy, so the search copies below all derive from the
    // same four values.
    val searchInput: CalculatorSwatch = searchPanel
    val searchMuted: CalculatorSwatch = searchInput.copy(ink = rgb("080D15"))
    val searchError: CalculatorSwatch = searchInput.copy(ink = rgb("1B050D"))
    val searchKey: CalculatorSwatch = swatch("F5EEFC", "EDE1F7", "8264A3", "3B2B50")
    val searchSelected: CalculatorSwatch = searchKey.copy(
        line = rgb("49316A"),
        ink = rgb("2F1948"),
    )
    val searchDisabled: CalculatorSwatch = searchKey.copy(
        line = rgb("967BAC"),
        ink = rgb("61516E"),
    )
    // muted and deepMuted both read the muted entry, with no dark-specific variant.
    val muted: Int get() = colors().muted
    val deepMuted: Int get() = colors().muted
    val condition: CalculatorSwatch = neutral { colors().field }
    val headingAccent: Int get() = colors().accent
    val errorInk: Int get() = colors().danger
    val disabled: CalculatorSwatch = CalculatorSwatch {
        intArrayOf(colors().disabled, colors().disabled, colors().border, colors().muted)
    }

    // Matches only exact label strings and reads the dark flag once per call. Any other label,
    // including one with extra whitespace, falls back to headingAccent, which is colors().accent.
    fun sectionHeading(label: String): Int {
        val deep = colors().mode.isDark
        return when (label) {
            "选择形态" -> rgb(if (deep) "FF9DAA" else "B2253D")
            "选择次数" -> rgb(if (deep) "9AD0FF" else "155DA5")
            "选择位置" -> rgb(if (deep) "FFDB70" else "8D6200")
            "选择系列" -> rgb(if (deep) "91E3AF" else "14763E")
            "选择值" -> rgb(if (deep) "9AD0FF" else "155DA5")
            else -> headingAccent
        }
    }

    // The branches run top to bottom and the first match wins. So "添加排除条件" hits the exact
    // removeAction check before the "添加" prefix rule and never reaches calculateAction.
    // primaryAction is only consulted after all label rules: "清空…" with primaryAction true still
    // gets clearAction. expandedBase matters only for the exact label "大底".
    fun actionKey(
        label: String,
        primaryAction: Boolean,
        expandedBase: Boolean = false,
    ): CalculatorSwatch = when {
        label.startsWith("清空") -> clearAction
        label.startsWith("复制") -> copyAction
        label == "大底" -> if (expandedBase) baseActionExpanded else baseAction
        label == "图表" || label == "打开图表" -> chartAction
        label == "排除" || label == "添加排除条件" -> removeAction
        label.startsWith("添加") || label.startsWith("计算") || primaryAction -> calculateAction
        else -> key
    }

    // fill is called twice per evaluation, once for top and once for bottom, so both come from the
    // same palette field.
    private fun neutral(fill: () -> Int): CalculatorSwatch = CalculatorSwatch {
        intArrayOf(fill(), fill(), colors().border, colors().text)
    }

    private fun active(): CalculatorSwatch = CalculatorSwatch {
        intArrayOf(colors().wash, colors().wash, colors().accent, colors().accent)
    }

    // The light or dark pick happens inside the lambda, not here. It is therefore made each time
    // the swatch computes its colors, and the result follows whatever mode colors() reports at
    // that moment.
    private fun role(light: CalculatorSwatch, dark: CalculatorSwatch): CalculatorSwatch =
        CalculatorSwatch {
            val swatch = if (colors().mode.isDark) dark else light
            intArrayOf(swatch.top, swatch.bottom, swatch.line, swatch.ink)
        }
}
