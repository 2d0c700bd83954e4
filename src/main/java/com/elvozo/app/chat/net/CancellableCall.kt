/*
 * Wraps OkHttp's callback-based enqueue in a suspending call, so the coroutine resumes with the
 * response or with the IOException passed to onFailure.
 */
package com.elvozo.app.chat.net

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Runs an OkHttp call without blocking; cancelling the coroutine cancels the call. */
object CancellableCall {
    suspend fun execute(call: Call): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A response that arrives after cancellation is closed here, since no caller will
                // ever receive it.
                if (cont.isActive) cont.resume(response) else response.close()
            }

            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(e)
            }
        })
    }
}
