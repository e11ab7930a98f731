/*
 * Content-type function that returns null for every item.
 */
package com.tordario.analyze.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p: Any?): Nothing? = null
}
