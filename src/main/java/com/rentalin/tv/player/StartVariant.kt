/*
 * Moves on to the next start variant, or fails the attempt once the last variant has been tried.
 */
package com.rentalin.tv.player

import com.rentalin.tv.data.SourceLink

internal class StartVariant(
    private val index: Int,
    private val variants: List<String>,
    private val view: PhantomStreamPlayerView,
    private val token: Int,
    private val candidate: SourceLink
) : () -> Unit {
    override fun invoke() {
        // With 3 variants, index 1 moves on to index 2, while index 2 fails the attempt.
        if (index + 1 < variants.size) {
            view.variantTimeout?.let(view::removeCallbacks)
            view.resolveNextStartVariant(token, variants, candidate, index + 1)
        } else {
            view.failAttempt(token)
        }
    }
}
