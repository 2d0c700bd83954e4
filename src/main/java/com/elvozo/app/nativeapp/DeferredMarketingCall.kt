/*
 * Packs a title, input field, result holder and subtitle into a no-argument function that later
 * runs the activity's invokeDeferred with them.
 */
package com.elvozo.app.nativeapp

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class DeferredMarketingCall(
    private val title: String,
    private val input: EditText,
    private val activity: NativeProfessionalMarketingActivity,
    private val result: Ref.ObjectRef<Any?>,
    private val subtitle: String,
) : () -> Any? {
    override fun invoke(): Any? = activity.run { invokeDeferred(title, input, activity, result, subtitle) }
}
