package com.rentalin.tv.ui

// Default lookup that gives no value for any item.
object NoItemKey : Function1<Any?, Nothing?> {
    /**
     * A Nothing? return type means the only possible result is null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
