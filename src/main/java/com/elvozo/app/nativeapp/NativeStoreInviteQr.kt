/*
 * Downloads and decodes the image on the IO dispatcher, then updates the view on the caller's
 * dispatcher, so the caller should run on the main thread.
 */
package com.elvozo.app.nativeapp

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows the QR bitmap downloaded from the url, or hides the view when it cannot be loaded.
internal suspend fun ImageView.loadInviteQr(url: String) {
    val bitmap =
        withContext(Dispatchers.IO) {
            // A bad URL, network error or timeout becomes null instead of propagating, and so does
            // data that does not decode.
            runCatching {
                (URL(url).openConnection() as HttpURLConnection).run {
                    // Connecting and reading each give up after 8 seconds.
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    inputStream.use(BitmapFactory::decodeStream)
                }
            }.getOrNull()
        }
    if (bitmap == null) visibility = View.GONE else setImageBitmap(bitmap)
}
