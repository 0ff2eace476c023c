/*
 * Runs a blocking block so that cancelling the coroutine interrupts its running thread.
 */
package com.rentalin.tv.data

import kotlinx.coroutines.runInterruptible

internal suspend inline fun <T> ioBlock(crossinline block: () -> T): T = runInterruptible { block() }
