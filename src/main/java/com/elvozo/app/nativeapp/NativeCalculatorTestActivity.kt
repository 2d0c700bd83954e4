/*
 * Builds a screen entirely in code: a fixed-height header with a back button and a centred title,
 * then a scrollable column of explanatory text and one button per game code. Each button opens
 * NativeCalculatorActivity with its game code. A window-insets listener pads the header and the
 * root so content clears the status and navigation bars. All sizes go through dp(), which turns
 * density-independent values into pixels for this device.
 */
package com.elvozo.app.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.elvozo.app.R
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.AppTheme
import com.elvozo.app.theme.appBackgroundColor
import com.elvozo.app.theme.appControlTheme
import com.elvozo.app.theme.appImageTint
import com.elvozo.app.theme.appTextColor

class NativeCalculatorTestActivity : Activity() {
    companion object {
        /**
         * Gives callers one place to build the launch intent; it carries no extras.
         */
        fun intent(context: Context): Intent = Intent(context, NativeCalculatorTestActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
    }

    @Suppress("DEPRECATION")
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
            appBackgroundColor { Color.TRANSPARENT }
            contentDescription = "返回"
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setOnClickListener { finish() }
        }
        // The button takes the first 48dp of the 52dp header, and the title below gets 48dp
        // margins on both sides so it stays centred and never sits under the button.
        header.addView(backButton, FrameLayout.LayoutParams(dp(48), dp(52), Gravity.START or Gravity.CENTER_VERTICAL))
        header.addView(TextView(this).apply {
            text = "指标测试"
            textSize = 18f
            setTypeface(Typeface.DEFAULT_BOLD)
            appTextColor { AppColors.text }
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(52)).apply {
            leftMargin = dp(48)
            rightMargin = dp(48)
        })

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(24))
        }
        content.addView(TextView(this).apply {
            text = "原生结果预览"
            textSize = 17f
            setTypeface(Typeface.DEFAULT_BOLD)
            appTextColor { AppColors.text }
        })
        content.addView(TextView(this).apply {
            text = "各彩种的实际计算条件和分页结果由原生计算页负责；这里保留统一的入口检查和布局预览。"
            textSize = 13f
            appTextColor { AppColors.muted }
            setPadding(0, dp(5), 0, dp(12))
        })
        content.addView(TextView(this).apply {
            text = "状态：原生页面已接管\n结果：请从下方进入对应彩种计算器"
            textSize = 14f
            appTextColor { AppColors.accent }
            appBackgroundColor { AppColors.panel }
            setPadding(dp(12), dp(14), dp(12), dp(14))
        })

        // The first value of each pair is the game code handed to NativeCalculatorActivity.intent;
        // the second is only the label shown on the button.
        listOf(
            "fc3d" to "福彩3D",
            "pl3" to "排列3",
            "pl5" to "排列5",
            "kl8" to "快乐8",
            "ssq" to "双色球",
            "dlt" to "大乐透",
        ).forEach { (game, label) ->
            content.addView(Button(this).apply {
                appControlTheme()
                text = "进入${label}原生计算"
                contentDescription = "进入${label}原生计算"
                // Inside apply, plain this is the Button, so the qualified this is needed to pass
                // the activity as the Context.
                setOnClickListener { startActivity(NativeCalculatorActivity.intent(this@NativeCalculatorTestActivity, game)) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)).apply {
                topMargin = dp(6)
            })
        }

        root.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
        // Height 0 with weight 1 makes the scroll view take all the height left under the
        // header.
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // The status bar height becomes top padding on the header and the navigation bar height
        // becomes bottom padding on the root; returning insets unchanged lets them keep reaching
        // child views.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            header.layoutParams.height = dp(52) + systemBars.top
            header.setPadding(0, systemBars.top, 0, 0)
            view.setPadding(0, 0, 0, systemBars.bottom)
            insets
        }

        // OR-ing keeps any flags already set and adds the one that draws dark status-bar icons on
        // a light background.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. at density 2.75, dp(48) =
     * 132.5 → 132.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
