/*
 * Sorts files newest first by last-modified time, so equal times compare as zero.
 */
package com.elvozo.app.chat.media

import java.io.File

private class CustomEmojiStoreListUnlockedByLastModified : Comparator<File> {
    override fun compare(first: File, second: File): Int = compareValues(second.lastModified(), first.lastModified())
}
