package com.elvozo.app.nativeapp.calc

import android.app.Activity
import com.elvozo.app.MainActivity
import com.elvozo.app.nativeapp.NativeNumberSetActivity
import com.elvozo.app.nativeapp.calc.CalcTestSupport.click
import com.elvozo.app.nativeapp.calc.CalcTestSupport.text
import com.elvozo.app.nativeapp.calc.CalcTestSupport.type
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NumberSetTest {
    @Test
    fun intersectionOfTheValidLines() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(MainActivity.requestFeature(host, "number-set"))
        val activity = Robolectric.buildActivity(NativeNumberSetActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        type(activity, "第一组", "1 2 3 7\n2 3 7 9\n2 3 12")
        click(activity, "计算 交集")
        val shown = text(activity)
        assertTrue(shown, shown.contains("交集 3个：02 03 07"))
        assertTrue(shown, shown.contains("已忽略无效行：第3行号码超出00至09范围"))
    }
}
