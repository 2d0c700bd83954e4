/*
 * Pairs one page of group files with a hasMore flag that callers can use for paging.
 */
package com.elvozo.app.chat.ui

data class NativeGroupFilesPage(
    val items: List<NativeGroupFile>,
    val hasMore: Boolean,
)
