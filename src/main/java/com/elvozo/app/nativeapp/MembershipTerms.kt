/*
 * Membership helpers the checkout, order list and agent application share: the terms on sale by
 * days with their labels (CheckoutCatalog offers these durations; NativeMembershipOrdersData names
 * order items by them), the lottery versions, the reply payload and the action button surface.
 */
package com.elvozo.app.nativeapp

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import com.elvozo.app.theme.AppColors
import com.elvozo.app.theme.appBackground
import com.elvozo.app.theme.appTextColor
import org.json.JSONObject

internal val membershipTerms: Map<Int, String> = linkedMapOf(30 to "1个月", 90 to "3个月", 180 to "6个月", 365 to "1年")

/** The lottery versions an account may hold (the admin console offers the same three). */
internal val lotteryVersions: Map<String, String> = linkedMapOf("welfare" to "福彩", "sports" to "体彩", "dual" to "双彩")

/** A membership reply's payload: the data envelope's object, or the root when there is none. */
internal fun membershipPayload(response: NativeHttpResponse): JSONObject {
    val root = response.json as? JSONObject
        ?: throw NativeApiException(NativeErrorState(NativeErrorKind.DECODE, "INVALID_MEMBERSHIP_RESPONSE", "会员接口响应格式错误"))
    return root.optJSONObject("data") ?: root
}

/** A checkout button's surface: the accent fill for the primary action, the panel with a border otherwise. */
internal fun membershipActionSurface(button: Button, primary: Boolean) {
    button.appBackground {
        GradientDrawable().apply {
            cornerRadius = 12 * button.resources.displayMetrics.density
            if (primary) setColor(AppColors.accent) else { setColor(AppColors.panel); setStroke(1, AppColors.border) }
        }
    }
    button.appTextColor { if (primary) Color.WHITE else AppColors.text }
}
