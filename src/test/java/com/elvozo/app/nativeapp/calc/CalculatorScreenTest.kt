/*
 * Drives the native calculator screen with Robolectric, with no server involved. Each test opens
 * the activity for one game and fills spinners and fields through CalcTestSupport. It then presses
 * 计算 and waits for the count line, because the engine finishes its work on its own threads.
 * Results are checked on screen and through the system clipboard, which the copy buttons fill.
 */
package com.elvozo.app.nativeapp.calc

import android.content.ClipboardManager
import android.content.Context
import com.elvozo.app.nativeapp.NativeCalculatorActivity
import com.elvozo.app.nativeapp.NativeCalculatorTestActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.choose
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.context
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import com.elvozo.app.nativeapp.calc.CalcTestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog

@RunWith(RobolectricTestRunner::class)
class CalculatorScreenTest {
    /**
     * setup takes the activity through create, start and resume, so its views exist before the
     * first lookup.
     */
    private fun open(game: String): NativeCalculatorActivity =
        Robolectric.buildActivity(NativeCalculatorActivity::class.java, NativeCalculatorActivity.intent(context, game)).setup().get()

    /**
     * This throws if nothing was copied, so a missing copy fails the test at this call.
     */
    private fun clipboard(): String =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun testMenuOpensTheCalculatorForTheChosenGame() {
        val menu = Robolectric.buildActivity(NativeCalculatorTestActivity::class.java).setup().get()
        click(menu, "进入排列5原生计算")
        // The menu's intent is captured instead of launched and is then used to build the
        // calculator, which checks the game the intent carries.
        val started = shadowOf(menu).nextStartedActivity
        assertEquals(NativeCalculatorActivity::class.java.name, started.component!!.className)
        val calculator = Robolectric.buildActivity(NativeCalculatorActivity::class.java, started).setup().get()
        assertTrue(text(calculator).contains("排列5计算器"))
    }

    @Test
    fun poolAndSumConditionGiveTheEngineCountAndTicketText() {
        val activity = open("fc3d")
        // 和值 of all three digits equal to 6: 123, 105, 222, 600, 330 and 051 qualify, 789 does not.
        choose(activity, "条件", "和值")
        choose(activity, "形态", "任3")
        type(activity, "号码", "6")
        click(activity, "添加条件")
        waitUntil("the condition") { text(activity).contains("已添加第1个条件") }
        type(activity, "每注3位，", "123 105 222 600 789 330 051")
        click(activity, "计算")
        waitUntil("the count") { text(activity).contains("共6注") }
        // Matches are listed in ascending order, five to a line, separated by two spaces.
        assertTrue(text(activity).contains("051  105  123  222  330\n600"))
        click(activity, "复制打票")
        val ticket = clipboard()
        assertTrue(ticket, ticket.startsWith("彩种：福彩3D\n福彩3D · 3星直选\u30006注"))
        assertTrue(ticket, ticket.contains("051  105  123  222  330"))
    }

    @Test
    fun switchingTheStarDropsTheOldStarsResult() {
        val activity = open("pl5")
        type(activity, "每注5位，", "12345 67890")
        click(activity, "计算")
        waitUntil("the count") { text(activity).contains("共2注") }
        // Four stars now: the five-digit result is no longer offered for copying or inverting as a 4星 one.
        click(activity, "−")
        assertTrue(text(activity), text(activity).contains("星级已切换为4星"))
        assertFalse(text(activity), text(activity).contains("复制打票"))
    }

    @Test
    fun malformedPoolShowsTheScreensError() {
        val activity = open("pl3")
        type(activity, "每注3位，", "123 45x")
        click(activity, "计算")
        // The format error is checked right after the click without waiting, because it appears
        // before any engine work.
        assertTrue(text(activity).contains("大底号码格式有误"))
        type(activity, "每注3位，", "123 45")
        click(activity, "计算")
        assertTrue(text(activity).contains("大底号码格式有误：345"))
    }

    @Test
    fun lottoPoolsAndCountConditionGiveTheCombinationCount() {
        val activity = open("ssq")
        // Reds 01-07 (6 of 7), exactly two of 01 02 03, blues 01 02: 3 red sets × 2 blues = 6 tickets.
        choose(activity, "类型", "大底")
        type(activity, "号码", "1 2 3 4 5 6 7")
        click(activity, "添加条件")
        // Each 添加条件 takes the current spinner and field values, so switching the zone here makes
        // the second condition a blue pool while the type stays 大底.
        choose(activity, "分区", "蓝球")
        type(activity, "号码", "1 2")
        click(activity, "添加条件")
        choose(activity, "分区", "红球")
        choose(activity, "类型", "条件")
        type(activity, "号码", "1 2 3")
        type(activity, "出号个数", "2")
        click(activity, "添加条件")
        click(activity, "计算")
        waitUntil("the count") { text(activity).contains("共6注") }
        // This ticket has 01 and 02 but not 03 from the set 01 02 03.
        assertTrue(text(activity).contains("01 02 04 05 06 07 + 01"))
        click(activity, "复制号码")
        // The clipboard holds one ticket per line.
        assertEquals(6, clipboard().lines().size)
    }

    @Test
    fun resultTurnsIntoRacingGroupsAndHandBuiltTickets() {
        val activity = open("fc3d")
        type(activity, "每注3位，", "123 112 305")
        click(activity, "计算")
        waitUntil("the count") { text(activity).contains("共3注") }
        click(activity, "转赛车")
        waitUntil("the racing groups") { text(activity).contains("赛车号码 · 2组") }
        // 112 repeats a digit and is skipped, which leaves 123 and 305.
        assertTrue(text(activity).contains("含重复数字的1组已跳过"))
        click(activity, "复制赛车号码")
        // Each digit becomes a two-digit racing number, with 0 written as 10, so 305 gives 03 10
        // 05.
        assertEquals("01 02 03\n03 10 05", clipboard())
        click(activity, "选号打票")
        val dialog = ShadowDialog.getLatestDialog()
        // Digits 4, 5 and 6 are tapped inside the dialog and added as one ticket; the positive
        // button then copies it.
        listOf("4", "5", "6", "添加一注").forEach { label -> CalcTestSupport.clickIn(dialog.window!!.decorView, label) }
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // One hand-built ticket at one multiple totals 2 元.
        assertTrue(clipboard(), clipboard().startsWith("彩种：福彩3D\n福彩3D · 3\u30001注\u30001倍\u3000合计：2元\n456"))
    }
}
