/*
 * Bounded key-value cache that evicts by insertion age and pairs each value with a fingerprint, so
 * matches can tell whether a stored page is still current. The entries that put and clear drop are
 * handed back to the caller.
 */
package com.elvozo.app.nativeapp.marketing

internal class NativeMarketingPageCache<T>(
    private val limit: Int,
) {
    data class Entry<T>(
        val key: String,
        val fingerprint: String,
        val value: T,
    )

    data class Mutation<T>(
        val replaced: Entry<T>?,
        val evicted: List<Entry<T>>,
    )

    /**
     * The linked map keeps insertion order, so its first entry is always the oldest.
     */
    private val entries = linkedMapOf<String, Entry<T>>()

    init {
        require(limit > 0) { "页面缓存上限必须大于 0" }
    }

    fun entry(key: String): Entry<T>? = entries[key]

    fun matches(
        key: String,
        fingerprint: String,
    ): Boolean = entries[key]?.fingerprint == fingerprint

    fun put(
        key: String,
        fingerprint: String,
        value: T,
    ): Mutation<T> {
        require(key.isNotBlank()) { "页面键不能为空" }
        // Removing before reinserting moves the key to the newest position: with limit 2 and keys
        // a, b, putting a again gives order b, a, and a later put of c evicts b.
        val replaced = entries.remove(key)
        entries[key] = Entry(key, fingerprint, value)
        val evicted = mutableListOf<Entry<T>>()
        // Evict the oldest entries until the cache fits the limit.
        while (entries.size > limit) {
            val iterator = entries.entries.iterator()
            if (!iterator.hasNext()) break
            evicted += iterator.next().value
            iterator.remove()
        }
        return Mutation(replaced, evicted)
    }

    fun remove(key: String): Entry<T>? = entries.remove(key)

    fun clear(): List<Entry<T>> {
        val removed = entries.values.toList()
        entries.clear()
        return removed
    }

    fun values(): List<T> = entries.values.map { it.value }

    fun keys(): List<String> = entries.keys.toList()

    fun size(): Int = entries.size
}
