/*
 * How far a catalog feature has come on the native side: complete, a first slice of it, or a link
 * that the system browser opens.
 */
package com.elvozo.app.nativeapp

enum class NativeFeatureStatus { READY, FIRST_SLICE, EXTERNAL_LINK }
