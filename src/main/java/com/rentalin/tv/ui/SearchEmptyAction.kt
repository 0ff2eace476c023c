/*
 * A callback that does nothing when it is invoked.
 */
package com.rentalin.tv.ui

private object SearchEmptyAction : () -> Unit {
    override fun invoke() {}
}
