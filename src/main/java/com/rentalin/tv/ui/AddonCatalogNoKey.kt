/*
 * A function object that ignores its argument and always returns null.
 */
package com.rentalin.tv.ui

private object AddonCatalogNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
