/*
 * Turns a per-item key function into an index-based one; indexes outside items throw.
 */
package com.example.screens.admin

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
