/*
 * Maps a list index to its item's content type for lazy lists.
 */
package com.tordario.analyze.ui

internal class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
