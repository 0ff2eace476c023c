/*
 * Holds one private function whose body is empty, so calling it does nothing.
 */
package com.rentalin.tv.ui

private fun onWatchProgressCardClick() {
}
