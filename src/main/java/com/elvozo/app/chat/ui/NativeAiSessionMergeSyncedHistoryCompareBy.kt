/*
 * Sorts messages by ascending eventSeq, and a seq of zero or less counts as Long.MAX_VALUE, so
 * those messages go last.
 */
package com.elvozo.app.chat.ui

class NativeAiSessionMergeSyncedHistoryCompareBy<T> : Comparator<T> {
            override fun compare(a: T, b: T): Int = compareValues<Long>((a as NativeAiSession.Message).eventSeq.takeIf { it > 0 } ?: Long.MAX_VALUE, (b as NativeAiSession.Message).eventSeq.takeIf { it > 0 } ?: Long.MAX_VALUE)
        }
