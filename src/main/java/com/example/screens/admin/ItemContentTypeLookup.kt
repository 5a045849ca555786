/*
 * Turns a per-item content-type function into an index-based one; indexes outside items throw.
 */
package com.example.screens.admin

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
