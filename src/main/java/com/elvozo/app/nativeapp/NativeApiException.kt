/*
 * Carries a NativeErrorState, passing its message and optional cause to Exception.
 */
package com.elvozo.app.nativeapp

class NativeApiException(
    val error: NativeErrorState,
    cause: Throwable? = null
) : Exception(error.message, cause)
