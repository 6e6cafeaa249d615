package com.sollenia.ui

// Maps a list index to the key of the item at that index.
class KeyOfItemAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside 0 until items.size.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
