/*
 * Wraps the activity's createItemOrder as a function value, so any JSONObject handed to it is
 * forwarded as an order.
 */
package com.elvozo.app.nativeapp

import org.json.JSONObject

internal class CreateItemOrderCallback(
    private val activity: NativeAccountActivity,
) : (JSONObject) -> Unit {
    override fun invoke(order: JSONObject) {
        activity.createItemOrder(order)
    }
}
