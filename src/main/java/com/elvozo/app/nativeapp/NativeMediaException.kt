package com.elvozo.app.nativeapp

/** 原生媒体链路的失败。 */
class NativeMediaException(
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
