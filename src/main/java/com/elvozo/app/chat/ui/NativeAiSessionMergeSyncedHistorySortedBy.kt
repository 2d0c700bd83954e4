/*
 * Sorts messages by raw eventSeq, ascending, with zero and negative values kept as they are.
 */
package com.elvozo.app.chat.ui

class NativeAiSessionMergeSyncedHistorySortedBy<T> : Comparator<T> {
                override fun compare(a: T, b: T): Int = compareValues<Long>((a as NativeAiSession.Message).eventSeq, (b as NativeAiSession.Message).eventSeq)
            }
