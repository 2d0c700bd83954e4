/*
 * Enumerates five series kinds: the upper, middle and lower BOLL lines, plus MA and EMA.
 */
package com.elvozo.app.nativeapp

enum class NativeKlineSeriesKind {
    BOLL_UPPER,
    BOLL_MIDDLE,
    BOLL_LOWER,
    MA,
    EMA
}
