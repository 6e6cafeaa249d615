package com.sollenia.ui

// Default key selector for list items: every item gets no explicit key.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
