/*
 * Keeps weak references to theme bindings and returns only those still alive and accepted by the
 * caller-supplied isCurrent check. Every operation prunes as it goes: snapshot, removeWhere and
 * activeSize each drop collected or no-longer-current entries, all under the instance lock, so
 * callers never see stale bindings.
 */
package com.elvozo.app.theme

import java.lang.ref.WeakReference

class AppThemeBindingRegistry<T : Any>(
    private val isCurrent: (T) -> Boolean
) {
    private val references = mutableListOf<WeakReference<T>>()

    @Synchronized
    fun add(binding: T) {
        references += WeakReference(binding)
    }

    @Synchronized
    fun snapshot(filter: (T) -> Boolean = { true }): List<T> = buildList {
        // One pass both prunes and collects: returning true drops a stale entry, while a live
        // current binding stays in the registry even when the filter leaves it out of the result.
        references.removeAll { reference ->
            val binding = reference.get()
            if (binding == null || !isCurrent(binding)) return@removeAll true
            // Inside buildList this add is the result list's add, not the registry's add.
            if (filter(binding)) add(binding)
            false
        }
    }

    @Synchronized
    fun removeWhere(predicate: (T) -> Boolean) {
        references.removeAll { reference ->
            val binding = reference.get()
            binding == null || !isCurrent(binding) || predicate(binding)
        }
    }

    @Synchronized
    fun activeSize(): Int {
        var count = 0
        references.removeAll { reference ->
            val binding = reference.get()
            val keep = binding != null && isCurrent(binding)
            if (keep) count += 1
            !keep
        }
        return count
    }
}
