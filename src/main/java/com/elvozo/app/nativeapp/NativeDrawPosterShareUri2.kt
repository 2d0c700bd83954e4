/*
 * Passes the poster bytes to ShareFileProvider.writeShareFile under a stamped PNG name and returns
 * the resulting Uri for sharing.
 */
package com.elvozo.app.nativeapp

import android.net.Uri
import com.elvozo.app.ShareFileProvider
import kotlinx.coroutines.CoroutineScope

internal class NativeDrawPosterShareUri2(private val activity: NativeDrawPosterActivity, private val bytes: ByteArray, private val stamp: String) {
    /**
     * The file name differs between calls only through stamp.
     */
    suspend operator fun invoke(scope: CoroutineScope): Uri = ShareFileProvider.writeShareFile(
        activity,
        bytes,
        "示例应用-开奖海报-$stamp.png"
    )
}
