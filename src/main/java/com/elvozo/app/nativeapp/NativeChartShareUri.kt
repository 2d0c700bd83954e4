/*
 * Writes chart bytes through ShareFileProvider.writeShareFile as chart-<game>.png, returning its
 * Uri.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

import com.elvozo.app.ShareFileProvider

internal fun NativeChartActivity.writeChartShareUri(bytes: ByteArray): Uri =
    ShareFileProvider.writeShareFile(this, bytes, "chart-$game.png")
