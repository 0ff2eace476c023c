/*
 * No-op callback that accepts subtitle results and discards them.
 */
package com.rentalin.tv.data

val ignoreSubtitleResults: (List<SubtitleUi>) -> Unit = {}
