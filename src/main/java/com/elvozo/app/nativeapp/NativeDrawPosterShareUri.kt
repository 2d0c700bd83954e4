/*
 * Passes the poster PNG bytes to ShareFileProvider.writeShareFile and returns the Uri it produces,
 * so the poster can be shared.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import com.elvozo.app.ShareFileProvider
import kotlinx.coroutines.CoroutineScope

internal class NativeDrawPosterShareUri(private val activity: NativeDrawPosterActivity, private val bytes: ByteArray, private val stamp: String) {
    /**
     * The stamp is the only varying part of the file name.
     */
    suspend operator fun invoke(scope: CoroutineScope): Uri = ShareFileProvider.writeShareFile(
        activity,
        bytes,
        "示例应用-开奖海报-$stamp.png"
    )
}
