package com.elvozo.app.nativeapp.calc

import com.elvozo.app.nativeapp.NativeNumberSetActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.context
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NumberSetTest {
    @Test
    fun intersectionOfTheValidLines() {
        val activity = Robolectric.buildActivity(NativeNumberSetActivity::class.java, NativeNumberSetActivity.intent(context, "ssq")).setup().get()
        type(activity, "第一组", "01 02 03 07\n2 3 7 9\n02 03 99")
        click(activity, "计算 交集")
        val shown = text(activity)
        assertTrue(shown, shown.contains("交集 3个：02 03 07"))
        assertTrue(shown, shown.contains("已忽略无效行：第3行号码超出01至33范围"))
    }
}
