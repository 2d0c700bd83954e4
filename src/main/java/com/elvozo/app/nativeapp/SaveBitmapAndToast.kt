/*
 * Saves the bitmap under the ref's current name, then shows a toast.
 */
package com.elvozo.app.nativeapp

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

internal suspend fun NativeMagicActivity.saveBitmapAndToast(bitmap: Bitmap, name: Ref.ObjectRef<String>) {
    saveToGallery(bitmap, name.element)
    toast("已保存到系统相册")
}
