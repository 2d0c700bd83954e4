/*
 * A screen where the user picks a lottery game and one of its number zones, enters one group of
 * numbers per line, picks a set operation and sees the combined result. `onCreate` resolves the
 * starting game from the launch intent, then `buildUi` builds every view in code and wires the
 * listeners. Choosing a game refills the zone spinner from `NativeNumberSetData.zonesForGame`.
 * `calculate` passes the raw text, the chosen zone and the operation to
 * `NativeNumberSetData.calculate`, then shows the numbers or an error, plus any ignored lines. All
 * handlers share `selectedGame` and `selectedOperation` and the view fields assigned inside
 * `buildUi`, so those handlers only work after `buildUi` has run.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.WindowInsets
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.elvozo.app.R
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appHintColor
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor

class NativeNumberSetActivity : Activity() {

    companion object {
        private const val EXTRA_GAME = "native_number_set_game"
        /**
         * The calculate button is not kept in a field, so `refreshOperationButtons` finds it again
         * by this tag.
         */
        private const val ACTION_BUTTON_TAG = "native_number_set_calculate"
        /**
         * List order is the game spinner's order: the listener maps a spinner position straight
         * back to an index here. The first entry is the fallback game.
         */
        private val GAME_OPTIONS = listOf(
            NativeToolGame("fc3d", "福彩3D"),
            NativeToolGame("pl3", "排列3"),
            NativeToolGame("pl5", "排列5"),
            NativeToolGame("kl8", "快乐8"),
            NativeToolGame("ssq", "双色球"),
            NativeToolGame("dlt", "大乐透")
        )

        /**
         * A null or blank game adds no extra, so the screen opens on the first option.
         */
        fun intent(context: Context, game: String? = null): Intent {
            return Intent(context, NativeNumberSetActivity::class.java).apply {
                if (!game.isNullOrBlank()) putExtra(EXTRA_GAME, game)
            }
        }
    }

    /**
     * This initial value is replaced in `onCreate` before any view reads it.
     */
    private var selectedGame = "fc3d"
    private var selectedOperation = NativeNumberSetOperation.INTERSECTION
    private lateinit var gameSpinner: Spinner
    private lateinit var zoneSpinner: Spinner
    private lateinit var groupsInput: EditText
    private lateinit var output: TextView
    private lateinit var invalidOutput: TextView
    /**
     * One button per `NativeNumberSetOperation` value, built in `buildUi`, so this must not be
     * read before then.
     */
    private lateinit var operationButtons: Map<NativeNumberSetOperation, Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank extra becomes the first key, for example "fc3d".
        selectedGame = intent.getStringExtra(EXTRA_GAME).orEmpty().ifBlank { GAME_OPTIONS.first().key }
        // A key that is not in `GAME_OPTIONS`, for example "abc", is also reset to the first key.
        // This makes the `indexOfFirst` lookup in `buildUi` always find a match.
        if (GAME_OPTIONS.none { it.key == selectedGame }) selectedGame = GAME_OPTIONS.first().key
        buildUi()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            appBackgroundColor { AppColors.page }
        }
        val header = FrameLayout(this).apply {
            appBackgroundColor { AppColors.panel }
            elevation = dp(2).toFloat()
        }
        val backButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_chat_back)
            appImageTint { AppTheme.colors(context).text }
            appBackgroundColor { android.graphics.Color.TRANSPARENT }
            contentDescription = "返回"
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { finish() }
        }
        // The back button is 48dp wide. The title below uses 48dp margins on both sides, so it
        // stays centered across the full header.
        header.addView(backButton, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.CENTER_VERTICAL or Gravity.START))
        header.addView(TextView(this).apply {
            text = "号码解析与集合"
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            appTextColor { AppColors.text }
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(52)).apply {
            leftMargin = dp(48)
            rightMargin = dp(48)
        })
        root.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))

        val scroll = ScrollView(this).apply {
            addView(LinearLayout(this@NativeNumberSetActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(24))
                addView(TextView(this@NativeNumberSetActivity).apply {
                    text = "每行一组号码；解析规则与 H5 保持一致，范围外号码会使该行无效。"
                    textSize = 14f
                    appTextColor { AppColors.muted }
                    setPadding(0, 0, 0, dp(12))
                })
                addView(fieldLabel("彩种"))
                // Created inside this block, but its listener and real adapter are attached only
                // after `setContentView`, further down in `buildUi`.
                gameSpinner = spinner()
                addView(gameSpinner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)).apply {
                    bottomMargin = dp(8)
                })
                addView(fieldLabel("号码分区"))
                zoneSpinner = spinner()
                addView(zoneSpinner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)).apply {
                    bottomMargin = dp(10)
                })
                groupsInput = EditText(this@NativeNumberSetActivity).apply {
                    setText("01 02 03\n02 03 04\n03 04 05")
                    textSize = 16f
                    appTextColor { AppColors.text }
                    appHintColor { Color.rgb(149, 163, 159) }
                    hint = "第一组：01 02 03\n第二组：02 03 04"
                    gravity = Gravity.TOP or Gravity.START
                    minLines = 6
                    maxLines = 10
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    appBackgroundColor { AppColors.panel }
                }
                addView(groupsInput, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(150)).apply {
                    bottomMargin = dp(10)
                })
                addView(LinearLayout(this@NativeNumberSetActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // `associateWith` walks the enum values in order, so the buttons appear in the
                    // row in enum order, and the map keeps the same order for
                    // `refreshOperationButtons`.
                    operationButtons = NativeNumberSetOperation.values().associateWith { operation ->
                        Button(this@NativeNumberSetActivity).apply {
                            appControlTheme()
                            text = operation.label
                            setOnClickListener {
                                selectedOperation = operation
                                refreshOperationButtons()
                            }
                            minHeight = dp(42)
                            setPadding(dp(2), 0, dp(2), 0)
                            // Inside `Button.apply`, `addView` resolves to the enclosing row
                            // `LinearLayout`, adding this button to the row. Width 0 with weight 1
                            // gives every button an equal share.
                            addView(this, LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginEnd = dp(4) })
                        }
                    }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply {
                    bottomMargin = dp(4)
                })
                addView(Button(this@NativeNumberSetActivity).apply {
                    appControlTheme()
                    // This label reflects the operation at build time. Later changes go through
                    // `refreshOperationButtons`.
                    text = "计算 ${selectedOperation.label}"
                    tag = ACTION_BUTTON_TAG
                    setOnClickListener { calculate() }
                    minHeight = dp(46)
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { bottomMargin = dp(12) })
                // Stays hidden until a calculation reports invalid lines.
                invalidOutput = TextView(this@NativeNumberSetActivity).apply {
                    appTextColor { Color.rgb(159, 83, 35) }
                    textSize = 13f
                    visibility = android.view.View.GONE
                    setPadding(0, 0, 0, dp(8))
                }
                addView(invalidOutput)
                output = TextView(this@NativeNumberSetActivity).apply {
                    text = "输入至少两组有效号码后计算"
                    textSize = 16f
                    appTextColor { AppColors.text }
                    appBackgroundColor { AppColors.panel }
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                }
                addView(output, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            })
        }
        // Height 0 with weight 1 lets the scroll area take all space left below the fixed header.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Insets are in pixels, like the `dp` results. For example, a 63px status bar gives the
        // header 63px of top padding and a height of dp(52)+63. The root gets bottom padding equal
        // to the navigation bar.
        root.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            header.setPadding(0, bars.top, 0, 0)
            header.layoutParams = header.layoutParams.apply { height = dp(52) + bars.top }
            view.setPadding(0, 0, 0, bars.bottom)
            insets
        }
        // Dark status bar icons on the light header
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or 0x00002000

        // This listener is the only caller of `updateZones`, so the zone spinner keeps its empty
        // adapter until the game spinner reports a selection.
        gameSpinner.onItemSelectedListener = SimpleSelectionListener { position ->
            selectedGame = GAME_OPTIONS[position].key
            updateZones()
        }
        // A no-op: `calculate` reads `selectedItemPosition` directly rather than tracking the
        // zone.
        zoneSpinner.onItemSelectedListener = SimpleSelectionListener { }
        gameSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, GAME_OPTIONS.map { it.name }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Never -1, because `onCreate` guaranteed `selectedGame` is one of the options.
        gameSpinner.setSelection(GAME_OPTIONS.indexOfFirst { it.key == selectedGame })
        // Runs after every button and the tagged action button exist, so the default operation is
        // highlighted and the action button is labelled from the start.
        refreshOperationButtons()
    }

    /**
     * Builds labels as the zone name plus a zero-padded range. For example, a zone with minimum 1
     * and maximum 33 shows "（01-33）". Numbers of three or more digits are left as they are.
     */
    private fun updateZones() {
        val zones = NativeNumberSetData.zonesForGame(selectedGame)
        zoneSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            zones.map { "${it.name}（${it.minimum.toString().padStart(2, '0')}-${it.maximum.toString().padStart(2, '0')}）" }
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Every game change resets to the first zone, so a position from the previous game is
        // never reused.
        zoneSpinner.setSelection(0)
    }

    private fun calculate() {
        val zones = NativeNumberSetData.zonesForGame(selectedGame)
        // `getOrNull` covers both an empty zone list and the spinner's -1 position when nothing is
        // selected. Either case shows a message and returns before any parsing.
        val zone = zones.getOrNull(zoneSpinner.selectedItemPosition) ?: run {
            output.text = "当前彩种没有可用分区"
            return
        }
        val result = NativeNumberSetData.calculate(groupsInput.text.toString(), zone, selectedOperation)
        // A non-blank error wins. Otherwise the text shows the operation label, the count and the
        // formatted numbers, with a placeholder when formatting yields a blank string, for example
        // an empty intersection with count 0.
        output.text = when {
            result.error.isNotBlank() -> result.error
            else -> "${selectedOperation.label} ${result.numbers.size}个：${NativeNumberSetData.format(result.numbers).ifBlank { "无结果" }}"
        }
        // Visibility is set on every run, so a warning from an earlier calculation is hidden once
        // no lines are invalid.
        invalidOutput.visibility = if (result.invalidGroups.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        if (result.invalidGroups.isNotEmpty()) {
            // Each ignored group is shown as its line number followed by its own error, with the
            // entries joined in the order returned.
            invalidOutput.text = "已忽略无效行：" + result.invalidGroups.joinToString("、") { "第${it.line}行${it.error}" }
        }
    }

    /**
     * Marks exactly one button as selected, recolours every button and relabels the calculate
     * button with the current operation.
     */
    private fun refreshOperationButtons() {
        operationButtons.forEach { (operation, button) ->
            button.isSelected = operation == selectedOperation
            button.appTextColor { operationTextColor(operation) }
        }
        findViewByTag<Button>(ACTION_BUTTON_TAG)?.text = "计算 ${selectedOperation.label}"
    }

    private fun operationTextColor(operation: NativeNumberSetOperation): Int {
        // The active operation uses the accent colour and all others share one fixed RGB colour.
        return if (operation == selectedOperation) AppColors.accent else Color.rgb(55, 70, 67)
    }

    /**
     * Searches the whole window's view tree and returns the first view whose tag equals the given
     * one, cast to the requested type without a check.
     */
    private fun <T : android.view.View> findViewByTag(tag: String): T? {
        return window.decorView.findViewWithTag(tag)
    }

    /**
     * Starts with an empty adapter, so the spinner has nothing to show until a real adapter
     * replaces it.
     */
    private fun spinner(): Spinner {
        return Spinner(this).apply {
            appBackgroundColor { AppColors.panel }
            adapter = ArrayAdapter(this@NativeNumberSetActivity, android.R.layout.simple_spinner_item, emptyList<String>()).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
        }
    }

    private fun fieldLabel(text: String): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            appTextColor { AppColors.accent }
            setPadding(0, dp(4), 0, dp(5))
        }
    }

    /**
     * Converts dp to pixels, rounding half up for positive values. For example, at density 2.625,
     * dp(2) = 5.25 + 0.5 = 5.75, which becomes 5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Wraps a position callback as a spinner listener, so each spinner supplies only a lambda. The
     * nothing-selected callback is ignored.
     */
    private class SimpleSelectionListener(private val onSelected: (Int) -> Unit) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) = onSelected(position)
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
}
