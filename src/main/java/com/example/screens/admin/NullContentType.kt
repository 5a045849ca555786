/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.screens.admin

internal object NullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Nothing? = null
}
