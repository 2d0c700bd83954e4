/*
 * Load progress states. Because T is covariant, the Nothing-typed cases fit any
 * NativeLoadState<T>.
 */
package com.elvozo.app.nativeapp

sealed class NativeLoadState<out T> {
    data object Idle : NativeLoadState<Nothing>()
    data object Loading : NativeLoadState<Nothing>()
    data class Ready<T>(val value: T) : NativeLoadState<T>()
    data class Failed(val error: NativeErrorState) : NativeLoadState<Nothing>()
}
