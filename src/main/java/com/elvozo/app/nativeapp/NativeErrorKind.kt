/*
 * Categories an error is sorted into before it is reported to the UI.
 */
package com.elvozo.app.nativeapp

enum class NativeErrorKind {
    NETWORK, UNAUTHORIZED, SERVER, VALIDATION, DECODE, PERMISSION, UNKNOWN
}
