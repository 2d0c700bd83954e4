/*
 * Decodes each returned image Uri and adds it to the editor, then re-renders only while the editor
 * section is shown.
 */
package com.elvozo.app.nativeapp

import android.net.Uri

internal suspend fun NativeMaterialsActivity.onActivityResultImages(uris: List<Uri>) {
  // A Uri that decodes to null is skipped without error.
  uris.forEach { uri -> decodeBitmap(uri)?.let(editor::addImage) }
  if (section == "editor") renderEditor()
}
