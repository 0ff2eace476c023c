/*
 * A function object that gives every item a null content type.
 */
package com.rentalin.tv.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
