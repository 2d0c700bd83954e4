package com.elvozo.app.nativeapp

import android.net.Uri

/** 候选本地媒体。 */
data class NativeMediaRef(
  val uri: Uri,
  val kind: NativeMediaKind,
  val displayName: String? = null,
  val mimeType: String? = null,
)
