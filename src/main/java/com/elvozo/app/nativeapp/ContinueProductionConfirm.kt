/*
 * Coroutine block that hands the project, binding and quote to the activity's missing-shots
 * confirmation.
 */
package com.elvozo.app.nativeapp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class ContinueProductionConfirm(
    private val activity: NativeMarketingCreationActivity,
    private val project: Ref.ObjectRef<JSONObject>,
    private val binding: JSONObject?,
    private val quote: JSONObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The ref's element is read at invocation, and a null binding throws NullPointerException
        // here.
        activity.confirmMissingShots(project.element, binding!!, quote)
    }
}
