package com.sollenia.ui

// Default key selector for list items: every item gets no explicit key.
/**
 * Gives null as the key for every item, whatever its value.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item and always returns null.
     */
    override operator fun invoke(it: Any?): Any? = null
}
