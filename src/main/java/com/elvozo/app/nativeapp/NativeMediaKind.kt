/*
 * Names the type of media a NativeMediaRef points to.
 */
package com.elvozo.app.nativeapp

enum class NativeMediaKind {
  IMAGE,
  VIDEO,
  AUDIO,
  DOCUMENT,
}
