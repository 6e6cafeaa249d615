package com.sollenia.ui

/**
 * Gives null as the key for every item, whatever its value.
 */
object NullItemKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
