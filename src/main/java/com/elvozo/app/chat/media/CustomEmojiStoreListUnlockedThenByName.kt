/*
 * Wraps another file comparator and breaks its ties by file name, giving files it deems equal a
 * fixed alphabetical order.
 */
package com.elvozo.app.chat.media

import java.io.File

private class CustomEmojiStoreListUnlockedThenByName(private val thisThenBy: Comparator<File>) : Comparator<File> {
    override fun compare(first: File, second: File): Int {
                val headerCompare = thisThenBy.compare(first, second)
                val primaryCompare = if (headerCompare != 0) headerCompare else 0
                // For example, two files with equal wrapped results compare by name, so a.gif
                // sorts before b.gif.
                return if (primaryCompare != 0) primaryCompare else compareValues(first.name, second.name)
    }

}
