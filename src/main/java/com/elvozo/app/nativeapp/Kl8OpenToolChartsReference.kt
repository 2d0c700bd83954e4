/*
 * Function value that passes the name, index, fixed flag and raw text unchanged to the activity's
 * openKl8ToolCharts.
 */
package com.elvozo.app.nativeapp

internal class Kl8OpenToolChartsReference(
    private val activity: NativeCalculatorActivity
) : ((String, Int, Boolean, String) -> Unit) {
    override fun invoke(name: String, index: Int, fixed: Boolean, raw: String) {
        activity.openKl8ToolCharts(name, index, fixed, raw)
    }
}
